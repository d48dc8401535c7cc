/*
 * Sends one mode selector as a four-byte big-endian int; parsePayload reads it back into the same
 * field that setMode writes and toString renders.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class CydeviaModeCommandPacket extends CommandPacket {

	/**
	 * The thirteen selectors run from 0 to 12 without gaps; setMode and parsePayload accept any
	 * int, so a value outside that range is stored and sent unchanged.
	 */
	public static final int ANDROID_MIRACAST_MODE = 0;
	public static final int IOS_MODE = 1;
	public static final int ANDROID_KIVICCAST_MODE = 2;
	public static final int IOS_STA_MODE = 3;
	public static final int ANDROID_KIVICCAST_STA_MODE = 4;
	public static final int IOS_TBT_STA_MODE = 5;
	public static final int ANDROID_TBT_STA_MODE = 6;
	public static final int ANDROID_HUD_MODE = 7;
	public static final int IOS_HUD_MODE = 8;
	public static final int ANDROID_TBT_MODE = 9;
	public static final int IOS_TBT_MODE = 10;
	public static final int IOS_KIVICCAST_MODE = 11;
	public static final int IOS_KIVICCAST_STA_MODE = 12;
	

	/**
	 * A packet that is never given a mode sends 0, the ANDROID_MIRACAST_MODE value.
	 */
	private int mode = ANDROID_MIRACAST_MODE;

	public CydeviaModeCommandPacket() {
		super((byte) 7, (byte) 0);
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
        // A null stream skips reading and still reports success, with mode unchanged.
        if( is != null )
        {
            try
            {
            	// On a short stream readInt throws EOFException, which is caught below, so mode
            	// keeps its previous value and the caller gets false.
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
    	StringBuilder sb = new StringBuilder();
    	sb.append(this.getClass().getSimpleName());
        sb.append("[");
        sb.append("mode : ");
    	// Only modes 0, 1 and 2 get a label. Any other mode, e.g. 7, prints
    	// "CydeviaModeCommandPacket[mode : ]".
    	if (mode == ANDROID_MIRACAST_MODE) {
    		sb.append("android(miracast)");
    	} else if (mode == IOS_MODE) {
    		sb.append("ios");
    	} else if (mode == ANDROID_KIVICCAST_MODE) {
    		sb.append("android(kiviccast)");
    	}
    	sb.append("]");
        return sb.toString();
    }
}
