// Stand-in for the phone's Wi-Fi Direct service: peer discovery and connect cancelling, which Robolectric's WifiP2pManager shadow leaves to the real (absent) service.
package com.cydevia.standin;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * discoverPeers, stopPeerDiscovery and cancelConnect succeed (the listener is called from the main
 * looper) and do nothing more: the peers a run puts in reach come as the system sends them, in a
 * WIFI_P2P_PEERS_CHANGED broadcast. connect is kept (getLastConnect), so that a run can form the
 * group with the peer the app asked for; the rest (connect's listener, connection and group info,
 * removeGroup) is Robolectric's ShadowWifiP2pManager. A test class names it in its Config shadows;
 * Shadow.extract(wifiP2pManager) reaches it.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiP2pDiscovery extends ShadowWifiP2pManager {

    private WifiP2pConfig lastConnect = null;

    /** The config of the app's last connect, or null. */
    public WifiP2pConfig getLastConnect() {
        return lastConnect;
    }

    @Override
    @Implementation
    protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        lastConnect = config;
        super.connect(channel, config, listener);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    private static void succeed(final WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }
    }
}
