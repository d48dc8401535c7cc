/*
 * Carries a Bluetooth connection-state change for one sound device. The payload is the device
 * record followed by one event byte. appendPayload and parsePayload mirror each other: the device
 * goes through BluetoothSoundDevice, and the event goes through Event.value and Event.convertFrom,
 * so both sides must keep that order. The class passes the codes 2 and 2 to EventPacket.
 */
package com.cydevia.network.packet.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class BluetoothConnectionEventPacket extends EventPacket {

    public enum Event {
        UNKNOWN(0),
        PAIRING_STARTED(1),
        PAIRING_ERROR(2),
        PAIRING_FINISHED(3),
        CONNECTING(4),
        CONNECTING_ERROR(5),
        CONNECTED(6),
        DISCONNECTING(7),
        DISCONNECTING_ERROR(8),
        DISCONNECTED(9);

        public final byte value;

        private Event(int value){
            this.value =  (byte)value;
        }

        /**
         * Turns a wire byte back into a constant by using it as an index into values(). This works
         * because each constant's value equals its declaration position: 6 gives CONNECTED, while
         * -1 or 10 fall outside 0..9 and give UNKNOWN.
         */
        public static Event convertFrom(byte value){
            if(value < 0 || value >= values().length){
                return Event.UNKNOWN;
            }

            return values()[value];
        }
    }

    private BluetoothSoundDevice soundDevice;
    private Event event;

    public BluetoothConnectionEventPacket(){
        super((byte) 2, (byte) 2);
        soundDevice = null;
        event = Event.UNKNOWN;
    }

    public final BluetoothSoundDevice getSoundDevice() {
        return soundDevice;
    }

    public final void setSoundDevice(BluetoothSoundDevice soundDevice) {
        this.soundDevice = soundDevice;
    }

    public final Event getEvent() {
        return event;
    }

    public final void setEvent(Event event) {
        this.event = event;
    }

    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {

        // soundDevice must be set before this runs; its three fields go out ahead of the event
        // byte.
        this.soundDevice.serialize(dos);

        dos.writeByte(event.value);
    }
    @Override
    public boolean parsePayload(DataInputStream dis){

        if(dis != null){

            try {

                // A device already held is reused and overwritten in place, so parsing changes an
                // object passed to setSoundDevice. A failure partway through can leave it partly
                // updated and returns false.
                if(soundDevice == null){
                    soundDevice = new BluetoothSoundDevice();
                }

                soundDevice.deserialize(dis);

                this.event = Event.convertFrom(dis.readByte());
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
                "soundDevice : " + soundDevice +
                ", event : " + event +
                "]";
    }
}
