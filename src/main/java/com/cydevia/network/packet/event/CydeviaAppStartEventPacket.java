/*
 * Carries a single app-start flag as one boolean byte and passes 3 and 1 to EventPacket. The flag
 * defaults to false because the constructor leaves it unset.
 */
package com.cydevia.network.packet.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class CydeviaAppStartEventPacket extends EventPacket {

    private boolean isCydeviaAppStart;

    public CydeviaAppStartEventPacket(){
        super((byte) 3, (byte) 1);
    }

    public final boolean isCydeviaAppStart() {
        return isCydeviaAppStart;
    }

    public final void setCydeviaAppStart(boolean cydeviaAppStart) {
        isCydeviaAppStart = cydeviaAppStart;
    }

    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {
        dos.writeBoolean(isCydeviaAppStart);
    }

    @Override
    public boolean parsePayload(DataInputStream dis){
        if(dis != null){

            try {
                isCydeviaAppStart = dis.readBoolean();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }


    @Override
    public String toString() {
        // The flag is left out of the text, so two packets with different flags print the same.
        return getClass().getSimpleName() + "[]";
    }
}
