package com.cydevia.network.packet.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Payload is the status as a 4-byte big-endian int (1 joined, 4 timeout, 6 idle, any other value
 * disconnected or failed), then the IP address of the HUD as a 2-byte length followed by modified
 * UTF-8. A null address goes out as an empty string, and an empty one is read back as null.
 */
public class WifiSTAStatusEventPacket extends EventPacket {

    private int status;
    private String address;

    public WifiSTAStatusEventPacket() {
        super((byte) 7, (byte) 1);
    }

    public final int getStatus() {
        return status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final String getAddress() {
        return address;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {
        dos.writeInt(status);
        dos.writeUTF(address == null ? "" : address);
    }

    @Override
    public boolean parsePayload(DataInputStream dis) {
        if (dis != null) {
            try {
                status = dis.readInt();
                address = dis.readUTF();
                if (address.isEmpty()) {
                    address = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[status : " + status + ", address : " + address + "]";
    }
}
