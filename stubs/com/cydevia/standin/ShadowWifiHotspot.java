// Stand-in for the phone's Wi-Fi service as it reports the hotspot: WifiManager.isWifiApEnabled, which Robolectric leaves to the real (absent) service.
package com.cydevia.standin;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * isWifiApEnabled answers from the hotspot state that {@link ShadowTetheringManager} keeps; the rest
 * is Robolectric's ShadowWifiManager. Registered with the tethering shadow (robolectric.properties).
 */
@Implements(WifiManager.class)
public class ShadowWifiHotspot extends ShadowWifiManager {

    @Implementation
    protected boolean isWifiApEnabled() {
        return ShadowTetheringManager.isTethered();
    }
}
