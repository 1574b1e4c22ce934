// Stand-in for the sherpa-onnx Android library (no registry serves it for this JVM): see README.
package com.k2fsa.sherpa.onnx;

public class EndpointConfig {
    final EndpointRule[] rules;

    public EndpointConfig(EndpointRule rule1, EndpointRule rule2, EndpointRule rule3) {
        rules = new EndpointRule[] {rule1, rule2, rule3};
    }
}
