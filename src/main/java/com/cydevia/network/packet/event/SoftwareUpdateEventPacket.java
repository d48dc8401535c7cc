/*
 * Signals a software update with an empty payload: nothing is written, and parsing reads no bytes
 * and always returns true. The class passes 4 and 1 to EventPacket.
 */
package com.cydevia.network.packet.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SoftwareUpdateEventPacket extends EventPacket{

    public SoftwareUpdateEventPacket(){
        super((byte) 4, (byte) 1);
    }

    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {

    }

    @Override
    public boolean parsePayload(DataInputStream dis){
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[]";
    }
}
