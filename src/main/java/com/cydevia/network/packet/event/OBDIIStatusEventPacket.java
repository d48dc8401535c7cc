package com.cydevia.network.packet.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Payload is 8 bytes: the status, then the error, each a 4-byte big-endian int. Status 1 is
 * disconnected, 2 connected, 3 firmware update failed, 4 DB update failed, 5 update finished; error
 * 25 means the file was not found.
 */
public class OBDIIStatusEventPacket extends EventPacket {

    private int status;
    private int error;

    public OBDIIStatusEventPacket() {
        super((byte) 6, (byte) 1);
    }

    public final int getStatus() {
        return status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final int getError() {
        return error;
    }

    public final void setError(int error) {
        this.error = error;
    }

    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {
        dos.writeInt(status);
        dos.writeInt(error);
    }

    @Override
    public boolean parsePayload(DataInputStream dis) {
        if (dis != null) {
            try {
                status = dis.readInt();
                error = dis.readInt();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[status : " + status + ", error : " + error + "]";
    }
}
