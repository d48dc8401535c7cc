package com.cydevia.utils;

/**
 * The tethering start result, as forwarded by the class CallbackMaker hands out.
 */
public interface MyOnStartTetheringCallback {
    void onTetheringStarted();

    void onTetheringFailed();
}
