/*
 * Holds one Bluetooth sound device's name, address and connection flag, and reads or writes them
 * on a data stream for the event packets. serialize and deserialize use the same order: name,
 * address, flag. Each string is written in DataOutputStream's modified UTF-8 with a two-byte
 * length prefix, so the two methods must change together.
 */
package com.cydevia.network.packet.event;

import android.bluetooth.BluetoothDevice;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class BluetoothSoundDevice{

    public BluetoothSoundDevice(){
        this("", "", false);
    }

    public BluetoothSoundDevice(BluetoothDevice bluetoothDevice){
        // A null device name becomes an empty string because writeUTF cannot write null; the
        // connection flag starts false.
        this(bluetoothDevice.getName() == null ? "" : bluetoothDevice.getName(), bluetoothDevice.getAddress(), false);
    }

    public BluetoothSoundDevice(String name, String address){
        this(name, address, false);
    }

    public BluetoothSoundDevice(String name, String address, boolean isConnected){
        this.name = name;
        this.address = address;
        this.isConnected = isConnected;
    }

    /**
     * These fields are package-private, so classes in this package such as
     * BluetoothDeviceListEventPacket read name directly.
     */
    String name;
    String address;
    boolean isConnected;

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getAddress() {
        return address;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    public final boolean isConnected() {
        return isConnected;
    }

    public final void setConnected(boolean connected) {
        isConnected = connected;
    }


    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" +
                "name : " + name +
                ", address : " + address +
                ", isConnected : " + isConnected +
                "]";
    }

    /**
     * name and address must be non-null, and each encoded string is limited to 65535 bytes.
     */
    void serialize(DataOutputStream dataOutputStream) throws Exception{

        dataOutputStream.writeUTF(name);

        dataOutputStream.writeUTF(address);

        dataOutputStream.writeBoolean(isConnected);
    }

    void deserialize(DataInputStream dataInputStream) throws Exception{
        name = dataInputStream.readUTF();

        address = dataInputStream.readUTF();

        isConnected = dataInputStream.readBoolean();
    }
}
