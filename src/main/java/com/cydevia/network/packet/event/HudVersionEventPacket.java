/*
 * Carries a version string as the only payload, written and read in DataOutputStream's modified
 * UTF-8 with a two-byte length prefix. The class passes 5 and 0 to EventPacket.
 */
package com.cydevia.network.packet.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class HudVersionEventPacket extends EventPacket{

    private String hudVersion;

    public HudVersionEventPacket(){
        super((byte) 5, (byte) 0);
    }

    public final String getHudVersion(){
        return hudVersion;
    }

    public final void setHudVersion(String version){
        this.hudVersion = version;
    }

    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {
        // A version must be set before this runs, since hudVersion starts null and writeUTF cannot
        // write null.
        dos.writeUTF(hudVersion);
    }

    @Override
    public boolean parsePayload(DataInputStream dis){

        if(dis != null){

            try {
                hudVersion = dis.readUTF();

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
                "hudVersion : " + hudVersion +
                "]";
    }
}
