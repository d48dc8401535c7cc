package com.cydevia.network.packet.event;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Payload is one string, a 2-byte length followed by modified UTF-8: the firmware and DB versions
 * joined by "&". Null until set or parsed; a null version goes out as an empty string.
 */
public class OBDIIVersionEventPacket extends EventPacket {

    private String version;

    public OBDIIVersionEventPacket() {
        super((byte) 6, (byte) 2);
    }

    public final String getVersion() {
        return version;
    }

    public final void setVersion(String version) {
        this.version = version;
    }

    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {
        dos.writeUTF(version == null ? "" : version);
    }

    @Override
    public boolean parsePayload(DataInputStream dis) {
        if (dis != null) {
            try {
                version = dis.readUTF();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[version : " + version + "]";
    }
}
