/*
 * A command that carries no payload: appendPayload writes nothing, and parsePayload reads nothing
 * and returns true for any stream, including null.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class KeepAliveCommandPacket extends CommandPacket {

	public KeepAliveCommandPacket() {
		super((byte) 15, (byte) 0);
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
