/*
 * Carries one boolean flag as a command payload. appendPayload writes it as a single byte with
 * writeBoolean, and parsePayload reads it back with readBoolean. toString prints the flag for
 * logging.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SpeedDemoCommandPacket extends CommandPacket {

    private boolean isSpeedEmulating = false;

    public SpeedDemoCommandPacket() {
        super((byte) 8, (byte) 2);
    }

    public final boolean isSpeedEmulating() {

        return isSpeedEmulating;
    }

    public final void setSpeedEmulating(boolean isSpeedEmulating) {

        this.isSpeedEmulating = isSpeedEmulating;
    }

    @Override
    protected void appendPayload(final DataOutputStream dos) throws Exception {

        dos.writeBoolean(isSpeedEmulating);
    }

    @Override
    public boolean parsePayload(DataInputStream dataInputStream) {

        // A null stream leaves the flag unchanged and still returns true. A stream with no bytes
        // left throws EOFException, which is printed, and the method then returns false.
        try {
            if (dataInputStream != null) {
                isSpeedEmulating = dataInputStream.readBoolean();
            }
        } catch (Exception e) {

            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();

        sb.append(getClass().getSimpleName());
        sb.append("[");
        sb.append("isSpeedEmulating : ");
        sb.append(isSpeedEmulating);
        sb.append("]");

        return sb.toString();
    }

}
