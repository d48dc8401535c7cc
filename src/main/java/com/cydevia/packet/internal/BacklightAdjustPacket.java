/*
 * Backlight packet with subtype 0x01 under the type 0x03 base, carrying four int levels from low
 * to high. appendPayload writes the levels and parsePayload reads them back in the same order.
 * Both methods must keep that order in step.
 */
package com.cydevia.packet.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class BacklightAdjustPacket  extends InternalBacklightAdjustPacket {

	/**
	 * The four levels hold any int value; nothing checks their range or order.
	 */
	private int backlightLow, backlightMiddle1, backlightMiddle2, backlightHigh;
	
	public BacklightAdjustPacket() {
		super((byte)0x01);
	}

	public int getBacklightLow() {
		return backlightLow;
	}

	public void setBacklightLow(int low) {
		this.backlightLow = low;
	}

	public int getBacklightMiddle1() {
		return backlightMiddle1;
	}
	
	public void setBacklightMiddle1(int middle1) {
		this.backlightMiddle1 = middle1;
	}
	
	public int getBacklightMiddle2() {
		return backlightMiddle2;
	}
	
	public void setBacklightMiddle2(int middle2) {
		this.backlightMiddle2 = middle2;
	}

	public int getBacklightHigh() {
		return backlightHigh;
	}
	
	public void setBacklightHigh(int high) {
		this.backlightHigh = high;
	}

	@Override
	protected void appendPayload(DataOutputStream dos) throws Exception {
		// DataOutputStream writes each int as 4 big-endian bytes, so the payload is always 16
		// bytes.
		dos.writeInt(backlightLow);
		dos.writeInt(backlightMiddle1);
		dos.writeInt(backlightMiddle2);
		dos.writeInt(backlightHigh);
	}

	@Override
	public boolean parsePayload(DataInputStream dis) {
		// A null stream reads nothing, leaves the fields as they were and still reports success.
		if(dis != null) {
			try {
				backlightLow = dis.readInt();
				backlightMiddle1 = dis.readInt();
				backlightMiddle2 = dis.readInt();
				backlightHigh = dis.readInt();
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
		sb.append("[backlightLow : ");
		sb.append(backlightLow);
		sb.append(", backlightMiddle1 : ");
		sb.append(backlightMiddle1);
		sb.append(", backlightMiddle2 : ");
		sb.append(backlightMiddle2);
		sb.append(", bleApplicationVersion : ");
		sb.append(backlightHigh);
		sb.append("]");
		
		return sb.toString();
	}
}
