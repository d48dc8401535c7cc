// Stand-in for the TMAP navigation app: its interlock service com.skt.tmap.standard.interlock.EDCService.
package com.cydevia.standin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.skt.tmap.standard.interlock.IRemoteTmapInterlockCallback;
import com.skt.tmap.standard.interlock.IRemoteTmapInterlockParcelMsgService;
import com.skt.tmap.standard.interlock.TmapAuthorization;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/**
 * The service the app binds with action tmap.interlock.intent.action.init. A run attaches it to
 * Robolectric's bind for both store packages. As a licence check it always refuses:
 * checkTmapAuthority answers false for every authorization, and a refused client gets no guidance
 * (getTmapInfo answers null). It records what the app asked.
 */
public class TmapAppStandIn extends IRemoteTmapInterlockParcelMsgService.Stub {
    static final String TAG = "hud TmapAppStandIn";

    public static final String ACTION = "tmap.interlock.intent.action.init";
    public static final String SERVICE_CLASS = "com.skt.tmap.standard.interlock.EDCService";
    public static final String PACKAGE_GOOGLE = "com.skt.tmap.ku";
    public static final String PACKAGE_ONESTORE = "com.skt.skaf.l001mtm091";
    public static final String VERSION = "stand-in 1.0";

    private volatile boolean running = true;
    private volatile IRemoteTmapInterlockCallback callback = null;
    private final List<Integer> statuses = new ArrayList<Integer>();
    private final List<TmapAuthorization> authorizations = new ArrayList<TmapAuthorization>();

    /**
     * Makes the app's bind to EDCService of either store package connect to this service. The
     * intent matches the one startTmapSevice builds (action and explicit component).
     */
    public void attach(Application application) {
        for (String packageName : new String[]{PACKAGE_GOOGLE, PACKAGE_ONESTORE}) {
            Intent intent = new Intent(ACTION);
            intent.setClassName(packageName, SERVICE_CLASS);
            Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(packageName, SERVICE_CLASS), this);
        }
    }

    // Whether TMAP reports itself running (getTmapStatus); true by default.
    public void setRunning(boolean running) {
        this.running = running;
    }

    public IRemoteTmapInterlockCallback getCallback() {
        return callback;
    }

    // Every value passed to setTmapStauts, in order.
    public List<Integer> getStatuses() {
        synchronized (statuses) {
            return new ArrayList<Integer>(statuses);
        }
    }

    // Every authorization passed to checkTmapAuthority, in order.
    public List<TmapAuthorization> getAuthorizations() {
        synchronized (authorizations) {
            return new ArrayList<TmapAuthorization>(authorizations);
        }
    }

    @Override
    public boolean getTmapStatus(int type) {
        return running;
    }

    @Override
    public void setTmapStauts(int status) {
        Log.d(TAG, "setTmapStauts : " + status);
        synchronized (statuses) {
            statuses.add(status);
        }
    }

    @Override
    public String getTmapInfo(int type) {
        return null;
    }

    @Override
    public boolean checkTmapAuthority(TmapAuthorization authorization) {
        Log.d(TAG, "checkTmapAuthority : " + authorization);
        synchronized (authorizations) {
            authorizations.add(authorization);
        }
        return false;
    }

    @Override
    public String getTmapVersion() {
        return VERSION;
    }

    @Override
    public void registerTmapCallback(IRemoteTmapInterlockCallback callback) {
        Log.d(TAG, "registerTmapCallback");
        this.callback = callback;
    }
}
