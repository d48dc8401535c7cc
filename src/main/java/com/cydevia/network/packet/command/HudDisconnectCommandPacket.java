/*
 * Represents a disconnect command that passes (12, 0) to CommandPacket and has no payload.
 * appendPayload writes nothing and parsePayload reads nothing, so the body is empty both ways.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class HudDisconnectCommandPacket extends CommandPacket {

	public HudDisconnectCommandPacket() {
		super((byte) 12, (byte) 0);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append("[]");
		return sb.toString();
	}

	@Override
	protected void appendPayload(DataOutputStream dos) throws Exception {
	}

	@Override
	public boolean parsePayload(DataInputStream dis) {
		// Returns true for any stream, including null, since no fields exist to fill.
		return true;
	}

}
