/*
 * Announces one found Bluetooth sound device. The payload is only that device's name, address and
 * connection flag, written and read through BluetoothSoundDevice. The class passes 2 and 3 to
 * EventPacket.
 */
package com.cydevia.network.packet.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class BluetoothDeviceFoundEventPacket extends EventPacket{

    private BluetoothSoundDevice soundDevice;

    public BluetoothDeviceFoundEventPacket(){
        super((byte) 2, (byte) 3);
        soundDevice = null;
    }

    public final BluetoothSoundDevice getSoundDevice() {
        return soundDevice;
    }

    public final void setSoundDevice(BluetoothSoundDevice soundDevice) {
        this.soundDevice = soundDevice;
    }

    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {
        // soundDevice must be set before serializing.
        this.soundDevice.serialize(dos);
    }

    @Override
    public boolean parsePayload(DataInputStream dis){

        if(dis != null){

            try {
                // Any device already held is reused and overwritten in place; a null stream
                // returns true with nothing changed.
                if(soundDevice == null){
                    soundDevice = new BluetoothSoundDevice();
                }

                soundDevice.deserialize(dis);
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
                "]";
    }
}
