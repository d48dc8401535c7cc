/*
 * Switches HUD notifications on or off as one byte under type 9, id 6, the type shared with the
 * theme and timeout settings.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Payload is one boolean byte: whether the HUD shows notifications at all. It starts true.
 */
public class DisplayNotificationCommandPacket extends CommandPacket {

    private boolean isEnable = true;

    public DisplayNotificationCommandPacket() {
        super((byte) 9, (byte) 6);
    }

    public final boolean isEnable() {
        return isEnable;
    }

    public final void setEnable(boolean isEnable) {
        this.isEnable = isEnable;
    }

    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {
        dos.writeBoolean(isEnable);
    }

    @Override
    public boolean parsePayload(DataInputStream dis) {
        if (dis != null) {
            try {
                // Only a zero byte reads as false. On a short stream, the exception is caught and
                // isEnable keeps its value.
                isEnable = dis.readBoolean();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        // For example, prints DisplayNotificationCommandPacket[isEnable : true].
        return getClass().getSimpleName() + "[isEnable : " + isEnable + "]";
    }
}
