/*
 * Carries one flag telling whether the Cydevia app is connected, sent as a single boolean byte.
 * The class passes 3 and 2 to EventPacket, and the flag starts false.
 */
package com.cydevia.network.packet.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class CydeviaAppConnectionEventPacket extends EventPacket {

    private boolean isCydeviaAppConnected;

    public CydeviaAppConnectionEventPacket(){
        super((byte) 3, (byte) 2);
        isCydeviaAppConnected = false;
    }

    public final boolean isCydeviaAppConnected() {
        return isCydeviaAppConnected;
    }

    public final void setCydeviaAppConnected(boolean cydeviaAppConnected) {
        isCydeviaAppConnected = cydeviaAppConnected;
    }

    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {
        dos.writeBoolean(isCydeviaAppConnected);
    }

    @Override
    public boolean parsePayload(DataInputStream dis){

        // A null stream leaves the flag untouched and still returns true; a failed read returns
        // false with the flag unchanged.
        if(dis != null){

            try {
                isCydeviaAppConnected = dis.readBoolean();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" +
                "isCydeviaAppConnected : " + isCydeviaAppConnected +
                "]";
    }
}
