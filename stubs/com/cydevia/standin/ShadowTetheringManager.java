// Stand-in for the phone's tethering service (the hotspot), which Robolectric does not run: a shadow of TetheringManager.
package com.cydevia.standin;

import android.content.Intent;
import android.net.TetheringManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.concurrent.Executor;

/**
 * Keeps the hotspot's state: started tethering reports the interface {@link #HOTSPOT_INTERFACE}, and
 * every change is broadcast as the system does ("android.net.conn.TETHER_STATE_CHANGED").
 */
@Implements(value = TetheringManager.class, isInAndroidSdk = false)
public class ShadowTetheringManager {
    public static final String HOTSPOT_INTERFACE = "ap0";

    private static boolean tethered;

    @Implementation
    protected String[] getTetheredIfaces() {
        return tethered ? new String[] {HOTSPOT_INTERFACE} : new String[0];
    }

    @Implementation
    protected void startTethering(TetheringManager.TetheringRequest request, Executor executor,
            TetheringManager.StartTetheringCallback callback) {
        setTethered(true);
        executor.execute(callback::onTetheringStarted);
    }

    @Implementation
    protected void startTethering(int type, Executor executor, TetheringManager.StartTetheringCallback callback) {
        startTethering((TetheringManager.TetheringRequest) null, executor, callback);
    }

    @Implementation
    protected void stopTethering(int type) {
        setTethered(false);
    }

    public static boolean isTethered() {
        return tethered;
    }

    private static void setTethered(boolean on) {
        tethered = on;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.TETHER_STATE_CHANGED"));
    }

    @Resetter
    public static void reset() {
        tethered = false;
    }
}
