/*
 * Carries one on/off flag, default false, as a one-byte boolean payload, passing (9, 4) to
 * CommandPacket. parsePayload reads that byte back, with any nonzero value meaning true.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class DisplayTimeCommandPacket extends CommandPacket {

	private boolean isEnable;

	public DisplayTimeCommandPacket() {
		super((byte) 9, (byte) 4);
	}

	public final boolean isEnable() {
		return isEnable;
	}

	public final void setEnable(boolean enable) {
		this.isEnable = enable;
	}

	@Override
	protected void appendPayload(DataOutputStream dos) throws Exception {
		dos.writeBoolean(isEnable);
	}

	@Override
	public boolean parsePayload(DataInputStream dis) {
		if (dis != null) {
			try {
				// A short stream makes this throw and the method return false. A null stream
				// returns true with the flag kept.
				isEnable = dis.readBoolean();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append("[isEnable : " + isEnable + "]");
		return sb.toString();
	}
}
