// Stand-in for the sherpa-onnx Android library (no registry serves it for this JVM): see README.
package com.k2fsa.sherpa.onnx;

public class OnlineTransducerModelConfig {
    String encoder;
    String decoder;
    String joiner;

    public void setEncoder(String encoder) { this.encoder = encoder; }

    public void setDecoder(String decoder) { this.decoder = decoder; }

    public void setJoiner(String joiner) { this.joiner = joiner; }
}
