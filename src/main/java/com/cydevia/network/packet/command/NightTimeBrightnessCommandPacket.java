/*
 * Carries a night-time brightness level as one four-byte int, written and read in the same format.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class NightTimeBrightnessCommandPacket extends CommandPacket {

	/**
	 * Unlike the other brightness packets here, this level starts at 128, so an unset packet sends
	 * 00 00 00 80.
	 */
	private int brightness = 128;

	public NightTimeBrightnessCommandPacket() {
		super((byte) 2, (byte) 3);
	}
	
	public final int getBrightness() {
		return brightness;
	}
	
	/**
	 * set brightness for night time mode<br>
	 * <br>
	 * @param value screen brightness
	 */
	public final void setBrightness(int value) {
		brightness = value;
	}

	@Override
    protected void appendPayload(DataOutputStream os)
            throws Exception {

    	os.writeInt(brightness);

    }


    @Override
    public boolean parsePayload( DataInputStream is) {
        if( is != null )
        {
            try
            {
            	// On a truncated stream the caught exception leaves brightness unchanged, and the
            	// method returns false.
            	brightness = is.readInt();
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
        		+ "[brightness : " + brightness
        		+ "]"
                ;
    }

}
