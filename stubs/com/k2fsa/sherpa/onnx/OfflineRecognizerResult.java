// Stand-in for the sherpa-onnx Android library (no registry serves it for this JVM): see README.
package com.k2fsa.sherpa.onnx;

public class OfflineRecognizerResult extends OnlineRecognizerResult {
    OfflineRecognizerResult(String text) { super(text); }
}
