// Stand-in for the sherpa-onnx Android library (no registry serves it for this JVM): see README.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class OnlineRecognizer {
    final Map<Integer, String> symbols = new HashMap<>();
    private final OnlineRecognizerConfig config;

    /** Reads the model's tokens file, one "symbol id" a line; a missing file fails the load. */
    public OnlineRecognizer(AssetManager assetManager, OnlineRecognizerConfig config) throws IOException {
        this.config = config;
        for (String line : Files.readAllLines(Paths.get(config.modelConfig.tokens), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 2) symbols.put(Integer.parseInt(parts[1]), parts[0]);
        }
    }

    public OnlineStream createStream(String hotwords) { return new OnlineStream(symbols); }

    public boolean isReady(OnlineStream stream) { return stream.isReady(); }

    public void decode(OnlineStream stream) { stream.decode(); }

    public boolean isEndpoint(OnlineStream stream) {
        return config.enableEndpoint && stream.isEndpoint(config.endpointConfig.rules);
    }

    public void reset(OnlineStream stream) { stream.reset(); }

    public OnlineRecognizerResult getResult(OnlineStream stream) {
        return new OnlineRecognizerResult(stream.text());
    }

    public void release() {}
}
