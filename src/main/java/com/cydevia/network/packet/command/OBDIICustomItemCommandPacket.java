/*
 * Carries two ints, a position and an item index, written and read in that order as eight bytes.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class OBDIICustomItemCommandPacket extends CommandPacket {
	private int ObdPosition;
	private int ObdItemIndex;

    /**
     * The ordinals match the trailing numbers, from OBD_NONE at 0 to OBD_DPF_STORE_DATA at 9, so
     * OBD_GEAR.ordinal() is 6.
     */
    public enum ObdItemType
    {
    	OBD_NONE,
    	OBD_REMAIN_DIS,//1
    	OBD_AVERAGE_FUEL,//2 
    	OBD_REMAINING_FUEL,//3 
    	OBD_BATTERY_VOLT,//4
    	OBD_COOLANT_TEMP,//5
    	OBD_GEAR,//6 
    	OBD_FUEL_INJECTION_RATE,//7
    	OBD_DPF_STATUS,//8 
    	OBD_DPF_STORE_DATA//9
    }
	
 
	public OBDIICustomItemCommandPacket() {
		super((byte) 19, (byte) 6);
	}

	public int getObdPosition() {
		return ObdPosition;
	}

	public void setObdPosition(int nObdPosition) {
		this.ObdPosition = nObdPosition;
	}

	public int getObdItemIndex() {
		return ObdItemIndex;
	}

	public void setObdItemIndex(int nObdItemType) {
		// Stores any int without checking it against ObdItemType, so 12 is kept even though the
		// enum has ten constants.
		this.ObdItemIndex = nObdItemType;
	}

	@Override
	protected void appendPayload(DataOutputStream os) throws Exception {
		os.writeInt(ObdPosition);
		os.writeInt(ObdItemIndex);
	}

	@Override
	public boolean parsePayload(DataInputStream is) {
		if (is != null) {
			try {
				// If only the first int arrives, ObdPosition changes, ObdItemIndex keeps its old
				// value, and false is returned.
				ObdPosition = is.readInt();
				ObdItemIndex = is.readInt();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} // end if: DataInputStream is present
		return true;
	}

	public String toString() {
		return this.getClass().getSimpleName() + "[ObdPosition : " + ObdPosition + ", ObdItemIndex : " + ObdItemIndex
				+ "]";
	}

}
