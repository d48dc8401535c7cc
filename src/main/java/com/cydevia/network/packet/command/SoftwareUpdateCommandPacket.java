package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Payload is 12 bytes: the image size as an 8-byte big-endian long, then the image type as a 4-byte
 * int, 0 for the HUD firmware and 1 for the OBD package. The type starts at 0. The HUD answers with
 * SoftwareUpdateEventPacket when it is ready to receive the image.
 */
public class SoftwareUpdateCommandPacket extends CommandPacket {

    private long size;
    private int type;

    public SoftwareUpdateCommandPacket() {
        super((byte) 10, (byte) 1);
    }

    public final long getSize() {
        return size;
    }

    public final void setSize(long size) {
        this.size = size;
    }

    public final int getType() {
        return type;
    }

    public final void setType(int type) {
        this.type = type;
    }

    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {
        dos.writeLong(size);
        dos.writeInt(type);
    }

    @Override
    public boolean parsePayload(DataInputStream dis) {
        if (dis != null) {
            try {
                size = dis.readLong();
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
        return getClass().getSimpleName() + "[size : " + size + ", type : " + type + "]";
    }
}
