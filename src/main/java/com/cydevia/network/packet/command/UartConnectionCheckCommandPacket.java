/*
 * Defines a command packet with no payload: appendPayload writes nothing, parsePayload reads
 * nothing and always returns true, and toString prints only the class name in brackets.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class UartConnectionCheckCommandPacket extends CommandPacket {
    public UartConnectionCheckCommandPacket() {
        super((byte) 6, (byte) 0);
    }

    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {
    }

    @Override
    public boolean parsePayload(DataInputStream dis) {
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append("[");
        sb.append("]");

        return sb.toString();
    }
}
