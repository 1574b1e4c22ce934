/*
 * Runs one test in a Robolectric sandbox where SherpaSttHelper keeps its real bytecode, so
 * pressing # with no native libraries has to surface as a toast.
 */
package com.lanlevio.flip2.nullkeyboard;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowToast;

/** SherpaSttHelper left uninstrumented, so System.loadLibrary really runs and finds no library. */
@RunWith(NativeLibrariesMissingTest.Runner.class)
public class NativeLibrariesMissingTest {
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError { super(testClass); }

        /**
         * Built for each test method from the default configuration, adding only the two
         * exclusions.
         */
        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Not acquiring the runner itself keeps this sandbox apart from the other tests' one.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotInstrumentClass(SherpaSttHelper.class.getName())
                    .doNotAcquireClass(Runner.class).build();
        }
    }

    @Test
    public void dictationShowsThatTheLibrariesAreMissing() throws Exception {
        // Grants the microphone and copies the models, so neither a missing model nor a missing
        // permission is what fails here.
        StartIme.install(new short[0]);
        NullKeyboardService ime = StartIme.start(new EditText(RuntimeEnvironment.getApplication())).get();
        StartIme.key(ime, KeyEvent.KEYCODE_POUND);
        assertEquals("Sherpa libs missing", ShadowToast.getTextOfLatestToast());
    }
}
