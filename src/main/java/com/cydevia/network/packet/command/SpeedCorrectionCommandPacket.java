/*
 * Carries two float values, the OBD speed correction and then the GPS speed correction, as eight
 * bytes in that order. parsePayload reads them back in the same order into the fields the getters
 * return.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SpeedCorrectionCommandPacket extends CommandPacket {

	/**
	 * Both start at 1.0f, so an unset packet sends 3F 80 00 00 twice.
	 */
	private float OBDSpeedCorrection = 1.0f;
	private float GPSSpeedCorrection = 1.0f;
	
	
	public SpeedCorrectionCommandPacket() {
		super((byte) 19, (byte) 5);
	}
	
	public float getOBDspeedCorrection() {
		return OBDSpeedCorrection;
	}

	public void setOBDspeedCorrection(float OBDspeedCorrection) {
		OBDSpeedCorrection = OBDspeedCorrection;
	}
	
	public float getGPSSpeedCorrection() {
		return GPSSpeedCorrection;
	}

	public void setGPSSpeedCorrection(float GPSSpeedCorrection) {
		this.GPSSpeedCorrection = GPSSpeedCorrection;
	}
	
	@Override
    protected void appendPayload(DataOutputStream os)
            throws Exception {

    	// Swapping these two writes without swapping the reads would exchange the values with no
    	// error, since both are plain floats.
    	os.writeFloat(OBDSpeedCorrection);
    	os.writeFloat(GPSSpeedCorrection);
    	
    }


    @Override
    public boolean parsePayload( DataInputStream is) {
        if( is != null )
        {
            try
            {
            	// If only four bytes remain, OBDSpeedCorrection is updated, GPSSpeedCorrection
            	// keeps its old value, and false is returned.
            	OBDSpeedCorrection = is.readFloat();
            	GPSSpeedCorrection = is.readFloat();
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
                + "[OBDSpeedCorrection : " + OBDSpeedCorrection
                + ", GPSSpeedCorrection : " + GPSSpeedCorrection
                + "]"
                ;
    }
	
}
