package com.cydevia.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.util.Log;

import java.net.InetAddress;

/**
 * The Wi-Fi Direct link to the HUD that the firmware and OBD package uploads use
 * (SoftwareUpgradeWiFiDirect, TCP 7980). One instance lives in HudApplication; the screen that
 * uploads sets itself as the listener.
 *
 * startWifiDirectManager first asks for the current connection: a group that already exists is
 * used as it is. Otherwise it discovers peers, and when WIFI_P2P_PEERS_CHANGED lists a peer whose
 * device name is the HUD's, it connects to it, asking to be the client so that the HUD is group
 * owner. On WIFI_P2P_CONNECTION_CHANGED it asks for the connection again: as client, the HUD's
 * address is the group owner address; as group owner, it is the address of the HUD among the
 * group's clients (known from Android 15 on). The listener gets 0 once the address is known,
 * 1 when discovery, connect or the address lookup fails (the caller restarts), and 2 when the
 * group goes away. All callbacks come on the main thread.
 */
public class WiFiDirectManager implements WifiP2pManager.ConnectionInfoListener, WifiP2pManager.GroupInfoListener {
    protected static final String TAG = "hud WiFiDirectManager";

    private static final int STATE_CONNECTED = 0;
    private static final int STATE_RETRY = 1;
    private static final int STATE_DISCONNECTED = 2;

    public interface OnWifiDirectStateChangeListener {
        void onWifiDirectStateChanged(int state);
    }

    private Context mContext = null;
    private WifiP2pManager mWifiP2pManager = null;
    private WifiP2pManager.Channel mChannel = null;
    private OnWifiDirectStateChangeListener mListener = null;

    private String mDeviceName = null;
    private String mHudIP = null;
    private boolean mReceiverRegistered = false;
    private boolean mStarted = false;
    private boolean mDiscovering = false;
    private boolean mConnecting = false;
    private boolean mGroupFormed = false;
    private boolean mConnected = false;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!mStarted) {
                return;
            }
            String action = intent.getAction();
            if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                WifiP2pDeviceList peers = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
                if (peers != null) {
                    onPeersAvailable(peers);
                }
            } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                mWifiP2pManager.requestConnectionInfo(mChannel, WiFiDirectManager.this);
            }
        }
    };

    public WiFiDirectManager() {
    }

    /**
     * Gets the Wi-Fi Direct service and opens its channel, once; later calls do nothing.
     */
    public void initialize(Context context) {
        if (mChannel != null) {
            return;
        }
        mContext = context.getApplicationContext();
        mWifiP2pManager = (WifiP2pManager) mContext.getSystemService(Context.WIFI_P2P_SERVICE);
        if (mWifiP2pManager == null) {
            Log.e(TAG, "Wi-Fi Direct is not supported");
            return;
        }
        mChannel = mWifiP2pManager.initialize(mContext, mContext.getMainLooper(), null);
    }

    public void ensureWifiEnable() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && !wifiManager.isWifiEnabled()) {
            Log.d(TAG, "enable wifi");
            wifiManager.setWifiEnabled(true);
        }
    }

    public void setOverlayOnWifiDirectStateChangeListener(OnWifiDirectStateChangeListener listener) {
        mListener = listener;
    }

    public boolean getWiFiDirectConnect() {
        return mConnected;
    }

    /**
     * The HUD's IPv4 address in the group, or null until it is known.
     */
    public String getWiFiDirectIP() {
        return mHudIP;
    }

    public void startWifiDirectManager(String deviceName) {
        if (mChannel == null) {
            Log.e(TAG, "not initialized");
            return;
        }
        Log.d(TAG, "start, HUD name : " + deviceName);
        mDeviceName = deviceName;
        if (!mReceiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
            filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
            mContext.registerReceiver(mReceiver, filter);
            mReceiverRegistered = true;
        }
        mStarted = true;
        mWifiP2pManager.requestConnectionInfo(mChannel, this);
    }

    /**
     * Stops discovery, cancels a connect or removes the group, and forgets the HUD's address.
     * Does nothing that needs a start when there was none.
     */
    public void stopWifiDirectManager() {
        mStarted = false;
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mReceiverRegistered = false;
        }
        if (mChannel != null) {
            if (mDiscovering) {
                mWifiP2pManager.stopPeerDiscovery(mChannel, null);
            }
            if (mGroupFormed) {
                mWifiP2pManager.removeGroup(mChannel, null);
            } else if (mConnecting) {
                mWifiP2pManager.cancelConnect(mChannel, null);
            }
        }
        mDiscovering = false;
        mConnecting = false;
        mGroupFormed = false;
        mConnected = false;
        mHudIP = null;
        Log.d(TAG, "stop");
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        if (!mStarted) {
            return;
        }
        if (info != null && info.groupFormed) {
            mGroupFormed = true;
            mConnecting = false;
            if (!info.isGroupOwner) {
                if (info.groupOwnerAddress != null) {
                    setConnected(info.groupOwnerAddress.getHostAddress());
                }
            } else if (!mConnected) {
                mWifiP2pManager.requestGroupInfo(mChannel, this);
            }
        } else if (mConnected) {
            Log.d(TAG, "group removed");
            mGroupFormed = false;
            mConnected = false;
            mHudIP = null;
            notifyState(STATE_DISCONNECTED);
        } else if (!mDiscovering && !mConnecting) {
            discoverPeers();
        }
    }

    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group) {
        if (!mStarted || mConnected) {
            return;
        }
        InetAddress address = null;
        if (group != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            for (WifiP2pDevice client : group.getClientList()) {
                if (client.getIpAddress() != null
                        && (group.getClientList().size() == 1 || mDeviceName != null && mDeviceName.equals(client.deviceName))) {
                    address = client.getIpAddress();
                }
            }
        }
        if (address != null) {
            setConnected(address.getHostAddress());
        } else {
            Log.e(TAG, "group owner, HUD address unknown");
            notifyState(STATE_RETRY);
        }
    }

    private void discoverPeers() {
        Log.d(TAG, "discover peers");
        mDiscovering = true;
        mWifiP2pManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
                Log.e(TAG, "discover peers failed : " + reason);
                mDiscovering = false;
                if (mStarted) {
                    notifyState(STATE_RETRY);
                }
            }
        });
    }

    private void onPeersAvailable(WifiP2pDeviceList peers) {
        if (mConnecting || mGroupFormed) {
            return;
        }
        for (WifiP2pDevice device : peers.getDeviceList()) {
            if (device.deviceName != null && device.deviceName.equals(mDeviceName)) {
                connect(device);
                return;
            }
        }
    }

    private void connect(WifiP2pDevice device) {
        Log.d(TAG, "connect " + device.deviceName + " " + device.deviceAddress);
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        // Prefer the HUD as group owner: then its address is the group owner address.
        config.groupOwnerIntent = 0;
        mConnecting = true;
        mWifiP2pManager.connect(mChannel, config, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                // The group comes with WIFI_P2P_CONNECTION_CHANGED.
            }

            @Override
            public void onFailure(int reason) {
                Log.e(TAG, "connect failed : " + reason);
                mConnecting = false;
                if (mStarted) {
                    notifyState(STATE_RETRY);
                }
            }
        });
    }

    private void setConnected(String ip) {
        if (mConnected) {
            return;
        }
        Log.d(TAG, "connected, HUD address : " + ip);
        mConnected = true;
        mHudIP = ip;
        notifyState(STATE_CONNECTED);
    }

    private void notifyState(int state) {
        if (mListener != null) {
            mListener.onWifiDirectStateChanged(state);
        }
    }
}
