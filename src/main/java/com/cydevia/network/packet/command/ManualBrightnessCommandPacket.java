/*
 * Carries one manual brightness level as a four-byte int; its constructor passes 2 and 5, the same
 * first byte the other brightness packets here use, with a different second byte.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class ManualBrightnessCommandPacket extends CommandPacket {

	/**
	 * There is no initializer, so the level is 0 until setBrightness or parsePayload assigns it.
	 */
	private int manualBrightness;

	public ManualBrightnessCommandPacket() {
		super((byte) 2, (byte) 5);	
	}
	
	public final int getBrightness() {
		return manualBrightness;
	}
	
	/**
	 * set manual brightness<br>
	 * <br>
	 * @param value manual brightness level
	 */
	public final void setBrightness(int value) {
		manualBrightness = value;
	}

	@Override
    protected void appendPayload(DataOutputStream os)
            throws Exception {

    	os.writeInt(manualBrightness);
    	
    }


    @Override
    public boolean parsePayload( DataInputStream is) {
        if( is != null )
        {
            try
            {
            	// A null stream skips this read, and the method still returns true.
            	manualBrightness = is.readInt();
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
        		+ "[maual brightness : " + manualBrightness
        		+ "]"
                ;
    }

}
