/*
 * Carries two flags, a 5G selector and a force-enable switch, written and read as two single bytes
 * in a fixed order.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class HudHotspotBasebandCommandPacket extends CommandPacket {

	private boolean is5G = false;
	private boolean forceEnable = false;
	
	public HudHotspotBasebandCommandPacket() {
		super((byte) 21, (byte) 0);	
	}
	
	
	public boolean is5G() {
		return is5G;
	}

	public void set5G(boolean is5g) {
		is5G = is5g;
	}
	
	public boolean isForceEnable() {
		return forceEnable;
	}

	public void setForceEnable(boolean forceEnable) {
		this.forceEnable = forceEnable;
	}

	@Override
    protected void appendPayload(DataOutputStream os) throws Exception {
    	// The order matters: is5G is the first byte and forceEnable the second, so set5G(true)
    	// with forceEnable false gives 01 00.
    	os.writeBoolean(is5G);
    	os.writeBoolean(forceEnable);
    }


    @Override
    public boolean parsePayload( DataInputStream is) {
        if( is != null )
        {
            try
            {
            	// readBoolean treats any nonzero byte as true; if only one byte arrives, is5G is
            	// updated, forceEnable keeps its old value and the method returns false.
            	is5G = is.readBoolean();            	
            	forceEnable = is.readBoolean();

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
        		+ "["
        		+ "is5G : " + is5G
        		+ ", forceEnable : " + forceEnable
                + "]";

    }

}
