/*
 * LCD mode packet with subtype 0x01 under type 0x05. Its payload is one int mode, written by
 * appendPayload and read back by parsePayload.
 */
package com.cydevia.packet.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class LcdModePacket extends InternalLcdModePacket {

	private int lcdMode;
	
	public LcdModePacket() {
		super((byte)0x01);
	}
	
	public int getLcdMode() {
		return lcdMode;
	}
	
	public void setLcdMode(int lcdMode) {
		this.lcdMode = lcdMode;
	}

	@Override
	protected void appendPayload(DataOutputStream dos) throws Exception {
		// The payload is the mode as 4 big-endian bytes.
		dos.writeInt(lcdMode);
	}

	@Override
	public boolean parsePayload(DataInputStream dis) {
		// A null stream leaves lcdMode unchanged and returns true. A payload under 4 bytes returns
		// false.
		if(dis != null) {
			try	{
				lcdMode = dis.readInt();
			}
			catch (Exception e) {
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
		sb.append("[lcdMode : ");
		sb.append(lcdMode);
		sb.append("]");
		
		return sb.toString();
	}

}
