/*
 * Starts or stops Bluetooth discovery on the HUD through a five-byte frame: type 20, id 3, length
 * 1, then the flag byte, which setEnable must set before toFrame is called.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Payload is one boolean byte: true starts the Bluetooth discovery of the HUD, false stops it.
 */
public class BluetoothScanCommandPacket extends CommandPacket {

    private boolean isEnable;

    public BluetoothScanCommandPacket() {
        super((byte) 20, (byte) 3);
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
        // A header-only frame gives a null stream, so the flag keeps its default false and the
        // parse still succeeds.
        if (dis != null) {
            try {
                // Any nonzero byte reads as true.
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
        return getClass().getSimpleName() + "[isEnable : " + isEnable + "]";
    }
}
