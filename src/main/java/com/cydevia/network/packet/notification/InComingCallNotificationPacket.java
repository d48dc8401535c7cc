package com.cydevia.network.packet.notification;

/**
 * An incoming call: the title is the caller's name or number, and the message stays empty.
 */
public class InComingCallNotificationPacket extends NotificationPacket {

    public InComingCallNotificationPacket() {
        super((byte) 23, (byte) 1);
    }
}
