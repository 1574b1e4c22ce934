// Stand-in for the sherpa-onnx Android library (no registry serves it for this JVM): see README.
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

import java.io.IOException;

/** Loads like the online recognizer; decode takes the whole waveform at once. */
public class OfflineRecognizer extends OnlineRecognizer {
    public OfflineRecognizer(AssetManager assetManager, OfflineRecognizerConfig config) throws IOException {
        super(assetManager, config);
    }

    public OfflineStream createStream() { return new OfflineStream(symbols); }

    public void decode(OfflineStream stream) {
        stream.inputFinished();
        stream.decode();
    }

    public OfflineRecognizerResult getResult(OfflineStream stream) {
        return new OfflineRecognizerResult(stream.text());
    }
}
