// Stand-in for the sherpa-onnx Android library (no registry serves it for this JVM): see README.
package com.k2fsa.sherpa.onnx;

public class EndpointRule {
    final boolean mustContainNonSilence;
    final float minTrailingSilence;
    final float minUtteranceLength;

    public EndpointRule(boolean mustContainNonSilence, float minTrailingSilence, float minUtteranceLength) {
        this.mustContainNonSilence = mustContainNonSilence;
        this.minTrailingSilence = minTrailingSilence;
        this.minUtteranceLength = minUtteranceLength;
    }
}
