package com.cydevia.network.packet.notification;

import com.cydevia.network.packet.command.CommandPacket;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A phone notification shown on the HUD. Payload is the package name, the title and the message,
 * each a 2-byte length followed by modified UTF-8; a null string goes out as an empty one. The HUD
 * picks the notification's colour and icon by the package name, from the settings sent earlier
 * with DisplayNotificationSettingCommandPacket.
 */
public abstract class NotificationPacket extends CommandPacket {

    private String packageName;
    private String title;
    private String message;

    protected NotificationPacket(byte type, byte id) {
        super(type, id);
    }

    public final String getPackageName() {
        return packageName;
    }

    public final void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getMessage() {
        return message;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    @Override
    protected void appendPayload(DataOutputStream dos) throws Exception {
        dos.writeUTF(packageName == null ? "" : packageName);
        dos.writeUTF(title == null ? "" : title);
        dos.writeUTF(message == null ? "" : message);
    }

    @Override
    public boolean parsePayload(DataInputStream dis) {
        if (dis != null) {
            try {
                packageName = dis.readUTF();
                title = dis.readUTF();
                message = dis.readUTF();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[packageName : " + packageName + ", title : " + title
                + ", message : " + message + "]";
    }
}
