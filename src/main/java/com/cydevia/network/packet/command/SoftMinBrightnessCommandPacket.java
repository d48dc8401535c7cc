/*
 * Carries a soft minimum-brightness level and a show-setting flag in the same int-then-boolean
 * layout as MinBrightnessCommandPacket, and passes 2 and 7 to the superclass. toString labels the
 * level as soft.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SoftMinBrightnessCommandPacket extends CommandPacket {

	private int minBrightness;
	private boolean isShowSetting = false;
	
	public SoftMinBrightnessCommandPacket() {
		super((byte) 2, (byte) 7);	
	}
	
	public final int getBrightness() {
		return minBrightness;
	}
	
	/**
	 * set minimum soft brightness<br>
	 * <br>
	 * @param value minimum brightness level
	 */
	public final void setBrightness(int value) {
		minBrightness = value;
	}
	
	public boolean isShowSetting() {
		return isShowSetting;
	}

	public void setShowSetting(boolean isShowSetting) {
		this.isShowSetting = isShowSetting;
	}

	@Override
    protected void appendPayload(DataOutputStream os)
            throws Exception {

    	// The flag must follow the int because parsePayload reads in that order; level 255 with
    	// the flag false gives 00 00 00 FF 00.
    	os.writeInt(minBrightness);
    	os.writeBoolean(isShowSetting);
    }


    @Override
    public boolean parsePayload( DataInputStream is) {
        if( is != null )
        {
            try
            {
            	// A stream that holds only the int updates minBrightness, keeps isShowSetting and
            	// returns false.
            	minBrightness = is.readInt(); 
            	isShowSetting = is.readBoolean();
            }
            catch( Exception e )
            {
                e.printStackTrace();
                return false;
            }
        } // end if: DataInputStream is present
        return true;
    }

    public String toString()
    {
        return this.getClass().getSimpleName()
        		+ "[soft min brightness : " + minBrightness
        		+ ", isShowSetting : " + isShowSetting
        		+ "]"
                ;
    }

}
