/*
 * Turns the HUD backlight on or off with a one-byte payload under type 2, id 0, the type shared
 * with the other brightness commands here.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Payload is one boolean byte, true to turn the HUD backlight on. It starts true, like the
 * preference default.
 */
public class DisplayBrightnessCommandPacket extends CommandPacket {

    /**
     * Because of this default, a packet sent without calling setBacklightEnabled switches the
     * backlight on rather than off.
     */
    private boolean isBacklightEnabled = true;

    public DisplayBrightnessCommandPacket() {
        super((byte) 2, (byte) 0);
    }

    public final boolean isBacklightEnabled() {
        return isBacklightEnabled;
    }

    public final void setBacklightEnabled(boolean isBacklightEnabled) {
        this.isBacklightEnabled = isBacklightEnabled;
    }

    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {
        dos.writeBoolean(isBacklightEnabled);
    }

    @Override
    public boolean parsePayload(DataInputStream dis) {
        if (dis != null) {
            try {
                isBacklightEnabled = dis.readBoolean();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        // Also reached when dis is null; the current value, true by default, is then left in
        // place.
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[isBacklightEnabled : " + isBacklightEnabled + "]";
    }
}
