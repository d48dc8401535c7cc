/*
 * Carries the daytime brightness level as a 4-byte int under type 2, id 2; appendPayload and
 * parsePayload share the big-endian layout, so any int, negatives included, round-trips exactly.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Payload is one 4-byte big-endian int, the daytime brightness. setBrightness does no range check.
 */
public class DayTimeBrightnessCommandPacket extends CommandPacket {

    private int brightness;

    public DayTimeBrightnessCommandPacket() {
        super((byte) 2, (byte) 2);
    }

    public final int getBrightness() {
        return brightness;
    }

    public final void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {
        // For example, 80 goes out as 00 00 00 50.
        dos.writeInt(brightness);
    }

    @Override
    public boolean parsePayload(DataInputStream dis) {
        if (dis != null) {
            try {
                // If fewer than four bytes are left, this throws EOFException, which is caught
                // below; brightness then keeps its previous value.
                brightness = dis.readInt();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[brightness : " + brightness + "]";
    }
}
