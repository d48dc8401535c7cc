package com.cydevia.network.packet.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Payload is the SSID and the password, each a 2-byte length followed by modified UTF-8, then the
 * security as a 4-byte big-endian int: 0 open, 1 WPA, 2 WPA2. A null SSID or password goes out as
 * an empty string. The security starts at 2, so a packet sent without setSecurity asks for WPA2.
 * The HUD answers with WifiSTAStatusEventPacket.
 */
public class WifiSTAModeCommandPacket extends CommandPacket {

    private String ssid;
    private String password;
    private int security = 2;

    public WifiSTAModeCommandPacket() {
        super((byte) 16, (byte) 0);
    }

    public final String getSsid() {
        return ssid;
    }

    public final void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public final String getPassword() {
        return password;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    public final int getSecurity() {
        return security;
    }

    public final void setSecurity(int security) {
        this.security = security;
    }

    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {
        dos.writeUTF(ssid == null ? "" : ssid);
        dos.writeUTF(password == null ? "" : password);
        dos.writeInt(security);
    }

    @Override
    public boolean parsePayload(DataInputStream dis) {
        if (dis != null) {
            try {
                ssid = dis.readUTF();
                password = dis.readUTF();
                security = dis.readInt();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Leaves the password out, since packets are logged.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[ssid : " + ssid + ", security : " + security + "]";
    }
}
