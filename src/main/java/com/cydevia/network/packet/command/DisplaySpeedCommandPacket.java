/*
 * Toggles whether speed information is shown, as a one-byte boolean payload, passing (9, 3) to
 * CommandPacket. The flag starts true, so a fresh packet sent without calling the setter asks for
 * it to be visible.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class DisplaySpeedCommandPacket extends CommandPacket {

	private boolean isSpeedInformationVisible = true;
	
	public DisplaySpeedCommandPacket() {
		super((byte) 9, (byte) 3);
	}

	public final boolean isSpeedInformationVisible() {
		return isSpeedInformationVisible;
	}

	public final void setSpeedInformationVisible(boolean visible) {
		this.isSpeedInformationVisible = visible;
	}

	@Override
	protected void appendPayload(DataOutputStream dos) throws Exception {
		dos.writeBoolean(isSpeedInformationVisible);
	}

	@Override
	public boolean parsePayload(DataInputStream dis) {
		if (dis != null) {
			try {
				// readBoolean treats any nonzero byte as true. A null stream returns true and
				// leaves the flag unchanged, while an empty stream returns false.
				isSpeedInformationVisible = dis.readBoolean();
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
		sb.append("[isSpeedInformationVisible : " + isSpeedInformationVisible + "]");
		return sb.toString();
	}
}
