// Stand-in for the sherpa-onnx Android library (no registry serves it for this JVM): see README.
package com.k2fsa.sherpa.onnx;

public class FeatureConfig {
    final int sampleRate;
    final int featureDim;
    final float dither;

    public FeatureConfig(int sampleRate, int featureDim, float dither) {
        this.sampleRate = sampleRate;
        this.featureDim = featureDim;
        this.dither = dither;
    }
}
