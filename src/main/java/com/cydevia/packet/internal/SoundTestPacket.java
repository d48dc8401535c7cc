/*
 * Sound test packet with subtype 0x01 under type 0x04. Its payload is one flag, written by
 * appendPayload and read back by parsePayload.
 */
package com.cydevia.packet.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SoundTestPacket extends InternalSoundTestPacket {

	private boolean isSoundTest;
	
	public SoundTestPacket() {
		super((byte)0x01);
	}
	
	public boolean isSoundTest() {
		return isSoundTest;
	}
	
	public void setSoundTest(boolean isSoundTest) {
		this.isSoundTest = isSoundTest;
	}

	
	@Override
	protected void appendPayload(DataOutputStream dos) throws Exception {
		// writeBoolean writes one byte: 1 for true, 0 for false.
		dos.writeBoolean(isSoundTest);
	}

	@Override
	public boolean parsePayload(DataInputStream dis) {
		
		// readBoolean treats any nonzero byte as true. A null stream leaves the flag unchanged and
		// returns true. An empty payload returns false.
		if (dis != null) {
			try {
				isSoundTest = dis.readBoolean();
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
		sb.append("[isSoundTest : ");
		sb.append(isSoundTest);
		sb.append("]");
		
		return sb.toString();
	}

}
