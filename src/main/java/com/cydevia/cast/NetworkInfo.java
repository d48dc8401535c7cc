package com.cydevia.cast;

/**
 * One network interface that has an IPv4 broadcast address, as reported by the native
 * HudMainActivity.getNetworkInfoList (libNetworkUtils). The native side creates it through the
 * no-arg constructor and sets the fields directly.
 */
public class NetworkInfo {
    /** Interface name, for example "wlan0" or "p2p-wlan0-0". */
    public String ifName;
    /** Dotted IPv4 broadcast address, for example "192.168.49.255". */
    public String broadCastAddress;

    public NetworkInfo() {
    }
}
