/*
 * Selects a display theme code sent as a 4-byte big-endian int, passing (9, 11) to CommandPacket.
 * parsePayload reads the same int back into theme, returning false on a short stream and true for
 * a null one.
 */
package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class DisplayThemeCommandPacket extends CommandPacket {

    /**
     * setTheme accepts any int, so a value outside these five codes is sent unchanged. A new
     * packet holds 0, which equals HUD_THEME_AMBER.
     */
    public static final int HUD_THEME_AMBER = 0;
    public static final int HUD_THEME_CYAN = 1;
    public static final int HUD_THEME_PINK = 2;
    public static final int HUD_THEME_YELLOW = 3;
    public static final int HUD_THEME_GREEN = 4;

    private int theme;

    public DisplayThemeCommandPacket() {
        super((byte) 9, (byte) 11);
    }

    public int getTheme() {
        return theme;
    }

    public void setTheme(int theme) {
        this.theme = theme;
    }

    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {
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
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("[theme : " + theme + "]");
        return sb.toString();
    }

}
