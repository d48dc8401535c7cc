package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Has no payload. Asks the HUD to turn its Bluetooth on; it answers with
 * BluetoothStatusEventPacket.
 */
public class BluetoothEnableCommandPacket extends CommandPacket {

    public BluetoothEnableCommandPacket() {
        super((byte) 20, (byte) 1);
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
