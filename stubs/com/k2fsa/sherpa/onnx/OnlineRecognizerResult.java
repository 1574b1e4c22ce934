// Stand-in for the sherpa-onnx Android library (no registry serves it for this JVM): see README.
package com.k2fsa.sherpa.onnx;

public class OnlineRecognizerResult {
    private final String text;

    OnlineRecognizerResult(String text) { this.text = text; }

    public String getText() { return text; }
}
