/*
 * Carries an int speed threshold, default 0, that appendPayload writes as four big-endian bytes
 * and parsePayload reads back. The constructor passes (9, 9) to CommandPacket.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class DisplaySpeedWarningCommandPacket extends CommandPacket {

	private int mSpeedThreshold;

	public DisplaySpeedWarningCommandPacket() {
		super((byte) 9, (byte) 9);
	}

	public int getSpeedThreshold() {
		return mSpeedThreshold;
	}

	public void setSpeedThreshold(int speedThreshold) {
		mSpeedThreshold = speedThreshold;
	}

	@Override
	protected void appendPayload(DataOutputStream dos) throws Exception {
		dos.writeInt(mSpeedThreshold);
	}

	@Override
	public boolean parsePayload(DataInputStream dis) {
		if (dis != null) {
			try {
				// Fewer than four remaining bytes make readInt throw, so the method returns false
				// with the threshold unchanged.
				mSpeedThreshold = dis.readInt();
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
		sb.append("[speedThreshold : " + mSpeedThreshold + "]");
		return sb.toString();
	}

}
