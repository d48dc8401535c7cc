package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Payload is one 4-byte big-endian int: how many seconds a notification stays on the HUD. It starts
 * at 5, the preference default.
 */
public class NotiTimeoutCommandPacket extends CommandPacket {

    private int timeout = 5;

    public NotiTimeoutCommandPacket() {
        super((byte) 9, (byte) 2);
    }

    public final int getTimeout() {
        return timeout;
    }

    public final void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {
        dos.writeInt(timeout);
    }

    @Override
    public boolean parsePayload(DataInputStream dis) {
        if (dis != null) {
            try {
                timeout = dis.readInt();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[timeout : " + timeout + "]";
    }
}
