package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Payload is the sound device address, a 2-byte length followed by modified UTF-8 (null goes out as
 * an empty string), then one boolean byte, true to connect and false to disconnect. The HUD answers
 * with BluetoothConnectionEventPacket.
 */
public class BluetoothConnectionCommandPacket extends CommandPacket {

    private String address;
    private boolean isConnectionRequired;

    public BluetoothConnectionCommandPacket() {
        super((byte) 20, (byte) 2);
    }

    public final String getAddress() {
        return address;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    public final boolean isConnectionRequired() {
        return isConnectionRequired;
    }

    public final void setConnectionRequired(boolean isConnectionRequired) {
        this.isConnectionRequired = isConnectionRequired;
    }

    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {
        dos.writeUTF(address == null ? "" : address);
        dos.writeBoolean(isConnectionRequired);
    }

    @Override
    public boolean parsePayload(DataInputStream dis) {
        if (dis != null) {
            try {
                address = dis.readUTF();
                isConnectionRequired = dis.readBoolean();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[address : " + address
                + ", isConnectionRequired : " + isConnectionRequired + "]";
    }
}
