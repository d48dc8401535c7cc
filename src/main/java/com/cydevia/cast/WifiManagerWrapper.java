/*
 * Wraps the system Wi-Fi and connectivity services so callers can query Wi-Fi and hotspot status
 * and get callbacks when either changes. The constructor registers a receiver for network-state
 * and tether-state broadcasts and records the tethered interface present at that moment. The
 * receiver compares each tether broadcast with that recorded name, so the listener hears only
 * transitions. Hotspot queries call non-public platform methods by reflection and return a default
 * when the call fails. Call releaseResource once when finished, to drop the listener and
 * unregister the receiver.
 */
package com.cydevia.cast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

public class WifiManagerWrapper {
    final ConnectivityManager connectivityManager;
    final WifiManager wifiManager;
    final Context context;
    /**
     * getWifiApState returns the platform's integer as is; of these codes only
     * WIFI_AP_STATE_DISABLED is used here, as its fallback.
     */
    public static final int WIFI_AP_STATE_DISABLING = 10;
    public static final int WIFI_AP_STATE_DISABLED = 11;
    public static final int WIFI_AP_STATE_ENABLING = 12;
    public static final int WIFI_AP_STATE_ENABLED = 13;
    public static final int WIFI_AP_STATE_FAILED = 14;
    /**
     * The listener field is read on each broadcast, so one set after construction still receives
     * events; with no listener, tether broadcasts still update activeTetherInterfaceName.
     */
    final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            Log.i("WifiManagerWrapper", "Got broadcast : " + intent);
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intentAction)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (onWifiStateChanged != null) {
                    onWifiStateChanged.onWifiConnectionChanged(networkInfo.isConnected());
                }
            } else if (TETHER_STATE_CHANGED_ACTION.equals(intentAction)) {
                String interfaceName = getTetheringInterfaceName();
                // A null or empty name means nothing is tethered; "off" is reported only if a name
                // was recorded. For example, recorded "wlan0" and then two empty broadcasts give
                // one false callback.
                if (TextUtils.isEmpty(interfaceName)) {
                    if (!TextUtils.isEmpty(activeTetherInterfaceName)) {

                        activeTetherInterfaceName = null;
                        if (onWifiStateChanged != null) {
                            onWifiStateChanged.onHotspotStateChanged(false);
                        }
                    }
                } else if (!interfaceName.equals(activeTetherInterfaceName)) {
                    activeTetherInterfaceName = interfaceName;
                    if (onWifiStateChanged != null) {
                        onWifiStateChanged.onHotspotStateChanged(true);
                    }
                }
            }
        }
    };

    public interface OnWifiStateChanged {
        public void onHotspotStateChanged(boolean isEnabled);

        public void onWifiConnectionChanged(boolean connected);
    }

    public static final String TETHER_STATE_CHANGED_ACTION = "android.net.conn.TETHER_STATE_CHANGED";

    public WifiManagerWrapper(Context mContext) {
        context = mContext;
        connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(TETHER_STATE_CHANGED_ACTION);
        mContext.registerReceiver(broadcastReceiver, intentFilter);
        // Seeding the recorded name stops the first tether broadcast from reporting an already
        // running hotspot as newly enabled.
        activeTetherInterfaceName = getTetheringInterfaceName();
    }

    public void releaseResource() {
        onWifiStateChanged = null;
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so a second call fails.
        context.unregisterReceiver(broadcastReceiver);
    }

    OnWifiStateChanged onWifiStateChanged = null;

    public void setOnWifiStateChanged(OnWifiStateChanged onWifiStateChanged) {
        this.onWifiStateChanged = onWifiStateChanged;
    }

    /**
     * Return whether Wi-Fi is enabled or disabled.
     *
     * @return {@code true} if Wi-Fi is enabled
     */
    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public boolean isWifiConnected() {
        // A null result, when the device has no Wi-Fi network type, counts as not connected.
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null) {
            return wifiInfo.isConnected();
        }
        return false;
    }

    public boolean isWifiApEnabled() {
        boolean ret = false;
        try {
            // Any failure is caught and gives false, including a missing method, denied access, or
            // a null result failing to unbox.
            Method method = WifiManager.class.getMethod("isWifiApEnabled");
            ret = (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    public int getWifiApState() {
        int state = WifiManagerWrapper.WIFI_AP_STATE_DISABLED;
        try {
            Method method = WifiManager.class.getMethod("getWifiApState");
            // A failed or null-returning call leaves WIFI_AP_STATE_DISABLED as the result.
            state = (Integer) method.invoke(wifiManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return state;
    }

    @SuppressWarnings("unused")
    public WifiConfiguration getWifiApConfiguration() {
        WifiConfiguration config = null;
        try {
            Method method = WifiManager.class.getMethod("getWifiApConfiguration");
            // Returns null when the reflective call fails.
            config = (WifiConfiguration) method.invoke(wifiManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return config;
    }

    /**
     * Last tethered interface name seen; null means none, compared by the receiver to detect
     * hotspot transitions.
     */
    String activeTetherInterfaceName = null;

    public String getTetheringInterfaceName() {
        String ret = null;
        try {
            // Returns null both on reflection failure and when the array is null or empty, and
            // callers treat both as no hotspot.
            Method method = ConnectivityManager.class.getMethod("getTetheredIfaces");
            String[] tetherInterfaces = (String[]) method.invoke(connectivityManager);
            // Use the first tethered interface, if any.
            if (tetherInterfaces != null && tetherInterfaces.length > 0) {
                ret = tetherInterfaces[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

}
