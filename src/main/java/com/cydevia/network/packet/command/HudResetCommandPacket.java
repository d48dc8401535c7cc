/*
 * Asks the HUD to reset the target chosen by a 4-byte int under type 13, id 0; the field defaults
 * to 0, so a packet sent without setType resets target 0.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Payload is one 4-byte big-endian int: what the HUD resets, 0 being CydeviaCast.
 */
public class HudResetCommandPacket extends CommandPacket {

    private int type;

    public HudResetCommandPacket() {
        super((byte) 13, (byte) 0);
    }

    public final int getType() {
        return type;
    }

    public final void setType(int type) {
        this.type = type;
    }

    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {
        dos.writeInt(type);
    }

    @Override
    public boolean parsePayload(DataInputStream dis) {
        if (dis != null) {
            try {
                // Reads big-endian, matching appendPayload, so bytes 00 00 00 00 give type 0; a
                // short stream is caught and returns false.
                type = dis.readInt();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type : " + type + "]";
    }
}
