package com.lanlevio.flip2.nullkeyboard;

/**
 * Abstraction over speech recognition so the UI can work with different
 * engines through one interface.
 */
interface SttEngine {

    /**
     * Receives state changes and recognized text. This interface does not fix which thread
     * delivers the callbacks.
     */
    interface Listener {
        void onListening();
        void onPartial(String partial);
        void onFinal(String finalText);
        void onError(String message);
        void onIdle();
    }

    boolean startListening();

    void stopListening(boolean flush);

    boolean isListening();

    void switchLangAndListen();

    /** Tear down all resources. */
    void release();
}
