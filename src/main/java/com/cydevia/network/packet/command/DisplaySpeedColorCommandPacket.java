/*
 * Carries one int speed-colour value, default 0, as a 4-byte big-endian payload that appendPayload
 * writes and parsePayload reads back. The constructor passes (9, 10) to CommandPacket.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class DisplaySpeedColorCommandPacket extends CommandPacket {

	private int mSpeedColor;

	public DisplaySpeedColorCommandPacket() {
		super((byte) 9, (byte) 10);
	}

	public int getSpeedColor() {
		return mSpeedColor;
	}

	public void setSpeedColor(int speedColor) {
		mSpeedColor = speedColor;
	}

	@Override
	protected void appendPayload(DataOutputStream dos) throws Exception {
		dos.writeInt(mSpeedColor);
	}

	@Override
	public boolean parsePayload(DataInputStream dis) {
		if (dis != null) {
			try {
				// Fewer than four remaining bytes make readInt throw, so the method returns false
				// and keeps the old value. A null stream returns true without reading.
				mSpeedColor = dis.readInt();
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
		sb.append("[speedColor : " + mSpeedColor + "]");
		return sb.toString();
	}

}
