// Stand-in for the sherpa-onnx Android library (no registry serves it for this JVM): see README.
package com.k2fsa.sherpa.onnx;

public class OnlineModelConfig {
    OnlineTransducerModelConfig transducer;
    String tokens;
    int numThreads;
    boolean debug;
    String provider;
    String modelType;

    public void setTransducer(OnlineTransducerModelConfig transducer) { this.transducer = transducer; }

    public void setTokens(String tokens) { this.tokens = tokens; }

    public void setNumThreads(int numThreads) { this.numThreads = numThreads; }

    public void setDebug(boolean debug) { this.debug = debug; }

    public void setProvider(String provider) { this.provider = provider; }

    public void setModelType(String modelType) { this.modelType = modelType; }
}
