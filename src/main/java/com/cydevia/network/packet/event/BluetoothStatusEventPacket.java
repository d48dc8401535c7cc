/*
 * Carries one Bluetooth adapter status as a single byte. appendPayload writes the constant's
 * value, and parsePayload turns the byte back into a Status. The class passes 2 and 1 to
 * EventPacket, and the status starts as UNKNOWN.
 */
package com.cydevia.network.packet.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class BluetoothStatusEventPacket extends EventPacket {

    public enum Status {
        UNKNOWN(0),
        BLUETOOTH_OFF(1),
        BLUETOOTH_ERROR(2),
        BLUETOOTH_ON(3),
        DISCOVERY_STARTED(4),
        DISCOVERY_ERROR(5),
        DISCOVERY_FINISHED(6);

        public final byte value;

        private Status(int value){
            this.value =  (byte)value;
        }

        /**
         * Uses the byte as an index into values(), which is valid because each value equals its
         * declaration position: 3 gives BLUETOOTH_ON, and anything below 0 or above 6 gives
         * UNKNOWN.
         */
        public static Status convertFrom(byte value){
            if(value < 0 || value >= values().length){
                return Status.UNKNOWN;
            }

            return values()[value];
        }

    }

    private Status status;

    public BluetoothStatusEventPacket(){
        super((byte) 2, (byte) 1);
        status = Status.UNKNOWN;
    }

    public final Status getStatus() {
        return status;
    }

    public final void setStatus(Status value) {
        this.status = value;
    }

    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {
        dos.writeByte(status.value);
    }

    @Override
    public boolean parsePayload(DataInputStream dis){

        if(dis != null){

            try {
                // On a read failure the status keeps its previous value and false is returned.
                this.status = Status.convertFrom(dis.readByte());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" +
                "status : " + status +
                "]";
    }
}
