/*
 * Sends an int type code, default 0, as a 4-byte big-endian payload, passing (9, 5) to
 * CommandPacket. No constants or range check limit it, so setType values go out exactly as given.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class DisplaySpeedUintsCommandPacket extends CommandPacket {

	private int mType;

	public DisplaySpeedUintsCommandPacket() {
		super((byte) 9, (byte) 5);
	}

	public final int getType() {
		return mType;
	}

	public final void setType(int type) {
		this.mType = type;
	}

	@Override
	protected void appendPayload(DataOutputStream dos) throws Exception {
		dos.writeInt(mType);
	}

	@Override
	public boolean parsePayload(DataInputStream dis) {
		if (dis != null) {
			try {
				// A short stream throws here and the method returns false with the old type kept.
				mType = dis.readInt();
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
		sb.append("[type : " + mType + "]");
		return sb.toString();
	}
}
