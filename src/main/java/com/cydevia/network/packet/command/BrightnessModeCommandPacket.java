/*
 * Carries the automatic/manual brightness switch as one byte under type 2, id 1; appendPayload and
 * parsePayload use the same layout, so a written packet reads back unchanged.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Payload is one boolean byte: 1 for automatic brightness, 0 for manual.
 */
public class BrightnessModeCommandPacket extends CommandPacket {

    private boolean isAutoMode;

    public BrightnessModeCommandPacket() {
        super((byte) 2, (byte) 1);
    }

    public final boolean isAutoMode() {
        return isAutoMode;
    }

    public final void setAutoMode(boolean isAutoMode) {
        this.isAutoMode = isAutoMode;
    }

    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {
        dos.writeBoolean(isAutoMode);
    }

    @Override
    public boolean parsePayload(DataInputStream dis) {
        if (dis != null) {
            try {
                // Any nonzero byte reads as true. If the byte is missing, the read throws,
                // isAutoMode keeps its old value, and false is returned.
                isAutoMode = dis.readBoolean();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        // A null stream also counts as success, with the field left untouched.
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[isAutoMode : " + isAutoMode + "]";
    }
}
