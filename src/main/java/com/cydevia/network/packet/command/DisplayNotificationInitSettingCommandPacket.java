package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Has no payload. Sent before the per-app DisplayNotificationSettingCommandPackets, so the HUD
 * drops the notification settings it holds.
 */
public class DisplayNotificationInitSettingCommandPacket extends CommandPacket {

    public DisplayNotificationInitSettingCommandPacket() {
        super((byte) 9, (byte) 7);
    }

    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {
        // ** DO NOTHING **
    }

    @Override
    public boolean parsePayload(DataInputStream dis) {
        // ** DO NOTHING **
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[]";
    }
}
