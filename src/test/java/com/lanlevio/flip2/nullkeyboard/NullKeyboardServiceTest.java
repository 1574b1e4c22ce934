/*
 * Drives NullKeyboardService as its host would. StartIme binds a real EditText, installs the
 * models and a synthetic mic, and each key goes straight to onKeyDown, whose boolean says whether
 * the keyboard took it. text() reads the editor's whole text, composing span included, and
 * composing() reads that span alone. tones() builds the dictation input: each tone, closed by at
 * least 0.2 s of quiet, becomes one token by its pitch, so 300 Hz is token 3, which the English
 * model prints as hello.
 */
package com.lanlevio.flip2.nullkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContextWrapper;
import android.media.AudioRecord;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NullKeyboardServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final EditText editor = new EditText(app);
    private StartIme.Mic mic;
    private ServiceController<NullKeyboardService> controller;

    /** Tones as (Hz, ms) pairs, 0 Hz for silence; the stand-in model hears 100 Hz steps as tokens. */
    static short[] tones(int... hzMs) {
        short[] pcm = new short[0];
        for (int i = 0; i < hzMs.length; i += 2) {
            int from = pcm.length;
            // Each pair appends ms × 16 samples (16 000 per second), so (300, 300) adds 4 800
            // samples.
            pcm = Arrays.copyOf(pcm, from + hzMs[i + 1] * StartIme.SAMPLE_RATE / 1000);
            for (int j = from; j < pcm.length; j++) {
                // The phase restarts at each tone, and 0 Hz gives sin 0, so a silence pair is all
                // zeros.
                pcm[j] = (short) (8000 * Math.sin(2 * Math.PI * hzMs[i] * (j - from) / StartIme.SAMPLE_RATE));
            }
        }
        return pcm;
    }

    @Before
    public void forgetWordList() {
        // The word index is static: each test starts as a fresh process would.
        ReflectionHelpers.setStaticField(T9PredictiveHelper.class, "sLoaded", false);
        // Resetting the flag alone would leave an earlier test's words in both maps, so the maps
        // are emptied too.
        ReflectionHelpers.<Map<?, ?>>getStaticField(T9PredictiveHelper.class, "FREQ").clear();
        ReflectionHelpers.<Map<?, ?>>getStaticField(T9PredictiveHelper.class, "BY_SEQ").clear();
    }

    @After
    public void destroy() {
        // Destroying releases the engine, so dictation left running can't carry into the next
        // test.
        if (controller != null) controller.destroy();
    }

    private NullKeyboardService start(short[] pcm) throws Exception {
        mic = StartIme.install(pcm);
        controller = StartIme.start(editor);
        return controller.get();
    }

    /** Starts English dictation of one 300 Hz tone and waits for its partial. */
    private NullKeyboardService hearHello() throws Exception {
        // 300 ms of 300 Hz, then 300 ms of silence, which is more than the 200 ms needed to close
        // the token.
        NullKeyboardService ime = start(tones(300, 300, 0, 300));
        keys(ime, KeyEvent.KEYCODE_POUND);
        waitFor(() -> composing().equals("hello"));
        return ime;
    }

    private void keys(NullKeyboardService ime, int... keyCodes) {
        for (int keyCode : keyCodes) assertTrue(StartIme.key(ime, keyCode));
    }

    private String text() { return editor.getText().toString(); }

    private String composing() {
        Editable e = editor.getText();
        int from = BaseInputConnection.getComposingSpanStart(e);
        // With no composing span the start is -1, which reads as empty.
        return from < 0 ? "" : e.subSequence(from, BaseInputConnection.getComposingSpanEnd(e)).toString();
    }

    /** Runs the main looper, its clock still, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms of real time for up to 10 s. The sleep gives work off the main thread
        // time, and idleMainLooper runs what that work posted without moving the clock.
        for (int ms = 0; !condition.getAsBoolean(); ms += 10) {
            assertTrue("timed out", ms < 10_000);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void keysComposeBestWordOrLettersZeroCommitsDeleteDropsDigit() throws Exception {
        NullKeyboardService ime = start(new short[0]);
        keys(ime, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_3);
        assertEquals("good", composing());
        keys(ime, KeyEvent.KEYCODE_0);
        assertEquals("good ", text());
        // No word matches 9999, so its key letters show instead.
        keys(ime, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9);
        assertEquals("wwww", composing());
        keys(ime, KeyEvent.KEYCODE_DEL);
        assertEquals("good www", text());
        keys(ime, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_DEL);
        assertEquals("good ", text());
        // Nothing composed: 0 and DPAD_DOWN go on to the editor as usual.
        assertFalse(StartIme.key(ime, KeyEvent.KEYCODE_0));
        assertFalse(StartIme.key(ime, KeyEvent.KEYCODE_DPAD_DOWN));
    }

    @Test
    public void dpadStepsThroughWordListCandidatesWrappingBothWays() throws Exception {
        NullKeyboardService ime = start(new short[0]);
        keys(ime, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_3);
        String seen = composing();
        for (int i = 0; i < 4; i++) {
            keys(ime, KeyEvent.KEYCODE_DPAD_DOWN);
            seen += " " + composing();
        }
        // gone and hood are in res/raw/en_words alone, not in the built-in list.
        assertEquals("good home gone hood good", seen);
        // Four steps down reached index 4 and showed good again; UP to index 3 shows hood.
        keys(ime, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("hood", composing());
    }

    @Test
    public void wordListRanksPrefixMatchesAndFallsBackToBuiltinOnce() {
        T9PredictiveHelper.loadWords(app);
        // Three digits give four-letter words, so candidates include words that the digits only
        // begin.
        assertEquals(List.of("good", "home", "gone", "hood"), T9PredictiveHelper.candidatesFor("466"));
        List<String> prefix = T9PredictiveHelper.candidatesFor("84");
        // Prefix matches for 84 come to 12, led by the.
        assertEquals(12, prefix.size());
        assertEquals("the", prefix.get(0));

        forgetWordList();
        ContextWrapper noResource = new ContextWrapper(app) {
            @Override public String getPackageName() { return "com.lanlevio.flip2.missing"; }
        };
        // The resource is missing under that package, so the built-in list is loaded. The next
        // call, with the resource present, adds nothing more, so 4663 gives only the built-in good
        // and home.
        T9PredictiveHelper.loadWords(noResource);
        T9PredictiveHelper.loadWords(app);
        assertEquals(List.of("good", "home"), T9PredictiveHelper.candidatesFor("4663"));
    }

    @Test
    public void englishDictationShowsPartialsCommitsFinalsAndFlushesTailOnStop() throws Exception {
        // 300 ms pauses close each token. The 1.7 s after good lets the engine commit hello good
        // as a final, and morning stays a partial until # stops listening and commits it.
        NullKeyboardService ime = start(tones(300, 300, 0, 300, 500, 300, 0, 1700, 600, 300, 0, 300));
        keys(ime, KeyEvent.KEYCODE_POUND);
        waitFor(() -> composing().equals("hello good"));
        waitFor(() -> text().equals("hello good "));
        waitFor(() -> composing().equals("morning"));
        keys(ime, KeyEvent.KEYCODE_POUND);
        assertEquals("hello good morning ", text());
        assertEquals("", composing());
    }

    @Test
    public void ukrainianDictationGivesItsTextOnceAfterStop() throws Exception {
        NullKeyboardService ime = start(tones(300, 300, 0, 300, 500, 300, 0, 200));
        keys(ime, KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_POUND);
        waitFor(mic::played);
        // The mic has ended and 300 ms more have passed, yet nothing is typed in Ukrainian until #
        // stops listening.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals("", text());
        keys(ime, KeyEvent.KEYCODE_POUND);
        waitFor(() -> text().equals("привіт добрий "));
    }

    @Test
    public void backWhileListeningDropsWhatWasNotCommitted() throws Exception {
        NullKeyboardService ime = hearHello();
        keys(ime, KeyEvent.KEYCODE_BACK);
        ShadowLooper.idleMainLooper();
        assertEquals("", text());
        // Listening has stopped, so a second BACK goes on to the host.
        assertFalse(StartIme.key(ime, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void starCyclesLanguageKeptInPreferencesAndRestartsListening() throws Exception {
        NullKeyboardService ime = start(tones(300, 300, 0, 1000, 500, 300, 0, 300));
        keys(ime, KeyEvent.KEYCODE_STAR);
        assertEquals("uk", ShadowToast.getTextOfLatestToast());
        // The language persists in the app's preferences under stt_lang.
        assertEquals("uk", app.getSharedPreferences("flip2_null_ime", 0).getString("stt_lang", null));
        keys(ime, KeyEvent.KEYCODE_STAR);
        assertEquals("en", SherpaSttHelper.getLang(app));

        keys(ime, KeyEvent.KEYCODE_POUND);
        waitFor(() -> composing().equals("hello"));
        // Switching mid-session restarts in Ukrainian. The English partial hello is not kept, and
        // only the later 500 Hz tone is typed, as добрий.
        keys(ime, KeyEvent.KEYCODE_STAR);
        waitFor(mic::played);
        keys(ime, KeyEvent.KEYCODE_POUND);
        waitFor(() -> text().equals("добрий "));
    }

    @Test
    public void listeningStopsTwelveAndAHalfSecondsAfterCaptureKeepingWhatWasHeard() throws Exception {
        NullKeyboardService ime = hearHello();
        // waitFor kept the clock still, so these idleFor calls alone measure the limit: 12 499 ms
        // keeps the partial, and one more ms ends dictation and commits it.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(12_499));
        assertEquals("hello", composing());
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(1));
        assertEquals("hello ", text());
    }

    @Test
    public void dictationErrorsShowTheirMessageAndLeaveTheServiceIdle() throws Exception {
        mic = StartIme.install(new short[0]);
        File en = new File(app.getFilesDir(), "sherpa/en");
        // Without its decoder the model fails while loading. Each # ends with a Missing model
        // toast and a stopped recorder, and the second round shows a failed session can be started
        // again.
        assertTrue(new File(en, "decoder-epoch-99-avg-1.onnx").delete());
        controller = StartIme.start(editor);
        NullKeyboardService ime = controller.get();
        for (int i = 0; i < 2; i++) {
            keys(ime, KeyEvent.KEYCODE_POUND);
            waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Missing model under"));
            assertEquals(AudioRecord.RECORDSTATE_STOPPED, mic.record.getRecordingState());
            ShadowToast.reset();
        }

        // Without tokens.txt the language counts as absent, and the toast comes at once, with no
        // waiting.
        assertTrue(new File(en, "tokens.txt").delete());
        keys(ime, KeyEvent.KEYCODE_POUND);
        assertEquals("No en model — flip2 ime sherpa", ShadowToast.getTextOfLatestToast());

        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        keys(ime, KeyEvent.KEYCODE_POUND);
        assertEquals("Mic permission — flip2 ime sherpa", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void foregroundServiceRunsWithItsNotificationWhileDictating() throws Exception {
        NullKeyboardService ime = start(new short[0]);
        keys(ime, KeyEvent.KEYCODE_POUND);
        assertEquals(SttForegroundService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Robolectric only records the start, so the test creates and starts the foreground
        // service itself to check its channel and its notification 7311.
        ServiceController<SttForegroundService> fg =
                Robolectric.buildService(SttForegroundService.class).create().startCommand(0, 1);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_MIN, nm.getNotificationChannel("flip2_stt").getImportance());
        assertEquals("Dictation", String.valueOf(shadowOf(nm).getNotification(7311).extras.getCharSequence(Notification.EXTRA_TITLE)));

        keys(ime, KeyEvent.KEYCODE_POUND);
        assertEquals(SttForegroundService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroying the foreground service removes its notification.
        fg.destroy();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void destroyingTheServiceReleasesTheEngine() throws Exception {
        hearHello();
        controller.destroy();
        // Cleared so that destroy() in @After does not run a second time.
        controller = null;
        // Releasing stops the recorder and removes the partial without committing it.
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, mic.record.getRecordingState());
        assertEquals("", text());
    }
}
