/*
 * Asks the HUD for its Bluetooth device list with a header-only frame of four bytes: type 20, id
 * 4, and a payload length of zero.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Has no payload. The HUD answers with BluetoothDeviceListEventPacket.
 */
public class BluetoothDeviceListCommandPacket extends CommandPacket {

    public BluetoothDeviceListCommandPacket() {
        super((byte) 20, (byte) 4);
    }

    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {
        // ** DO NOTHING **
    }

    /**
     * Ignores the stream, so its payload never makes decoding of this frame fail.
     */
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
