/*
 * Carries one connect flag as a single byte; setConnect and parsePayload both write the field that
 * getConnect and appendPayload read.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class OBDIICommandPacket extends CommandPacket {

	/**
	 * Defaults to false, so an unset packet sends 00.
	 */
	private boolean isConnect;
	
	public OBDIICommandPacket() {
		super((byte) 19, (byte) 1);
	}
	
	public boolean getConnect() {
		return isConnect;
	}
	
	public void setConnect( boolean bConnect ) {
		this.isConnect = bConnect;
	}

	@Override
    protected void appendPayload(DataOutputStream os)
            throws Exception {

    	os.writeBoolean( isConnect );
    	
    }


    @Override
    public boolean parsePayload( DataInputStream is) {
        if( is != null )
        {
            try
            {
            	// Any nonzero byte parses as true. An empty stream makes readBoolean throw
            	// EOFException, which leaves the flag unchanged and returns false.
            	isConnect = is.readBoolean();
            }
            catch( Exception e )
            {
                e.printStackTrace();
                return false;
            }
        } // end if: DataInputStream is present
        return true;
    }
    
    @Override
    public String toString()
    {
        return this.getClass().getSimpleName()
                + "[obdConnect : " + isConnect
                + "]"
                ;
    }

}
