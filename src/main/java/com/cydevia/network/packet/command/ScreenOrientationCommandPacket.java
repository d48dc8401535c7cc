/*
 * Carries a screen orientation selector as one four-byte int, written by appendPayload and read
 * back by parsePayload into the same field.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class ScreenOrientationCommandPacket extends CommandPacket {
	 /**
	  * The two named values are 0 and 1. setMode and parsePayload accept any int, so 2 is stored
	  * and sent as is.
	  */
	 public static final int SCREEN_ORIENTATION_LANDSCAPE     		= 0;
	 public static final int SCREEN_ORIENTATION_REVERSE_LANDSCAPE	= 1;

	/**
	 * An unset packet sends 0, the landscape value.
	 */
	private int mode = SCREEN_ORIENTATION_LANDSCAPE;


	public ScreenOrientationCommandPacket() {
		super((byte) 22, (byte) 0);

	}
	
	public final int getMode() {
		return mode;
	}

	public final void setMode(int value) {
		mode = value;
	}
	
	@Override
    protected void appendPayload(DataOutputStream os)
            throws Exception {

		os.writeInt(mode);

    }


    @Override
    public boolean parsePayload( DataInputStream is) {
        if( is != null )
        {
            try
            {
            	// A null stream returns true with mode unchanged.
            	mode = is.readInt();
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
                + "[mode : " + mode
                + "]"
                ;
    }

}
