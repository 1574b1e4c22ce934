package com.lanlevio.flip2.nullkeyboard;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.inputmethodservice.InputMethodService;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the input method in its host, Robolectric, doing only the host's part: grants the
 * microphone, copies stubs/models into the app's files dir as a phone install would, plays -Dmic
 * (a 16 kHz mono 16-bit WAV) to AudioRecord and then silence, sends -Dkeys (KeyEvent names without
 * KEYCODE_), then prints the editor's text and the toasts:
 * {@code mvn -q test -Dtest=StartIme -Dkeys="4 6 6 3 DPAD_DOWN 0" -Dmic=speech.wav}
 */
@RunWith(RobolectricTestRunner.class)
public class StartIme {
    static final int SAMPLE_RATE = 16000;

    /** The microphone: plays its samples at about real speed as they are read, then silence. */
    static final class Mic implements ShadowAudioRecord.AudioRecordSource {
        private final short[] pcm;
        private int pos;
        volatile android.media.AudioRecord record;

        Mic(short[] pcm) { this.pcm = pcm; }

        @Override
        public synchronized int readInShortArray(short[] buf, int offset, int size, boolean blocking) {
            try {
                Thread.sleep(size * 1000L / SAMPLE_RATE);
            } catch (InterruptedException e) {
                return 0;
            }
            for (int i = 0; i < size; i++, pos++) buf[offset + i] = pos < pcm.length ? pcm[pos] : 0;
            return size;
        }

        synchronized boolean played() { return pos >= pcm.length; }

        synchronized boolean playing() { return pos > 0 && !played(); }
    }

    /** The phone install: microphone granted, models under files/sherpa, this mic playing. */
    static Mic install(short[] pcm) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Path models = Paths.get("stubs/models");
        Path target = new File(app.getFilesDir(), "sherpa").toPath();
        try (Stream<Path> files = Files.walk(models)) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = target.resolve(models.relativize(from).toString());
                if (Files.isDirectory(from)) Files.createDirectories(to);
                else Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Mic mic = new Mic(pcm);
        ShadowAudioRecord.setSourceProvider(record -> {
            mic.record = record;
            return mic;
        });
        return mic;
    }

    /** Creates the input method and binds the editor's InputConnection to it. */
    static ServiceController<NullKeyboardService> start(EditText editor) {
        ServiceController<NullKeyboardService> ime =
                Robolectric.buildService(NullKeyboardService.class).create();
        InputMethodService.InputMethodImpl impl = (InputMethodService.InputMethodImpl)
                ime.get().onCreateInputMethodInterface();
        impl.bindInput(new InputBinding(editor.onCreateInputConnection(new EditorInfo()), null, 0, 0));
        return ime;
    }

    static boolean key(NullKeyboardService ime, int keyCode) {
        return ime.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    /** Samples of a 16 kHz mono 16-bit WAV, from its data chunk. */
    static short[] readWav(String path) throws Exception {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        int at = 12;
        while (wav.getInt(at) != 0x61746164) at += 8 + wav.getInt(at + 4); // "data"
        short[] pcm = new short[wav.getInt(at + 4) / 2];
        wav.position(at + 8);
        wav.asShortBuffer().get(pcm);
        return pcm;
    }

    @Test
    public void run() throws Exception {
        String wav = System.getProperty("mic");
        Mic mic = install(wav == null ? new short[0] : readWav(wav));
        EditText editor = new EditText(RuntimeEnvironment.getApplication());
        ServiceController<NullKeyboardService> ime = start(editor);
        ShadowLooper main = ShadowLooper.shadowMainLooper();
        for (String name : System.getProperty("keys", "").trim().split("\\s+")) {
            if (!name.isEmpty()) key(ime.get(), KeyEvent.keyCodeFromString("KEYCODE_" + name));
            // The main looper runs, its clock in step with real time, until it has been idle for
            // half a second and the mic has played its samples.
            for (int quiet = 0; quiet < 500 || mic.playing(); quiet += 10) {
                Thread.sleep(10);
                if (!main.isIdle()) quiet = 0;
                main.idleFor(Duration.ofMillis(10));
            }
        }
        System.out.println("text: " + editor.getText());
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        ime.destroy();
    }
}
