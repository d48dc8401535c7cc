/*
 * Selects the HUD navigation theme with a 4-byte int under type 9, id 13; setTheme accepts any
 * int, so values other than 0 and 1 go out unchanged.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Payload is one 4-byte big-endian int: the navigation theme, 0 normal or 1 car.
 */
public class DisplayNavigationThemeCommandPacket extends CommandPacket {

    private int theme;

    public DisplayNavigationThemeCommandPacket() {
        super((byte) 9, (byte) 13);
    }

    public final int getTheme() {
        return theme;
    }

    public final void setTheme(int theme) {
        this.theme = theme;
    }

    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {
        // Theme 1 is written as 00 00 00 01.
        dos.writeInt(theme);
    }

    @Override
    public boolean parsePayload(DataInputStream dis) {
        if (dis != null) {
            try {
                theme = dis.readInt();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        // A null stream leaves theme at its default of 0 and still reports success.
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[theme : " + theme + "]";
    }
}
