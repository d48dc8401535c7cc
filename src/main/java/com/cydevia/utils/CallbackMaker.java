package com.cydevia.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

/**
 * Supplies the class that hidden ConnectivityManager.startTethering takes as its callback: a
 * subclass of ConnectivityManager.OnStartTetheringCallback with an int constructor, whose results
 * go to the MyOnStartTetheringCallback given here. The class is compiled with the app, so the
 * platform the app is compiled against must include the hidden class.
 */
public class CallbackMaker {

    protected final static String TAG = "hud CallbackMaker";

    // Read by each new ForwardingCallback; written by every CallbackMaker.
    private static MyOnStartTetheringCallback sPendingCallback = null;

    /**
     * The context is not needed: the class is not generated at run time.
     */
    public CallbackMaker(Context context, MyOnStartTetheringCallback callback) {
        synchronized (CallbackMaker.class) {
            sPendingCallback = callback;
        }
    }

    /**
     * Each instance made from the returned class forwards to the callback of the CallbackMaker
     * created last before it.
     */
    public Class<?> getCallBackClass() {
        return ForwardingCallback.class;
    }

    public static class ForwardingCallback extends ConnectivityManager.OnStartTetheringCallback {

        private final MyOnStartTetheringCallback mCallback;

        /**
         * The int is not used; it only gives the constructor the shape the caller looks up.
         */
        public ForwardingCallback(int unused) {
            synchronized (CallbackMaker.class) {
                mCallback = sPendingCallback;
            }
        }

        @Override
        public void onTetheringStarted() {
            Log.d(TAG, "onTetheringStarted");
            if (mCallback != null) {
                mCallback.onTetheringStarted();
            }
        }

        @Override
        public void onTetheringFailed() {
            Log.d(TAG, "onTetheringFailed");
            if (mCallback != null) {
                mCallback.onTetheringFailed();
            }
        }
    }
}
