/*
 * Reports whether Bluetooth is enabled, together with a list of sound devices. The payload is a
 * boolean, a four-byte count, then each device in list order as BluetoothSoundDevice writes it.
 * parsePayload reads the same layout back into a fresh or cleared list. The list can be null after
 * setDeviceList, so add, addFirst and remove each guard for that. The class passes 2 and 4 to
 * EventPacket.
 */
package com.cydevia.network.packet.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

public class BluetoothDeviceListEventPacket extends EventPacket{

    private boolean isBluetoothEnabled;
    private List<BluetoothSoundDevice> deviceList;

    public BluetoothDeviceListEventPacket(){
        super((byte) 2, (byte) 4);
        isBluetoothEnabled = false;
        deviceList = new ArrayList<>();
    }

    public final boolean isBluetoothEnabled() {
        return isBluetoothEnabled;
    }

    public final void setBluetoothEnabled(boolean bluetoothEnabled) {
        isBluetoothEnabled = bluetoothEnabled;
    }

    /**
     * Returns the held list itself, so a caller's changes to it show up in the next serialization.
     */
    public final List<BluetoothSoundDevice> getDeviceList() {
        return deviceList;
    }

    public final void setDeviceList(List<BluetoothSoundDevice> deviceList) {
        this.deviceList = deviceList;
    }

    public final void add(BluetoothSoundDevice device){
        if(this.deviceList == null){
            this.deviceList = new ArrayList<>();
        }

        this.deviceList.add(device);
    }

    /**
     * Inserts the device at index 0 and shifts the rest down; with a null list it creates one
     * holding just this device.
     */
    public final void addFirst(BluetoothSoundDevice device){
        if(this.deviceList == null){
            this.deviceList = new ArrayList<>();
            this.deviceList.add(device);
        }
        else {
            this.deviceList.add(0, device);
        }
    }

    public final void remove(BluetoothSoundDevice device){
        if(this.deviceList != null){
            this.deviceList.remove(device);
        }
    }

    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {
        dos.writeBoolean(isBluetoothEnabled);

        // A null list and an empty list encode the same way, as a count of 0, and both decode to
        // an empty list.
        if(deviceList == null || deviceList.isEmpty()){
            dos.writeInt(0);
        }else {
            dos.writeInt(deviceList.size());

            for (BluetoothSoundDevice s : deviceList) {
                s.serialize(dos);
            }
        }
    }

    @Override
    public boolean parsePayload(DataInputStream dis){

        if(dis != null){

            // Starting from an empty list keeps a second parse from appending to the devices of
            // the first.
            if(deviceList == null){
                deviceList = new ArrayList<>();
            }
            else {
                deviceList.clear();
            }

            try {
                isBluetoothEnabled = dis.readBoolean();

                // A count of 0 or below reads no devices.
                int size = dis.readInt();
                for(int i = 0; i < size; ++i) {
                    BluetoothSoundDevice device = new BluetoothSoundDevice();
                    device.deserialize(dis);
                    deviceList.add(device);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Devices read before the failure are dropped, but isBluetoothEnabled keeps any
                // value already read.
                deviceList.clear();
                return false;
            }
        }

        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append(getClass().getSimpleName());

        builder.append("[");
        builder.append("isBluetoothEnabled : ");
        builder.append(isBluetoothEnabled);

        // Only device names are listed, each followed by ", ", so devices A and B print as
        // "soundDevice[A, B, ] ]".
        builder.append(", soundDevice[");

        if (deviceList != null) {
            for (BluetoothSoundDevice s : deviceList) {
                builder.append(s.name);
                builder.append(", ");
            }
        }

        builder.append("] ]");

        return builder.toString();
    }
}
