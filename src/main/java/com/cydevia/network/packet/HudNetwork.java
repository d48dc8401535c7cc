package com.cydevia.network.packet;

/**
 * Holds the receive callback of the HUD link; listeners are registered on HudNetworkManager.
 */
public class HudNetwork {

    /**
     * Called on the main thread with a new packet for each frame received from the HUD whose class
     * the listener's filter holds.
     */
    public interface OnPacketReceiveListener {
        void onPacketReceived(HudPacket packet);
    }
}
