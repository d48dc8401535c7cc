/*
 * Carries an epoch-millisecond time and a time-zone ID as a command payload. appendPayload writes
 * the long first and then the ID as modified UTF-8 with a two-byte length prefix. parsePayload
 * must read them in that same order. For example, the ID "UTC" gives 8 + 2 + 3 = 13 payload bytes.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.TimeZone;

public class SystemTimeCommandPacket extends CommandPacket {

    private long   timeInMillis = 0;
    /**
     * The field starts as the JVM default zone ID, so a packet sent without setTimeZoneId carries
     * the sender's local zone. Setting it to null makes writeUTF throw NullPointerException.
     */
    private String timeZoneId   = TimeZone.getDefault().getID();

    public SystemTimeCommandPacket() {
        super((byte) 1, (byte) 0);
    }

    public final long getTimeInMillis() {

        return timeInMillis;
    }

    public final void setTimeInMillis(long timeInMillis) {

        this.timeInMillis = timeInMillis;
    }

    public final String getTimeZoneId() {

        return timeZoneId;
    }

    public final void setTimeZoneId(String timeZoneId) {

        this.timeZoneId = timeZoneId;
    }

    @Override
    protected void appendPayload(final DataOutputStream dos) throws Exception {

        dos.writeLong(timeInMillis);
        dos.writeUTF(timeZoneId);
    }

    @Override
    public boolean parsePayload(DataInputStream dataInputStream) {

        try {
            if (dataInputStream != null) {

                timeInMillis = dataInputStream.readLong();
                timeZoneId = dataInputStream.readUTF();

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
        sb.append("timeZoneId : ");
        sb.append(timeZoneId);
        sb.append(", timeInMillis : ");
        sb.append(timeInMillis);
        sb.append("]");

        return sb.toString();
    }

}
