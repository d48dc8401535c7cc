/*
 * Carries one sound volume as a four-byte int that appendPayload writes and parsePayload reads
 * back.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SoundVolumeCommandPacket extends CommandPacket {
	
	/**
	 * Starts at 0. setVolume takes any int with no range check, so -1 is sent as FF FF FF FF.
	 */
	private int volume = 0;

	public SoundVolumeCommandPacket() {
		super((byte) 4, (byte) 0);
	}
	
	public final int getVolume() {
		return volume;
	}
	
	/**
	 * set sound volume
	 * @param value Sound volume
	 */
	public final void setVolume(int value) {
		volume = value;
	}
	
	@Override
    protected void appendPayload(DataOutputStream os)
            throws Exception {

    	os.writeInt(volume);

    }


    @Override
    public boolean parsePayload( DataInputStream is) {
        if( is != null )
        {
            try
            {
            	// A truncated stream leaves volume as it was and yields false; a null stream
            	// yields true.
            	volume = is.readInt();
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
        		+ "[volume : " + volume
        		+ "]"
                ;
    }

}
