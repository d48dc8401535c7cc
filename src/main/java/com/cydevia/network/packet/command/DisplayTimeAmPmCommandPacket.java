/*
 * Carries one boolean, default false, as a one-byte payload read back by parsePayload, and passes
 * (9, 14) to CommandPacket. The accessors are named isAmPmEnable and setAmPmEnable, while the
 * field is isAmPm.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class DisplayTimeAmPmCommandPacket extends CommandPacket {

	private boolean isAmPm;

	public DisplayTimeAmPmCommandPacket() {
		super((byte) 9, (byte) 14);
	}

	public final boolean isAmPmEnable() {
		return isAmPm;
	}

	public final void setAmPmEnable(boolean enable) {
		this.isAmPm = enable;
	}

	@Override
	protected void appendPayload(DataOutputStream dos) throws Exception {
		dos.writeBoolean(isAmPm);
	}

	@Override
	public boolean parsePayload(DataInputStream dis) {
		if (dis != null) {
			try {
				// Any nonzero byte reads as true. An empty stream returns false, and a null stream
				// returns true unread.
				isAmPm = dis.readBoolean();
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
		sb.append("[isAmPm : " + isAmPm + "]");
		return sb.toString();
	}
}
