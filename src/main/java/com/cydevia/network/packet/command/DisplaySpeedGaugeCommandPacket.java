/*
 * Carries one boolean, starting true, as a one-byte payload and passes (9, 12) to CommandPacket.
 * The accessors are named isSpeedInformationVisible and setSpeedInformationVisible, but they read
 * and write isSpeedGauge, the only field serialized.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class DisplaySpeedGaugeCommandPacket extends CommandPacket {

	private boolean isSpeedGauge = true;
	
	public DisplaySpeedGaugeCommandPacket() {
		super((byte) 9, (byte) 12);
	}

	public final boolean isSpeedInformationVisible() {
		return isSpeedGauge;
	}

	public final void setSpeedInformationVisible(boolean visible) {
		this.isSpeedGauge = visible;
	}

	@Override
	protected void appendPayload(DataOutputStream dos) throws Exception {
		dos.writeBoolean(isSpeedGauge);
	}

	@Override
	public boolean parsePayload(DataInputStream dis) {
		if (dis != null) {
			try {
				// Any nonzero byte reads as true. An empty stream makes the method return false,
				// and a null stream returns true without a read.
				isSpeedGauge = dis.readBoolean();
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
		sb.append("[isSpeedGauge : " + isSpeedGauge + "]");
		return sb.toString();
	}
}
