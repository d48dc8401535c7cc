/*
 * Carries an int mode value as a four-byte big-endian payload and passes 1 and 1 to EventPacket.
 * The mode starts at -1.
 */
package com.cydevia.network.packet.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class UartConnectionEventPacket extends EventPacket {

    private int cydeviaMode;

    public UartConnectionEventPacket(){
        super((byte) 1, (byte) 1);
        cydeviaMode = -1;
    }

    public int getCydeviaMode() {
        return cydeviaMode;
    }

    public void setCydeviaMode(int cydeviaMode) {
        this.cydeviaMode = cydeviaMode;
    }

    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {
        dos.writeInt(cydeviaMode);
    }

    @Override
    public boolean parsePayload(DataInputStream dis){
        if(dis != null){
            try {
                cydeviaMode = dis.readInt();
            } catch (Exception e) {
                // A failed read resets the mode to the constructor's -1. The method returns true
                // either way, so the failure shows up to callers through that value rather than
                // the result.
                cydeviaMode = -1;
                e.printStackTrace();
            }
        }

        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" +
                "cydeviaMode : " + cydeviaMode +
                "]";
    }

}
