/*
 * Carries one layout size as a four-byte float; the constructor sets it to 0f, the value the field
 * would hold anyway, and parsePayload overwrites it from the stream.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class LayoutSizeCommandPacket extends CommandPacket {

	private float layoutSize;
	
	public LayoutSizeCommandPacket() {
		super((byte) 14, (byte) 0);
		setLayoutSize(0f);
	}

	public float getLayoutSize() {
		return layoutSize;
	}

	public void setLayoutSize(float size) {
		this.layoutSize = size;
	}
	
    @Override
    protected void appendPayload(DataOutputStream os)
            throws Exception {

    	os.writeFloat(layoutSize);

    }


    @Override
    public boolean parsePayload(DataInputStream is) {
        if( is != null )
        {
            try
            {           
            	// If fewer than four bytes remain, readFloat throws, the field keeps its prior
            	// value, and the method returns false after printing the trace.
            	layoutSize = is.readFloat();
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
        		+ "[layoutSize : " + layoutSize 
                + "]";

    }
}
