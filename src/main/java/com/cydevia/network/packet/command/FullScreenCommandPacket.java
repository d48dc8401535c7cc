/*
 * Carries a full-screen boolean, default false, as a one-byte payload. Unlike the display packets
 * passing 9 as their first constructor value, this one passes (8, 1) to CommandPacket.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class FullScreenCommandPacket extends CommandPacket {

	private boolean isFullScreen = false;
	
	public FullScreenCommandPacket() {
		super((byte) 8, (byte) 1);
	}

	public final boolean isFullScreen() {
		return isFullScreen;
	}

	public final void setFullScreen(boolean fullScreen) {
		this.isFullScreen = fullScreen;
	}

	@Override
	protected void appendPayload(DataOutputStream dos) throws Exception {
		dos.writeBoolean(isFullScreen);
	}

	@Override
	public boolean parsePayload(DataInputStream dis) {
		if (dis != null) {
			try {
				// Any nonzero byte reads as true. An empty stream makes the method return false,
				// and a null stream returns true without changing the flag.
				isFullScreen = dis.readBoolean();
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
		sb.append("[isFullScreen : " + isFullScreen + "]");
		return sb.toString();
	}
}
