package com.cydevia.hudcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.cydevia.network.HudNetworkManager;
import com.cydevia.utils.WiFiDirectManager;

/**
 * Application state shared by every screen and service: the settings file, the HUD network
 * manager, the chosen HUD, link flags, the TBT mediator and the app's GPS use.
 */
public class HudApplication extends Application {

    protected static final String TAG = "hud HudApplication";

    private static final String PREF_NAME = "cydevia_setting";
    private static final String KEY_DEVICE_ADDRESS_PREFERENCE = "cydevia_device_address_pref";
    private static final String KEY_DEVICE_NAME_PREFERENCE = "cydevia_device_name_pref";

    private static final long GPS_MIN_TIME = 1000;
    // Without a fix for this long after starting, the GPS signal counts as weak.
    private static final long GPS_SIGNAL_WEEK_TIMEOUT = 5 * 1000;

    /**
     * Reports that the HUD network manager came up (true) or went away (false).
     */
    public interface OnHudNetworkServiceChanged {
        void onHudNetworkServiceChanged(boolean isHudNetworkServiceEnabled);
    }

    public SharedPreferences settings = null;
    public SharedPreferences.Editor editor = null;

    /**
     * Null until restartHudNetworkService runs, and again after closeHudNetworkService. Kept equal
     * to the static HudNetworkManager.hudNetworkManager.
     */
    public HudNetworkManager hudNetworkManager = null;
    public WiFiDirectManager wifiDirectManager = null;
    public Messenger castMessenger = null;

    private OnHudNetworkServiceChanged mOnHudNetworkServiceChanged = null;
    private Handler mMainHandler = null;
    private Handler mTBTHandler = null;

    private String mDeviceAddress = null;
    private String mDeviceName = null;

    private boolean mIsHudConnect = false;
    private boolean mIsWifiSTAConnected = false;
    private String mWifiSTAAddress = null;
    private boolean mIsTBTConnected = false;
    private boolean mIsOBDIIConnected = false;
    private String mOBDIIVersion = null;
    private boolean mIsDownload = false;
    // Mode codes: 0x4 CydeviaCast, 0x6 camera, 0x7 HUD, 0x9 navigation.
    private int mHUDMode = 7;
    private String mHudVersion = null;
    private String mProductName = null;
    private String mNationalCode = null;

    private LocationManager mLocationManager = null;
    private boolean mIsGpsStarted = false;
    private long mGpsStartTime = 0;
    private long mLastGpsFixTime = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        settings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        editor = settings.edit();

        mDeviceAddress = settings.getString(KEY_DEVICE_ADDRESS_PREFERENCE, null);
        mDeviceName = settings.getString(KEY_DEVICE_NAME_PREFERENCE, null);

        mMainHandler = new Handler(Looper.getMainLooper());
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        wifiDirectManager = new WiFiDirectManager();
    }

    // /////////////////////////////////////////////////////
    //
    // HUD network
    //
    // /////////////////////////////////////////////////////
    public void setOnHudNetworkServiceChanged(OnHudNetworkServiceChanged listener) {
        mOnHudNetworkServiceChanged = listener;
    }

    /**
     * Creates the manager if none exists and reports it enabled. The report is posted to the main
     * looper, so it arrives after this call returns; it is dropped if the manager was closed in
     * between.
     */
    public void restartHudNetworkService() {
        if (hudNetworkManager == null) {
            if (HudNetworkManager.hudNetworkManager != null) {
                hudNetworkManager = HudNetworkManager.hudNetworkManager;
            } else {
                hudNetworkManager = new HudNetworkManager(this);
            }
        }
        HudNetworkManager.hudNetworkManager = hudNetworkManager;
        Log.d(TAG, "restartHudNetworkService");

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnHudNetworkServiceChanged listener = mOnHudNetworkServiceChanged;
                if (listener != null && hudNetworkManager != null) {
                    listener.onHudNetworkServiceChanged(true);
                }
            }
        });
    }

    /**
     * Closes the manager (GATT link, Bluetooth state receiver, listeners) and drops it: both this
     * field and the static one become null.
     */
    public void closeHudNetworkService() {
        HudNetworkManager manager = hudNetworkManager;
        if (manager == null) {
            manager = HudNetworkManager.hudNetworkManager;
        }
        if (manager != null) {
            manager.close();
        }
        hudNetworkManager = null;
        HudNetworkManager.hudNetworkManager = null;
        Log.d(TAG, "closeHudNetworkService");
    }

    /**
     * Remembers the chosen HUD; it is kept in the settings across launches. Nulls forget it.
     */
    public void setGattInfo(String address, String name) {
        mDeviceAddress = address;
        mDeviceName = name;
        editor.putString(KEY_DEVICE_ADDRESS_PREFERENCE, address);
        editor.putString(KEY_DEVICE_NAME_PREFERENCE, name);
        editor.commit();
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    // /////////////////////////////////////////////////////
    //
    // State flags and values
    //
    // /////////////////////////////////////////////////////
    public void setHudConnect(boolean isHudConnect) {
        mIsHudConnect = isHudConnect;
    }

    public boolean isHudConnect() {
        return mIsHudConnect;
    }

    public void setWifiSTAConnected(boolean isWifiSTAConnected) {
        mIsWifiSTAConnected = isWifiSTAConnected;
    }

    public boolean isWifiSTAConnected() {
        return mIsWifiSTAConnected;
    }

    public void setWifiSTAAddress(String address) {
        mWifiSTAAddress = address;
    }

    public String getWifiSTAAddress() {
        return mWifiSTAAddress;
    }

    public void setTBTConnected(boolean isTBTConnected) {
        mIsTBTConnected = isTBTConnected;
    }

    public boolean isTBTConnected() {
        return mIsTBTConnected;
    }

    public void setOBDIIConnected(boolean isOBDIIConnected) {
        mIsOBDIIConnected = isOBDIIConnected;
    }

    public boolean isOBDIIConnected() {
        return mIsOBDIIConnected;
    }

    /**
     * "FW&DB" as the HUD reports it.
     */
    public void setOBDIIVersion(String version) {
        mOBDIIVersion = version;
    }

    public String getOBDIIVersion() {
        return mOBDIIVersion;
    }

    /**
     * Firmware transfer in progress.
     */
    public void setDownload(boolean isDownload) {
        mIsDownload = isDownload;
    }

    public boolean getIsDownload() {
        return mIsDownload;
    }

    public void setHUDMode(int mode) {
        mHUDMode = mode;
    }

    public int getHUDMode() {
        return mHUDMode;
    }

    /**
     * "PRODUCT&SYSTEM&BLE" as the HUD reports it; null until it does.
     */
    public void setHudVersion(String version) {
        mHudVersion = version;
    }

    public String getHudVersion() {
        return mHudVersion;
    }

    public void setProductName(String productName) {
        mProductName = productName;
    }

    public String getProductName() {
        return mProductName;
    }

    public void setNationalCode(String nationalCode) {
        mNationalCode = nationalCode;
    }

    public String getNationalCode() {
        return mNationalCode;
    }

    public boolean isSupportingCydeviaCast() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Returns 1 when newVer is newer than curVer, otherwise -1 (equal gives -1). Parts are split
     * on "."; a missing part counts as 0, and a part counts as its leading digits (none gives 0).
     */
    public int compareVer(String curVer, String newVer) {
        String[] arrCurVer = (curVer == null ? "" : curVer).trim().split("[.]");
        String[] arrNewVer = (newVer == null ? "" : newVer).trim().split("[.]");

        int count = Math.max(arrCurVer.length, arrNewVer.length);
        for (int i = 0; i < count; i++) {
            long cur = parseVerPart(arrCurVer, i);
            long next = parseVerPart(arrNewVer, i);
            if (cur < next) {
                return 1;
            } else if (cur > next) {
                return -1;
            }
        }
        return -1;
    }

    private static long parseVerPart(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        String part = parts[index].trim();
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }

    // /////////////////////////////////////////////////////
    //
    // TBT mediator
    //
    // /////////////////////////////////////////////////////
    public void registerTBTCallback(Handler.Callback callback) {
        unregisterTBTCallback();
        mTBTHandler = new Handler(Looper.getMainLooper(), callback);
    }

    public void unregisterTBTCallback() {
        if (mTBTHandler != null) {
            mTBTHandler.removeCallbacksAndMessages(null);
            mTBTHandler = null;
        }
    }

    /**
     * Hands a copy of msg to the registered callback on the main thread; dropped when none is
     * registered.
     */
    public void sendMessageToTBTMediator(Message msg) {
        Handler handler = mTBTHandler;
        if (handler == null) {
            Log.d(TAG, "sendMessageToTBTMediator : no callback, what " + msg.what);
            return;
        }
        handler.sendMessage(Message.obtain(msg));
    }

    // /////////////////////////////////////////////////////
    //
    // GPS
    //
    // /////////////////////////////////////////////////////
    public boolean isGpsEnabled() {
        if (mLocationManager == null) {
            return false;
        }
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Starts or stops location updates from the GPS provider. Returns false when they cannot start
     * (provider off or no permission); stopping always returns true.
     */
    public boolean setGpsEnable(boolean enable) {
        if (mLocationManager == null) {
            return false;
        }
        if (enable) {
            if (!isGpsEnabled()) {
                return false;
            }
            if (mIsGpsStarted) {
                return true;
            }
            try {
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, GPS_MIN_TIME, 0,
                        mGpsListener, Looper.getMainLooper());
            } catch (SecurityException e) {
                Log.e(TAG, "setGpsEnable : " + e);
                return false;
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "setGpsEnable : " + e);
                return false;
            }
            mIsGpsStarted = true;
            mGpsStartTime = SystemClock.elapsedRealtime();
            mLastGpsFixTime = 0;
        } else {
            if (mIsGpsStarted) {
                try {
                    mLocationManager.removeUpdates(mGpsListener);
                } catch (SecurityException e) {
                    Log.e(TAG, "setGpsEnable : " + e);
                }
                mIsGpsStarted = false;
            }
        }
        return true;
    }

    /**
     * True while GPS is started and no fix has arrived within the last GPS_SIGNAL_WEEK_TIMEOUT ms
     * (counting from the start until the first fix). False while GPS is stopped.
     */
    public boolean getGpsSignalWeek() {
        if (!mIsGpsStarted) {
            return false;
        }
        long last = mLastGpsFixTime != 0 ? mLastGpsFixTime : mGpsStartTime;
        return SystemClock.elapsedRealtime() - last > GPS_SIGNAL_WEEK_TIMEOUT;
    }

    private final LocationListener mGpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mLastGpsFixTime = SystemClock.elapsedRealtime();
        }

        // Abstract before API 30, so they are kept for older platforms.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public void showGpsEnableDialog(Activity activity, int requestCode) {
        showGpsEnableDialog(activity, requestCode, null);
    }

    /**
     * Asks to turn location on. OK opens the location settings for a result with requestCode;
     * Cancel, Back or a touch outside call onCancelListener.
     */
    public void showGpsEnableDialog(Activity activity, int requestCode, DialogInterface.OnCancelListener onCancelListener) {
        showLocationSettingsDialog(activity, requestCode, onCancelListener,
                "Location (GPS) is off. Turn it on to use the HUD speed and time.");
    }

    /**
     * Asks to turn location off in the location settings; the same buttons as the enable dialog.
     */
    public void showGpsDisableDialog(Activity activity, int requestCode, DialogInterface.OnCancelListener onCancelListener) {
        showLocationSettingsDialog(activity, requestCode, onCancelListener,
                "Turn location (GPS) off in the location settings.");
    }

    private void showLocationSettingsDialog(final Activity activity, final int requestCode,
            DialogInterface.OnCancelListener onCancelListener, String message) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("GPS")
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }
}
