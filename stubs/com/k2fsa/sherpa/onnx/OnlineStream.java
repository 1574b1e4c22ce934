// Stand-in for the sherpa-onnx Android library (no registry serves it for this JVM): see README.
package com.k2fsa.sherpa.onnx;

import java.util.Arrays;
import java.util.Map;

/**
 * Audio is cut in 10 ms frames; a frame is speech when its RMS is at least 0.01. A run of speech
 * frames ended by 0.2 s of non-speech, or by the end of input, is one token: its pitch is its zero
 * crossings / 2 / its length in seconds, and the token is the symbol whose id is round(pitch / 100).
 */
public class OnlineStream {
    private static final float SPEECH_RMS = 0.01f;
    private static final int FRAMES_PER_SECOND = 100;
    private static final int RUN_END_FRAMES = 20;

    private final Map<Integer, String> symbols;
    private final StringBuilder text = new StringBuilder();
    private float[] pending = new float[0];
    private int sampleRate = 16000;
    private boolean finished;
    private boolean closed;
    private int frames;
    private int silentFrames;
    private boolean heard;
    private int runSamples;
    private int runCrossings;
    private float lastSample;

    OnlineStream(Map<Integer, String> symbols) { this.symbols = symbols; }

    public void acceptWaveform(float[] samples, int sampleRate) {
        this.sampleRate = sampleRate;
        float[] joined = Arrays.copyOf(pending, pending.length + samples.length);
        System.arraycopy(samples, 0, joined, pending.length, samples.length);
        pending = joined;
    }

    public void inputFinished() { finished = true; }

    public void release() {}

    boolean isReady() {
        return pending.length >= sampleRate / FRAMES_PER_SECOND || finished && !closed;
    }

    /** Takes the waiting frames; after inputFinished also the last partial frame and the open run. */
    void decode() {
        int n = sampleRate / FRAMES_PER_SECOND;
        int at = 0;
        for (; pending.length - at >= n; at += n) frame(at, n);
        if (finished) {
            if (at < pending.length) frame(at, pending.length - at);
            at = pending.length;
            closeRun();
            closed = true;
        }
        pending = Arrays.copyOfRange(pending, at, pending.length);
    }

    private void frame(int from, int n) {
        double energy = 0;
        for (int i = from; i < from + n; i++) energy += pending[i] * pending[i];
        frames++;
        if (Math.sqrt(energy / n) < SPEECH_RMS) {
            if (++silentFrames == RUN_END_FRAMES) closeRun();
            return;
        }
        heard = true;
        silentFrames = 0;
        for (int i = from; i < from + n; i++) {
            if (runSamples > 0 && (pending[i] < 0) != (lastSample < 0)) runCrossings++;
            lastSample = pending[i];
            runSamples++;
        }
    }

    private void closeRun() {
        if (runSamples == 0) return;
        double pitch = runCrossings / 2.0 / ((double) runSamples / sampleRate);
        String symbol = symbols.get((int) Math.round(pitch / 100));
        if (symbol != null) text.append(text.length() > 0 ? " " : "").append(symbol);
        runSamples = 0;
        runCrossings = 0;
    }

    /** One rule holds: speech heard if it asks for it, its trailing non-speech and utterance length. */
    boolean isEndpoint(EndpointRule[] rules) {
        for (EndpointRule rule : rules) {
            if ((heard || !rule.mustContainNonSilence)
                    && silentFrames / (float) FRAMES_PER_SECOND >= rule.minTrailingSilence
                    && frames / (float) FRAMES_PER_SECOND >= rule.minUtteranceLength) {
                return true;
            }
        }
        return false;
    }

    /** Starts a new segment. */
    void reset() {
        text.setLength(0);
        frames = 0;
        silentFrames = 0;
        heard = false;
        runSamples = 0;
        runCrossings = 0;
    }

    String text() { return text.toString(); }
}
