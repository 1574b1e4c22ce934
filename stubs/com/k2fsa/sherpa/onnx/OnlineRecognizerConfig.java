// Stand-in for the sherpa-onnx Android library (no registry serves it for this JVM): see README.
package com.k2fsa.sherpa.onnx;

public class OnlineRecognizerConfig {
    /**
     * This stub reads only modelConfig, endpointConfig and enableEndpoint; sherpa-onnx also
     * applies the feature and decoding settings.
     */
    FeatureConfig featConfig;
    OnlineModelConfig modelConfig;
    EndpointConfig endpointConfig;
    boolean enableEndpoint;
    String decodingMethod;
    int maxActivePaths;
    float hotwordsScore;

    public void setFeatConfig(FeatureConfig featConfig) { this.featConfig = featConfig; }

    public void setModelConfig(OnlineModelConfig modelConfig) { this.modelConfig = modelConfig; }

    public void setEndpointConfig(EndpointConfig endpointConfig) { this.endpointConfig = endpointConfig; }

    public void setEnableEndpoint(boolean enableEndpoint) { this.enableEndpoint = enableEndpoint; }

    public void setDecodingMethod(String decodingMethod) { this.decodingMethod = decodingMethod; }

    public void setMaxActivePaths(int maxActivePaths) { this.maxActivePaths = maxActivePaths; }

    public void setHotwordsScore(float hotwordsScore) { this.hotwordsScore = hotwordsScore; }
}
