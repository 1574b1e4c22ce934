/*
 * Turns key presses into editor text without showing a view of its own. Digit keys grow mDigits,
 * and every change redraws the composing span from word(). Key 0 commits that word with a space
 * through commit(), which also resets the T9 state. Dictation uses the same span: as the SttEngine
 * listener, the service shows partials there, commits finals through commit(), and onIdle removes
 * a partial left behind. Keys it does not take fall through to super.onKeyDown.
 */
package com.lanlevio.flip2.nullkeyboard;

import android.inputmethodservice.InputMethodService;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.widget.Toast;

/**
 * The input method of a keypad phone, with no input view: keys 2-9 type through T9 prediction,
 * # starts and stops dictation, * switches its language.
 */
public final class NullKeyboardService extends InputMethodService implements SttEngine.Listener {

    /** Digits typed for the word being composed; empty when nothing is composed. */
    private final StringBuilder mDigits = new StringBuilder();
    /**
     * Index of the candidate shown. It is not bounded here: the D-pad steps it and pick() receives
     * it as is. Each digit change resets it to 0, so the first candidate shows.
     */
    private int mIndex;
    /**
     * Marks a partial in the composing span, so onIdle clears only that and never a T9 word.
     */
    private boolean mPartialShown;
    private SttEngine mStt;

    @Override
    public void onCreate() {
        super.onCreate();
        // Loads the word list before any key can ask for candidates.
        T9PredictiveHelper.loadWords(this);
        mStt = new SherpaSttHelper(this, this);
    }

    @Override
    public void onDestroy() {
        mStt.release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String digit = T9PredictiveHelper.keyCodeToDigit(keyCode);
        if (digit != null) {
            mDigits.append(digit);
            mIndex = 0;
            showWord();
            return true;
        }
        // With nothing composed, 0, the D-pad and DEL break out to super, so the editor gets them.
        boolean composing = mDigits.length() > 0;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
                if (!composing) break;
                mIndex += keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1;
                showWord();
                return true;
            case KeyEvent.KEYCODE_0:
                if (!composing) break;
                commit(word() + " ");
                return true;
            case KeyEvent.KEYCODE_DEL:
                if (!composing) break;
                mDigits.setLength(mDigits.length() - 1);
                mIndex = 0;
                showWord();
                return true;
            case KeyEvent.KEYCODE_POUND:
                // Passing true commits what was heard; BACK passes false and drops it, as the
                // tests check.
                if (mStt.isListening()) mStt.stopListening(true);
                else mStt.startListening();
                return true;
            case KeyEvent.KEYCODE_STAR:
                // cycleLang stores and returns the next language, which the toast shows; a running
                // session restarts in it.
                toast(SherpaSttHelper.cycleLang(this));
                if (mStt.isListening()) mStt.switchLangAndListen();
                return true;
            case KeyEvent.KEYCODE_BACK:
                if (!mStt.isListening()) break;
                mStt.stopListening(false);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** The chosen candidate for the digits, or their letters when no word matches. */
    private String word() {
        String digits = mDigits.toString();
        String word = T9PredictiveHelper.pick(T9PredictiveHelper.candidatesFor(digits), mIndex);
        return word != null ? word : T9PredictiveHelper.fallbackLetters(digits);
    }

    private void showWord() {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) ic.setComposingText(word(), 1);
    }

    private void commit(String text) {
        // Cleared even without a connection, so no stale digits outlive the commit.
        mDigits.setLength(0);
        mIndex = 0;
        mPartialShown = false;
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) ic.commitText(text, 1);
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onListening() {
        toast("Listening (" + SherpaSttHelper.getLang(this) + ")");
    }

    @Override
    public void onPartial(String partial) {
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) return;
        ic.setComposingText(partial, 1);
        mPartialShown = true;
    }

    @Override
    public void onFinal(String finalText) {
        commit(finalText + " ");
    }

    @Override
    public void onError(String message) {
        toast(message);
    }

    @Override
    public void onIdle() {
        InputConnection ic = getCurrentInputConnection();
        if (mPartialShown && ic != null) ic.setComposingText("", 1);
        mPartialShown = false;
    }
}
