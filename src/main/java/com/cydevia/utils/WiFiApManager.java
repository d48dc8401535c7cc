/*
 * Switches the device's Wi-Fi hotspot on and off and reports Wi-Fi connection and tethering
 * changes, calling hidden WifiManager and ConnectivityManager methods through reflection. Below
 * Android O, setWifiApConfiguration settles mSsid and mPassword, and setWifiApEnabled passes them
 * when toggling the AP. From O on, it uses startTethering or stopTethering instead. Each enable
 * schedules a main-looper check that retries every 3 s while the AP is off. The constructor
 * registers a receiver feeding OnWifiStateChanged, which releaseResource must unregister.
 */
package com.cydevia.utils;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Enumeration;

public class WiFiApManager {

    protected final static String TAG = "hud WiFiApManager";
    private WifiManager.LocalOnlyHotspotReservation mLocalOnlyHotspotReservation;
    private Context mContext;
    private Handler mHandler;
    private String mSsid = null, mPassword = null;
    /**
     * Index into WifiConfiguration.KeyMgmt.strings, used by setConfiguration as the single
     * key-management bit; it is 0 until setWifiApConfiguration finds a WPA2 entry.
     */
    private int mAllowKeyIdx;
    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;

    /**
     * Set true only by the tethering callback's onTetheringStarted. It is cleared by
     * onTetheringFailed, by a successful stopTethering call and by the tether broadcast's off
     * transition.
     */
    private boolean mIsWifiApEnabled = false;
    public static final String TETHER_STATE_CHANGED_ACTION = "android.net.conn.TETHER_STATE_CHANGED";
    OnWifiStateChanged onWifiStateChanged = null;

    private static final int WHAT_WIFIAP_REQUEST_DIALOG = 0;
    private static final int WHAT_WIFIAP_ENABLED = 1;

    public static final int WIFI_AP_STATE_DISABLING = 0 + 10;
    public static final int WIFI_AP_STATE_DISABLED = 1 + 10;
    public static final int WIFI_AP_STATE_ENABLING = 2 + 10;
    public static final int WIFI_AP_STATE_ENABLED = 3 + 10;
    public static final int WIFI_AP_STATE_FAILED = 4 + 10;

    public interface OnWifiStateChanged {
        void onWifiConnectionChanged(boolean connected);

        void onHotspotStateChanged(boolean enabled);
    }

    String activeTetherInterfaceName = null;

    /**
     * Tracks tethering by interface name, so a callback fires only on a change. Example: with no
     * active name, a broadcast listing ap0 stores ap0 and reports true. A repeat broadcast with
     * ap0 reports nothing. A later broadcast with no tethered interface clears the name, sets
     * mIsWifiApEnabled false and reports false.
     */
    final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("WifiManagerWrapper", "Got broadcast : " + intent);

            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                if (onWifiStateChanged != null)
                    onWifiStateChanged.onWifiConnectionChanged(networkInfo.isConnected());

            } else if (TETHER_STATE_CHANGED_ACTION.equals(action)) {
                String interfaceName = getTetheringInterfaceName();
                if (TextUtils.isEmpty(interfaceName)) {

                    if (!TextUtils.isEmpty(activeTetherInterfaceName)) {
                        activeTetherInterfaceName = null;
                        mIsWifiApEnabled = false;

                        if (onWifiStateChanged != null)
                            onWifiStateChanged.onHotspotStateChanged(false);
                    }
                } else if (!interfaceName.equals(activeTetherInterfaceName)) {
                    activeTetherInterfaceName = interfaceName;
                    if (onWifiStateChanged != null)
                        onWifiStateChanged.onHotspotStateChanged(true);
                }
            }
        }
    };

    private Handler checkApEnableHandler;
    public WiFiApManager(Context context) {
        this(context, null);
    }

    /**
     * checkApEnableHandler is bound to the main looper, so retries run on the main thread
     * whichever thread enables. Seeding activeTetherInterfaceName with the current interface means
     * a hotspot already up here is not reported again by the first tether broadcast.
     */
    public WiFiApManager(Context context, Handler handler) {
        mContext = context;
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        checkApEnableHandler = new Handler(Looper.getMainLooper());
        mHandler = handler;

        Log.i(TAG, "mWifiManager Ap : " + mWifiManager.isWifiEnabled());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(TETHER_STATE_CHANGED_ACTION);
        context.registerReceiver(broadcastReceiver, intentFilter);
        activeTetherInterfaceName = getTetheringInterfaceName();
    }

    /**
     * Reads the AP configuration, replaces SSID and key with mSsid and mPassword, and reduces
     * allowedKeyManagement to the one bit mAllowKeyIdx before writing it back. Those fields must
     * be set first, as setWifiApConfiguration does. Any failure is only logged.
     */
    public void setConfiguration() {
        try {
            WifiConfiguration netConfig = (WifiConfiguration) WifiManager.class.getMethod("getWifiApConfiguration").invoke(mWifiManager);
            netConfig.SSID = getSsid();
            netConfig.preSharedKey = getPassword();
            netConfig.allowedKeyManagement.clear();
            netConfig.allowedKeyManagement.set(getAllowKeyIdx());
            WifiManager.class.getMethod("setWifiApConfiguration", WifiConfiguration.class).invoke(mWifiManager, netConfig);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    private Object mSystemCallback = null;
    /**
     * Builds the platform callback once and caches it in mSystemCallback. Later calls return at
     * once, so the ms given on the first call is the one handed to CallbackMaker for this object's
     * lifetime. A failed construction leaves mSystemCallback null and is only printed.
     */
    private void callBackMaker(final MyOnStartTetheringCallback ms) {
        if(mSystemCallback != null) return;
        CallbackMaker maker = new CallbackMaker(mContext, ms);
        Class clazz = maker.getCallBackClass();
        try {
            Constructor<?> ctr = clazz.getDeclaredConstructor(int.class);
            mSystemCallback = ctr.newInstance(0);
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @TargetApi(26)
    private void OreoTurnOnHotspot(boolean isWifiApEnabled) {
        // tethering type passed to startTethering / stopTethering
        int type = 0;
        Class callBackClass = null;
        if(isWifiApEnabled) {
            MyOnStartTetheringCallback ms = new MyOnStartTetheringCallback() {
                @Override
                public void onTetheringStarted() {
                    mIsWifiApEnabled = true;
                }
                @Override
                public void onTetheringFailed() {
                    mIsWifiApEnabled = false;
                }
            };
            callBackMaker(ms);
            try {
                try {
                    callBackClass = Class.forName("android.net.ConnectivityManager$OnStartTetheringCallback");
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                Method startTetheringMethod = ConnectivityManager.class.getDeclaredMethod("startTethering", int.class, boolean.class, callBackClass);
                if (startTetheringMethod == null) {
                    Log.e(TAG, "startTetheringMethod is null");
                } else {
                    startTetheringMethod.invoke(mConnectivityManager, type, false, mSystemCallback);
                }
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        } else {
            try {
                Method stopTethering = ConnectivityManager.class.getDeclaredMethod("stopTethering",  int.class);
                stopTethering.invoke(mConnectivityManager, type);
                mIsWifiApEnabled = false;
            } catch(Exception e) {
                Log.e(TAG, "", e);
            }
        }

    }

    /**
     * Does nothing from Android O on. Below O it takes the first key-management name containing
     * WPA2 as mAllowKeyIdx, leaving the index unchanged if none matches. It then settles SSID and
     * key and calls setConfiguration. It returns true in every case, even after a caught
     * exception.
     */
    public boolean setWifiApConfiguration(String serialNum) {
        boolean result = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                WifiConfiguration netConfig = (WifiConfiguration) WifiManager.class.getMethod("getWifiApConfiguration").invoke(mWifiManager);

                for (int i = 0; i < WifiConfiguration.KeyMgmt.strings.length; i++) {
                    if (WifiConfiguration.KeyMgmt.strings[i].contains("WPA2")) {
                        setAllowKeyIdx(i);
                        break;
                    }
                }

                // A missing SSID takes serialNum, or the built-in name when serialNum is null. A
                // missing or empty key takes a random key made on this device. Values already
                // present are kept, and in both branches they are copied into the fields used by
                // setConfiguration.
                if (TextUtils.isEmpty(netConfig.SSID) || netConfig.preSharedKey == null || netConfig.preSharedKey.isEmpty()) {
                    if (netConfig.SSID == null || netConfig.SSID.isEmpty()) {
                        if (serialNum != null) {
                            netConfig.SSID = serialNum;
                        } else {
                            netConfig.SSID = "kivicHUD2016";
                        }
                    }
                    if (netConfig.preSharedKey == null || netConfig.preSharedKey.isEmpty()) {
                        // %016x prints 16 lowercase hex digits, zero-padded, with negatives as
                        // two's-complement bits: 255 gives 00000000000000ff, and -1 gives
                        // ffffffffffffffff.
                        netConfig.preSharedKey = String.format("%016x", new SecureRandom().nextLong());
                    }
                    setSsid(netConfig.SSID);
                    setPassword(netConfig.preSharedKey);
                } else {
                    Log.e(TAG, "SSID : " + netConfig.SSID);
                    setSsid(netConfig.SSID);
                    setPassword(netConfig.preSharedKey);
                }
                setConfiguration();
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
        }
        return result;
    }

    /**
     * @return {@code true} if the device is currently in access point mode, else {@code false}
     */
    public boolean isWifiApEnabled() {
        // Any reflection failure is printed and reported as false; parseBoolean gives true only
        // for the text true, in any case.
        try {
            Method method = WifiManager.class.getMethod("isWifiApEnabled");
            return Boolean.parseBoolean(method.invoke(mWifiManager).toString());
        } catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs on the main looper 3 s after an enable request. If the AP is still off, it turns client
     * Wi-Fi off and enables again, which posts the next check. So retries repeat every 3 s until
     * the AP reports enabled or setWifiApEnabled(false) or releaseResource cancels them.
     */
    private Runnable wifiApEnableStatus = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "isWifiApEnabled() : " + isWifiApEnabled());
            if(!isWifiApEnabled()) {
                mWifiManager.setWifiEnabled(false);
                setWifiApEnabled(true);
            }
        }
    };

    /**
     * Both branches first remove a pending check, so at most one is queued; enabling then
     * schedules another 3 s out. On O and later, an enable while mIsWifiApEnabled is true returns
     * true without calling startTethering, but the check is still posted. Returns false only when
     * the pre-O reflection call fails.
     */
    public boolean setWifiApEnabled(boolean enabled) {
        if(!enabled) {
            checkApEnableHandler.removeCallbacks(wifiApEnableStatus);
        } else {
            checkApEnableHandler.removeCallbacks(wifiApEnableStatus);
            checkApEnableHandler.postDelayed(wifiApEnableStatus, 3000);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (enabled) {
                if (!mIsWifiApEnabled) {
                    OreoTurnOnHotspot(true);
                } else {
                    return true;
                }
            } else {
                OreoTurnOnHotspot(false);
            }
        } else {
            try {
                Log.d(TAG, "wifi Ap state : " + getWifiApState());

                // mSsid and mPassword are null until setSsid, setPassword or
                // setWifiApConfiguration set them, and are passed as they are.
                WifiConfiguration netConfig = (WifiConfiguration) WifiManager.class.getMethod("getWifiApConfiguration").invoke(mWifiManager);

                netConfig.SSID = getSsid();
                netConfig.preSharedKey = getPassword();
                WifiManager.class.getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class).invoke(mWifiManager, netConfig, enabled);

            } catch (Exception e) {
                Log.e(TAG, "", e);
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the platform's value unchanged; only a failure gives WIFI_AP_STATE_FAILED, which is
     * 14.
     */
    public int getWifiApState() {
        try {
            Method method = WifiManager.class.getMethod("getWifiApState");

            return (Integer) method.invoke(mWifiManager);

        } catch (Exception e) {
            Log.e(TAG, "", e);
            return WIFI_AP_STATE_FAILED;
        }
    }

    /**
     * Call once: unregistering a receiver that is no longer registered throws
     * IllegalArgumentException. Removing the retry also stops a pending check from turning the AP
     * back on.
     */
    public void releaseResource() {
        onWifiStateChanged = null;
        checkApEnableHandler.removeCallbacks(wifiApEnableStatus);
        mContext.unregisterReceiver(broadcastReceiver);
    }

    public void setOnWifiStateChanged(OnWifiStateChanged onWifiStateChanged) {
        this.onWifiStateChanged = onWifiStateChanged;
    }

    /**
     * Gives the first entry of getTetheredIfaces, or null when nothing is tethered or the call
     * fails; the receiver treats null and empty alike through TextUtils.isEmpty.
     */
    public String getTetheringInterfaceName() {
        String interfaceName = null;
        try {
            String[] interfaces = (String[]) ConnectivityManager.class.getMethod("getTetheredIfaces").invoke(mConnectivityManager);

            if (interfaces != null && interfaces.length > 0) {
                interfaceName = interfaces[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return interfaceName;
    }

    public boolean isWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    /**
     * A missing TYPE_WIFI NetworkInfo counts as not connected.
     */
    public boolean isWifiConnected() {
        boolean isConnected = false;

        NetworkInfo wifiInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null) {
            isConnected = wifiInfo.isConnected();
        }
        return isConnected;
    }

    /**
     * get the phone's ip address
     * @return InetAddress
     */
    public InetAddress getIpAddress() {
        // Keeps the last non-loopback address on an interface whose display name contains wlan0,
        // eth0 or ap0. A later match in enumeration order replaces an earlier one, and the result
        // may be IPv6. The result is null when nothing matches or the interfaces cannot be listed.
        InetAddress returnAddr = null;
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        if (intf.getDisplayName().contains("wlan0")) {
                            returnAddr = inetAddress;
                        } else if (intf.getDisplayName().contains("eth0")) {
                            returnAddr = inetAddress;
                        } else if (intf.getDisplayName().contains("ap0")) {
                            returnAddr = inetAddress;
                        }
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e(TAG, ex.toString());
        }
        return returnAddr;
    }

    public String getSsid() {
        return mSsid;
    }

    public void setSsid(String ssid) {
        mSsid = ssid;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String mPassword) {
        this.mPassword = mPassword;
    }

    public int getAllowKeyIdx() {
        return mAllowKeyIdx;
    }

    public void setAllowKeyIdx(int mAllowKeyIdx) {
        this.mAllowKeyIdx = mAllowKeyIdx;
    }

}
