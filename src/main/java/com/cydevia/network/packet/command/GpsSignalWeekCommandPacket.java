/*
 * Carries a GPS-signal boolean, default false, as a one-byte payload and passes (11, 1) to
 * CommandPacket. The getter is getGpsSignalWeek rather than an is-prefixed name, and appendPayload
 * and parsePayload move that single flag in the same one-byte form.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class GpsSignalWeekCommandPacket extends CommandPacket {

	private boolean mIsGpsSignalWeek;

	// /////////////////////////////////////////////////////
	//
	// Constructor
	//
	// /////////////////////////////////////////////////////
	public GpsSignalWeekCommandPacket() {
		super((byte) 11, (byte) 1);
	}

	// /////////////////////////////////////////////////////
	//
	// Handling packet data
	//
	// /////////////////////////////////////////////////////
	public boolean getGpsSignalWeek() {
		return mIsGpsSignalWeek;
	}

	public void setGpsSignalWeek(boolean isGpsSignalWeek) {
		mIsGpsSignalWeek = isGpsSignalWeek;
	}

	// //////////////////////////////////////////////////
	//
	// Packet stream operation
	//
	// //////////////////////////////////////////////////
	@Override
	protected void appendPayload(DataOutputStream dos) throws Exception {
		dos.writeBoolean(mIsGpsSignalWeek);
	}

	@Override
	public boolean parsePayload(DataInputStream dis) {
		if (dis != null) {
			try {
				// readBoolean maps any nonzero byte to true. On an empty stream it throws, so the
				// error is printed, the old flag stays and false is returned. A null stream skips
				// reading and returns true.
				mIsGpsSignalWeek = dis.readBoolean();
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
		sb.append("[gpsSignalWeek : " + mIsGpsSignalWeek + "]");
		return sb.toString();
	}

}
