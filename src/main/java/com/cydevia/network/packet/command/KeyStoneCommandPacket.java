/*
 * Carries one keystone value as a four-byte float, written by appendPayload and restored by
 * parsePayload in the same format.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class KeyStoneCommandPacket extends CommandPacket {

	/**
	 * Defaults to 0f, so an unset packet sends 00 00 00 00.
	 */
	private float keyStone = 0f;

	public KeyStoneCommandPacket() {
		super((byte) 3, (byte) 0);
	}
	
	public final float getKeyStone() {
		return keyStone;
	}
	
	/**
	 * set keystone level<br>
	 * <br>
	 * @param value keystone level
	 */
	public final void setKeyStone(float value) {
		keyStone = value;
	}

	@Override
    protected void appendPayload(DataOutputStream os)
            throws Exception {

    	// writeFloat sends the IEEE 754 bits big-endian, so 1.5f becomes 3F C0 00 00; any NaN is
    	// written as the single canonical NaN pattern.
    	os.writeFloat(keyStone);

    }


    @Override
    public boolean parsePayload( DataInputStream is) {
        if( is != null )
        {
            try
            {
            	keyStone = is.readFloat();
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
                + "[keyStone : " + keyStone 
                + "]"
                ;
    }

}
