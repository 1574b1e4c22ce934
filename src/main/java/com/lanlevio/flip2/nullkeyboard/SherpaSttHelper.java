/*
 * Records 16 kHz mono microphone audio and turns it into text with sherpa-onnx: a streaming online
 * recognizer for "en" and a whole-utterance offline recognizer for "uk". startListening opens the
 * mic at once into a capped pre-roll buffer while the single background executor loads the model.
 * When the load is done, beginCapture on the main thread hands the pre-roll to a capture thread.
 * That thread either decodes live, posting partials and endpoint finals, or just gathers PCM for
 * decodeOffline. stopListening releases the mic, joins the threads and reports the flushed or
 * decoded text before onIdle. Recognizer fields are guarded by the instance lock, and the chosen
 * language persists in SharedPreferences.
 */
package com.lanlevio.flip2.nullkeyboard;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.k2fsa.sherpa.onnx.EndpointConfig;
import com.k2fsa.sherpa.onnx.EndpointRule;
import com.k2fsa.sherpa.onnx.FeatureConfig;
import com.k2fsa.sherpa.onnx.OfflineModelConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizer;
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OfflineRecognizerResult;
import com.k2fsa.sherpa.onnx.OfflineStream;
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig;
import com.k2fsa.sherpa.onnx.OnlineModelConfig;
import com.k2fsa.sherpa.onnx.OnlineRecognizer;
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig;
import com.k2fsa.sherpa.onnx.OnlineRecognizerResult;
import com.k2fsa.sherpa.onnx.OnlineStream;
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SttEngine backed by on-device sherpa-onnx models; all Listener calls for one session end with
 * onIdle, whether it succeeds, fails or is cancelled.
 */
final class SherpaSttHelper implements SttEngine {
    private static final String TAG = "Flip2STT";
    /**
     * SharedPreferences file that holds the chosen language under KEY_LANG.
     */
    private static final String PREFS = "flip2_null_ime";

    private final Context mApp;
    private final Listener mListener;

    static final String LANG_EN = "en";
    static final String LANG_UK = "uk";
    private static final String KEY_LANG = "stt_lang";

    /**
     * Every capture, feature config and decode uses this rate; read buffers of SAMPLE_RATE / 10
     * hold 1600 samples, i.e. 100 ms.
     */
    private static final int SAMPLE_RATE = 16000;
    /**
     * beginCapture arms the timeout at this value plus 500 ms, so a session auto-stops with flush
     * after 12.5 s of live capture.
     */
    private static final int LISTEN_TIMEOUT_MS = 12_000;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so model loads, recognizer releases and offline decodes run one at a time in
     * submission order.
     */
    private final ExecutorService mBg = Executors.newSingleThreadExecutor();

    /**
     * Online recognizer used for every language except "uk"; mLoadedLang lets
     * ensureRecognizerLocked reuse it when the language matches.
     */
    private OnlineRecognizer mRecognizer;
    private String mLoadedLang;
    /**
     * Offline recognizer used for "uk", reused the same way through mLoadedOfflineLang.
     */
    private OfflineRecognizer mOffline;
    private String mLoadedOfflineLang;

    /**
     * Audio of an offline session, filled by captureOffline and taken and cleared by
     * decodeOffline.
     */
    private final List<float[]> mOfflinePcm =
            Collections.synchronizedList(new ArrayList<float[]>());

    /** mic audio kept while the user talks but before the model is ready */
    private final List<float[]> mPrerollPcm =
            Collections.synchronizedList(new ArrayList<float[]>());
    /**
     * 64000 samples, i.e. 4 s at 16 kHz; appendPreroll drops the oldest chunks beyond this.
     */
    private static final int PREROLL_MAX_SAMPLES = SAMPLE_RATE * 4;

    private volatile boolean mPrerollActive;
    private Thread mPrerollThread;

    private AudioRecord mAudioRecord;
    private Thread mCaptureThread;
    /**
     * True from beginCapture until stop or releaseMic; both capture loops poll it to exit.
     */
    private final AtomicBoolean mRecording = new AtomicBoolean(false);

    /**
     * mStarting covers the model-load phase and mListening the live phase; isListening reports
     * either, so a second start during loading is a no-op.
     */
    private volatile boolean mStarting;
    private volatile boolean mListening;
    private volatile boolean mOfflineMode;
    /**
     * Set true just before releaseMic joins the capture thread, so that thread's finally block
     * sees it, and reset right after.
     */
    private volatile boolean mFlushOnStop; // flush on stops, drop on cancels
    /**
     * Written by the streaming capture thread during its flush and read by stopListening after the
     * join.
     */
    private volatile String mStreamFinal; // online-stream tail flushed out by stop's flush

    /**
     * Kept as one instance so removeCallbacks can cancel the exact runnable that was posted.
     */
    private final Runnable mTimeout = this::onListenTimeout;

    private static final boolean sLibOk;

    static {
        // Runs once per class load; if either native library fails, sLibOk stays false and
        // startListening refuses to start.
        boolean ok = false;
        try {
            System.loadLibrary("onnxruntime");
            System.loadLibrary("sherpa-onnx-jni");
            ok = true;
        } catch (Throwable e) {
            Log.e(TAG, "sherpa load failed", e);
        }
        sLibOk = ok;
    }

    static boolean libOk() { return sLibOk; }

    /**
     * Keeps the application context rather than the caller's, and starts loading the current
     * language's model in the background.
     */
    SherpaSttHelper(Context context, Listener listener) {
        mApp = context.getApplicationContext();
        mListener = listener;
        preloadAsync(getLang(mApp));
    }

    static String getLang(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Defaults to "en" when nothing has been stored yet.
        return sp.getString(KEY_LANG, LANG_EN);
    }

    static void setLang(Context context, String lang) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Any value other than "uk" is stored as "en", so only the two known languages ever reach
        // the prefs.
        sp.edit().putString(KEY_LANG, LANG_UK.equals(lang) ? LANG_UK : LANG_EN).apply();
    }

    /**
     * Toggles between the two languages, e.g. stored "uk" becomes "en" and is saved and returned.
     */
    static String cycleLang(Context context) {
        String cur = getLang(context);
        String next = LANG_UK.equals(cur) ? LANG_EN : LANG_UK;
        setLang(context, next);
        return next;
    }

    static boolean modelAvailable(Context context, String lang) {
        return findModelDir(context, lang) != null;
    }

    static boolean anyModelAvailable(Context context) {
        return modelAvailable(context, LANG_EN) || modelAvailable(context, LANG_UK);
    }

    @Override
    public boolean isListening() { return mListening || mStarting; }

    @Override
    public boolean startListening() {
        // Already starting or listening counts as success without opening a second session.
        if (mListening || mStarting) return true;
        if (!sLibOk) {
            mListener.onError("Sherpa libs missing");
            return false;
        }
        // Each failed precondition reports onError and returns false without calling onIdle.
        if (mApp.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            mListener.onError("Mic permission — flip2 ime sherpa");
            return false;
        }
        final String lang = getLang(mApp);
        if (!modelAvailable(mApp, lang)) {
            mListener.onError("No " + lang + " model — flip2 ime sherpa");
            return false;
        }

        // Drops audio left over from any earlier session before the mode is chosen.
        clearOfflinePcm();
        clearPrerollPcm();
        // "uk" is decoded offline after stop; other languages are streamed.
        mOfflineMode = LANG_UK.equals(lang);
        mStarting = true;
        // onListening fires before the model is loaded, because the mic starts recording now via
        // pre-roll.
        mListener.onListening();

        // 1. mic + model load run in parallel; capture mic before recogniser is ready
        if (!startMicPreroll()) {
            mStarting = false;
            return false;
        }

        // 2. load model off-main; then seed with pre-roll audio
        mBg.execute(() -> {
            try {
                // ensure* methods are synchronized and return early when the language's recognizer
                // is already loaded, so a prior preload makes this fast.
                if (mOfflineMode) ensureOfflineLocked(lang);
                else ensureRecognizerLocked(lang);
                // beginCapture runs on the main thread and checks mStarting, so a stop that
                // arrives during the load makes it return at once.
                mMain.post(this::beginCapture);
            } catch (Throwable e) {
                String msg = e.getMessage();
                // Falls back to the exception's simple class name so the error text is never
                // empty.
                if (msg == null || msg.isEmpty()) msg = e.getClass().getSimpleName();
                final String err = msg;
                mMain.post(() -> {
                    mStarting = false;
                    releaseMic();
                    mListener.onError(err);
                    mListener.onIdle();
                });
            }
        });
        return true;
    }

    /** start mic and buffer until the model is ready — IME seed pre-roll */
    private boolean startMicPreroll() {
        try {
            // The foreground service is started before the mic is opened and is stopped again in
            // releaseMic.
            SttForegroundService.start(mApp);
            int channel = AudioFormat.CHANNEL_IN_MONO;
            int encoding = AudioFormat.ENCODING_PCM_16BIT;
            int min = AudioRecord.getMinBufferSize(SAMPLE_RATE, channel, encoding);
            // Twice the platform minimum in bytes; Math.max guards against a non-positive error
            // code from getMinBufferSize.
            int bufBytes = Math.max(min, 1) * 2;
            mAudioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE, channel, encoding, bufBytes);
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("Mic init failed");
            }
            mAudioRecord.startRecording();
            mPrerollActive = true;
            mPrerollThread = new Thread(this::capturePreroll, "flip2-sherpa-preroll");
            mPrerollThread.start();
            Log.i(TAG, "preroll mic started");
            return true;
        } catch (Throwable e) {
            // On any failure the partly opened recorder is released and the session ends with
            // onError then onIdle.
            releaseMic();
            mListener.onError(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            mListener.onIdle();
            return false;
        }
    }

    private void capturePreroll() {
        // Reads 100 ms blocks and scales signed 16-bit samples to floats in [-1, 1), e.g. -32768
        // becomes -1.0 and 16384 becomes 0.5.
        short[] buf = new short[SAMPLE_RATE / 10];
        try {
            while (mPrerollActive) {
                AudioRecord ar = mAudioRecord;
                // The recorder field is re-read each pass because releaseMic nulls it to end the
                // loop.
                if (ar == null) break;
                int n = ar.read(buf, 0, buf.length);
                if (n <= 0) continue;
                float[] chunk = new float[n];
                for (int i = 0; i < n; i++) chunk[i] = buf[i] / 32768.f;
                appendPreroll(chunk);
            }
        } catch (Throwable e) {
            Log.e(TAG, "preroll capture", e);
        }
    }

    /**
     * Total length is recomputed on every add; with 1600-sample chunks the 41st gives 65600 >
     * 64000, so the oldest chunk goes and 64000 remain.
     */
    private void appendPreroll(float[] chunk) {
        synchronized (mPrerollPcm) {
            mPrerollPcm.add(chunk);
            int total = 0;
            for (float[] c : mPrerollPcm) total += c.length;
            while (total > PREROLL_MAX_SAMPLES && !mPrerollPcm.isEmpty()) {
                total -= mPrerollPcm.get(0).length;
                mPrerollPcm.remove(0);
            }
        }
    }

    /**
     * Copies then clears under the list lock, so no chunk is lost or handed out twice; an empty
     * buffer yields the shared empty list.
     */
    private List<float[]> drainPrerollPcm() {
        synchronized (mPrerollPcm) {
            if (mPrerollPcm.isEmpty()) return Collections.emptyList();
            List<float[]> out = new ArrayList<>(mPrerollPcm);
            mPrerollPcm.clear();
            return out;
        }
    }

    private void clearPrerollPcm() {
        synchronized (mPrerollPcm) { mPrerollPcm.clear(); }
    }

    /**
     * Only the pre-roll reader stops; the AudioRecord stays open for the live capture thread. The
     * join waits at most 800 ms.
     */
    private void stopPrerollThread() {
        mPrerollActive = false;
        Thread t = mPrerollThread;
        mPrerollThread = null;
        if (t != null) {
            try { t.join(800); } catch (InterruptedException ignored) {}
        }
    }

    /** seed recogniser with buffered speech, then stream live mic */
    private void beginCapture() {
        if (!mStarting) return; // cancelled while loading
        try {
            stopPrerollThread();
            List<float[]> preroll = drainPrerollPcm();
            int prerollSamples = 0;
            for (float[] p : preroll) prerollSamples += p.length;
            if (prerollSamples > 0) {
                Log.i(TAG, "preroll drained " + (prerollSamples / (float) SAMPLE_RATE) + "s");
            }

            mRecording.set(true);
            mStarting = false;
            mListening = true;

            // Clearing first keeps only one pending timeout per session.
            mMain.removeCallbacks(mTimeout);
            mMain.postDelayed(mTimeout, LISTEN_TIMEOUT_MS + 500);

            mCaptureThread = new Thread(() -> {
                if (mOfflineMode) captureOffline(preroll);
                else captureStreaming(preroll);
            }, "flip2-sherpa");
            mCaptureThread.start();
        } catch (Throwable e) {
            mStarting = false;
            releaseMic();
            mListener.onError(e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            mListener.onIdle();
        }
    }

    /**
     * Feeds pre-roll then live chunks, decoding whenever the recognizer has enough frames. Changed
     * text is posted as a partial; at an endpoint the stream is reset and the text is posted as
     * final. Posted callbacks check mListening when they run, so results landing after a stop are
     * dropped.
     */
    private void captureStreaming(List<float[]> preroll) {
        OnlineRecognizer rec = mRecognizer;
        if (rec == null) return;
        OnlineStream stream = rec.createStream("");
        short[] buf = new short[SAMPLE_RATE / 10];
        try {
            for (float[] p : preroll) {
                if (p == null || p.length == 0) continue;
                stream.acceptWaveform(p, SAMPLE_RATE);
                while (rec.isReady(stream)) rec.decode(stream);
            }

            // Holds the last partial sent so unchanged text is not re-posted; cleared after each
            // endpoint so the next utterance starts fresh.
            String last = "";
            while (mRecording.get()) {
                AudioRecord ar = mAudioRecord;
                if (ar == null) break;
                int n = ar.read(buf, 0, buf.length);
                if (n <= 0) continue;
                float[] chunk = new float[n];
                for (int i = 0; i < n; i++) chunk[i] = buf[i] / 32768.f;
                stream.acceptWaveform(chunk, SAMPLE_RATE);
                while (rec.isReady(stream)) rec.decode(stream);

                OnlineRecognizerResult r = rec.getResult(stream);
                String text = r != null ? r.getText() : "";
                if (text != null && text.length() > 0 && !text.equals(last)) {
                    mMain.post(() -> { if (mListening) mListener.onPartial(text); });
                    last = text;
                }
                // Endpoints follow the rules set in buildConfig; reset starts a new utterance on
                // the same stream.
                if (rec.isEndpoint(stream)) {
                    rec.reset(stream);
                    if (text != null && text.length() > 0) {
                        mMain.post(() -> { if (mListening) mListener.onFinal(text); });
                    }
                    last = "";
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "capture", e);
        } finally {
            try {
                // Only a flushing stop marks input finished and decodes what remains; the tail
                // goes to mStreamFinal for stopListening instead of being posted. The stream is
                // released in every case.
                if (mFlushOnStop) {
                    stream.inputFinished();
                    while (rec.isReady(stream)) rec.decode(stream);
                    OnlineRecognizerResult fin = rec.getResult(stream);
                    String tail = fin != null ? fin.getText() : "";
                    if (tail != null && tail.length() > 0) {
                        mStreamFinal = tail;
                        Log.i(TAG, "stream flush [" + tail + "]");
                    }
                }
            } catch (Throwable e) {
                Log.e(TAG, "stream flush", e);
            }
            try { stream.release(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Stores pre-roll and live chunks without decoding; decodeOffline handles the whole utterance
     * after stop.
     */
    private void captureOffline(List<float[]> preroll) {
        for (float[] p : preroll) {
            if (p != null && p.length > 0) mOfflinePcm.add(p);
        }
        short[] buf = new short[SAMPLE_RATE / 10];
        try {
            while (mRecording.get()) {
                AudioRecord ar = mAudioRecord;
                if (ar == null) break;
                int n = ar.read(buf, 0, buf.length);
                if (n <= 0) continue;
                float[] chunk = new float[n];
                for (int i = 0; i < n; i++) chunk[i] = buf[i] / 32768.f;
                mOfflinePcm.add(chunk);
            }
        } catch (Throwable e) {
            Log.e(TAG, "offline capture", e);
        }
    }

    @Override
    public void stopListening(boolean flush) {
        mMain.removeCallbacks(mTimeout);
        final boolean wasListening = mListening;
        final boolean offline = mOfflineMode;
        mStreamFinal = null;
        // Streaming sessions flush only when stopping with flush from the live phase; offline
        // sessions flush through decodeOffline instead.
        mFlushOnStop = !offline && flush && wasListening;
        mRecording.set(false);
        mListening = false;
        mStarting = false;
        releaseMic();
        // Reset so a later cancel cannot see a stale true.
        mFlushOnStop = false;

        if (offline && flush && wasListening) {
            // Queued behind any pending load, so the offline recognizer read in decodeOffline is
            // not swapped mid-decode.
            mBg.execute(() -> {
                String text = decodeOffline();
                mMain.post(() -> {
                    if (text != null && text.length() > 0) {
                        mListener.onFinal(text);
                    }
                    mListener.onIdle();
                });
            });
            return;
        }

        if (!offline && wasListening) {
            // mStreamFinal stays null on a cancel, because the capture thread only writes it when
            // mFlushOnStop is true, so nothing but onIdle is reported.
            String flushed = mStreamFinal;
            mStreamFinal = null;
            if (flushed != null && flushed.length() > 0) {
                mListener.onFinal(flushed);
            }
            mListener.onIdle();
            return;
        }

        // Reached when the session never went live or an offline session is cancelled; buffered
        // audio is dropped.
        clearOfflinePcm();
        mListener.onIdle();
    }

    /**
     * Ends both reader loops, clears pre-roll, nulls the recorder field before stopping and
     * releasing it so readers see null, then waits up to 1.5 s for the capture thread. Repeated
     * calls find the fields null and skip those steps.
     */
    private void releaseMic() {
        mRecording.set(false);
        mPrerollActive = false;
        stopPrerollThread();
        clearPrerollPcm();
        if (mAudioRecord != null) {
            AudioRecord ar = mAudioRecord;
            mAudioRecord = null;
            try { ar.stop(); } catch (Throwable ignored) {}
            try { ar.release(); } catch (Throwable ignored) {}
        }
        if (mCaptureThread != null) {
            Thread t = mCaptureThread;
            mCaptureThread = null;
            try { t.join(1500); } catch (InterruptedException ignored) {}
        }
        SttForegroundService.stop(mApp);
    }

    /**
     * Takes the recognizer under the instance lock and the audio under the list lock, then joins
     * all chunks into one array. For example, three 1600-sample chunks give 4800 samples, 0.3 s,
     * decoded in one call. Returns null when no recognizer is loaded, no audio was captured, or
     * decoding throws.
     */
    private String decodeOffline() {
        OfflineRecognizer rec;
        synchronized (this) { rec = mOffline; }
        List<float[]> chunks;
        synchronized (mOfflinePcm) {
            chunks = new ArrayList<>(mOfflinePcm);
            mOfflinePcm.clear();
        }
        if (rec == null || chunks.isEmpty()) return null;
        int total = 0;
        for (float[] c : chunks) total += c.length;
        if (total == 0) return null;
        float[] samples = new float[total];
        int at = 0;
        for (float[] c : chunks) {
            System.arraycopy(c, 0, samples, at, c.length);
            at += c.length;
        }
        OfflineStream st = rec.createStream();
        try {
            st.acceptWaveform(samples, SAMPLE_RATE);
            rec.decode(st);
            OfflineRecognizerResult r = rec.getResult(st);
            String text = r != null ? r.getText() : null;
            Log.i(TAG, "offline decode " + (total / (float) SAMPLE_RATE) + "s -> [" + text + "]");
            return text;
        } catch (Throwable e) {
            Log.e(TAG, "offline decode", e);
            return null;
        } finally {
            try { st.release(); } catch (Throwable ignored) {}
        }
    }

    private void clearOfflinePcm() {
        synchronized (mOfflinePcm) { mOfflinePcm.clear(); }
    }

    /**
     * Cancels without flush, then starts again in the stored language. The release task is queued
     * before startListening's load task on the single-thread executor, so the new session loads a
     * fresh recognizer.
     */
    @Override
    public void switchLangAndListen() {
        stopListening(false);
        invalidateRecognizer();
        startListening();
    }

    @Override
    public void release() {
        stopListening(false);
        mBg.execute(this::releaseRecognizersLocked);
        mBg.shutdown();
    }

    private void invalidateRecognizer() {
        mBg.execute(() -> {
            releaseRecognizersLocked();
            preloadAsync(getLang(mApp));
        });
    }

    /**
     * Shares the instance lock with the ensure methods, so a release cannot interleave with a
     * load.
     */
    private synchronized void releaseRecognizersLocked() {
        if (mRecognizer != null) {
            try { mRecognizer.release(); } catch (Throwable ignored) {}
            mRecognizer = null;
            mLoadedLang = null;
        }
        if (mOffline != null) {
            try { mOffline.release(); } catch (Throwable ignored) {}
            mOffline = null;
            mLoadedOfflineLang = null;
        }
    }

    /**
     * Stops with flush, so speech heard before the timeout is still reported.
     */
    private void onListenTimeout() { stopListening(true); }

    /**
     * Quietly skips missing models and swallows load errors; startListening loads again and
     * reports any failure.
     */
    private void preloadAsync(final String lang) {
        if (!modelAvailable(mApp, lang)) return;
        mBg.execute(() -> {
            try {
                if (LANG_UK.equals(lang)) ensureOfflineLocked(lang);
                else ensureRecognizerLocked(lang);
            } catch (Throwable ignored) {}
        });
    }

    /**
     * Reuses the loaded recognizer when the language matches; otherwise frees the old one before
     * building a new one from the located model directory, throwing when none exists.
     */
    private synchronized void ensureRecognizerLocked(String lang) throws Exception {
        if (mRecognizer != null && lang.equals(mLoadedLang)) return;
        if (mRecognizer != null) {
            mRecognizer.release();
            mRecognizer = null;
            mLoadedLang = null;
        }
        File dir = findModelDir(mApp, lang);
        if (dir == null) throw new Exception("No " + lang + " model — flip2 ime sherpa");
        mRecognizer = new OnlineRecognizer(null, buildConfig(dir, lang));
        mLoadedLang = lang;
    }

    /**
     * Same reuse-or-reload rule as ensureRecognizerLocked, for the offline recognizer.
     */
    private synchronized void ensureOfflineLocked(String lang) throws Exception {
        if (mOffline != null && lang.equals(mLoadedOfflineLang)) return;
        if (mOffline != null) {
            mOffline.release();
            mOffline = null;
            mLoadedOfflineLang = null;
        }
        File dir = findModelDir(mApp, lang);
        if (dir == null) throw new Exception("No " + lang + " model — flip2 ime sherpa");
        mOffline = new OfflineRecognizer(null, buildOfflineConfig(dir));
        mLoadedOfflineLang = lang;
        Log.i(TAG, "offline recognizer loaded: " + dir.getAbsolutePath());
    }

    /**
     * For "en" the epoch-99 files are used, preferring int8 encoder and joiner and falling back to
     * the plain files; other languages expect fixed int8 names. Endpoint rules, as
     * (mustContainNonSilence, minTrailingSilence, minUtteranceLength), end an utterance after 2.4
     * s of silence, after 1.4 s of silence following speech, or at 20 s length.
     */
    private static OnlineRecognizerConfig buildConfig(File dir, String lang) throws Exception {
        String root = dir.getAbsolutePath();

        OnlineTransducerModelConfig t = new OnlineTransducerModelConfig();
        if (LANG_EN.equals(lang)) {
            t.setEncoder(firstExisting(root, "encoder-epoch-99-avg-1.int8.onnx",
                    "encoder-epoch-99-avg-1.onnx"));
            t.setDecoder(firstExisting(root, "decoder-epoch-99-avg-1.onnx"));
            t.setJoiner(firstExisting(root, "joiner-epoch-99-avg-1.int8.onnx",
                    "joiner-epoch-99-avg-1.onnx"));
        } else {
            t.setEncoder(root + "/encoder.int8.onnx");
            t.setDecoder(root + "/decoder.int8.onnx");
            t.setJoiner(root + "/joiner.int8.onnx");
        }

        OnlineModelConfig model = new OnlineModelConfig();
        model.setTransducer(t);
        model.setTokens(root + "/tokens.txt");
        model.setNumThreads(2);
        model.setDebug(false);
        model.setProvider("cpu");
        model.setModelType("zipformer");

        EndpointConfig endpoint = new EndpointConfig(
                new EndpointRule(false, 2.4f, 0.0f),
                new EndpointRule(true, 1.4f, 0.0f),
                new EndpointRule(false, 0.0f, 20.0f));

        OnlineRecognizerConfig cfg = new OnlineRecognizerConfig();
        // 16 kHz input with 80-dimensional features.
        cfg.setFeatConfig(new FeatureConfig(SAMPLE_RATE, 80, 0.0f));
        cfg.setModelConfig(model);
        cfg.setEndpointConfig(endpoint);
        cfg.setEnableEndpoint(true);
        cfg.setDecodingMethod("greedy_search");
        cfg.setMaxActivePaths(4);
        cfg.setHotwordsScore(1.5f);
        return cfg;
    }

    /**
     * Same file layout as the non-"en" online case, loaded as a NeMo transducer for
     * whole-utterance decoding.
     */
    private static OfflineRecognizerConfig buildOfflineConfig(File dir) {
        String root = dir.getAbsolutePath();
        OfflineTransducerModelConfig t = new OfflineTransducerModelConfig();
        t.setEncoder(root + "/encoder.int8.onnx");
        t.setDecoder(root + "/decoder.int8.onnx");
        t.setJoiner(root + "/joiner.int8.onnx");

        OfflineModelConfig model = new OfflineModelConfig();
        model.setTransducer(t);
        model.setTokens(root + "/tokens.txt");
        model.setNumThreads(2);
        model.setDebug(false);
        model.setProvider("cpu");
        model.setModelType("nemo_transducer");

        OfflineRecognizerConfig cfg = new OfflineRecognizerConfig();
        cfg.setFeatConfig(new FeatureConfig(SAMPLE_RATE, 80, 0.0f));
        cfg.setModelConfig(model);
        cfg.setDecodingMethod("greedy_search");
        cfg.setMaxActivePaths(4);
        return cfg;
    }

    /**
     * Returns the first listed file that exists, in order of preference, and throws when none
     * does.
     */
    private static String firstExisting(String dir, String... names) throws Exception {
        for (String name : names) {
            File f = new File(dir, name);
            if (f.isFile()) return f.getAbsolutePath();
        }
        throw new Exception("Missing model under " + dir);
    }

    /**
     * Searched after the app's private files directory, in this order.
     */
    private static final String[] MODEL_ROOTS_EXTRA = {
            "/sdcard/Android/data/com.lanlevio.flip2.nullkeyboard/files/sherpa",
            "/data/local/flip2/sherpa",
    };

    /**
     * Checks filesDir/sherpa/<lang> first, then each extra root with <lang> appended; the first
     * directory that passes isSherpaModelDir wins, and null means no model.
     */
    private static File findModelDir(Context context, String lang) {
        File priv = new File(context.getFilesDir(), "sherpa/" + lang);
        if (isSherpaModelDir(priv, lang)) return priv;
        for (String root : MODEL_ROOTS_EXTRA) {
            File d = new File(root, lang);
            if (isSherpaModelDir(d, lang)) return d;
        }
        return null;
    }

    /**
     * Requires tokens.txt plus an encoder: "en" accepts either epoch-99 encoder, other languages
     * need encoder.int8.onnx. Decoder and joiner are only looked up when the config is built.
     */
    private static boolean isSherpaModelDir(File dir, String lang) {
        if (dir == null || !dir.isDirectory()) return false;
        if (!new File(dir, "tokens.txt").isFile()) return false;
        if (LANG_EN.equals(lang)) {
            return new File(dir, "encoder-epoch-99-avg-1.onnx").isFile()
                    || new File(dir, "encoder-epoch-99-avg-1.int8.onnx").isFile();
        }
        return new File(dir, "encoder.int8.onnx").isFile();
    }
}
