/*
 * A command with no payload: appendPayload writes nothing, and parsePayload reads nothing and
 * returns true for any stream, including null. It passes 19 and 4 to the superclass.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class OBDIICheckConnectCommandPacket extends CommandPacket {

	public OBDIICheckConnectCommandPacket() {
		super((byte) 19, (byte) 4);
	}

	@Override
	protected void appendPayload(DataOutputStream os) throws Exception {
		// ** DO NOTHING **
	}

	@Override
	public boolean parsePayload(DataInputStream is) {
		// ** DO NOTHING **
		return true;
	}
	
    public String toString() 
    {
        return this.getClass().getSimpleName()
                + "[]";
    }

}
