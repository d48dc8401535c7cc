package com.cydevia.network.packet.notification;

/**
 * A message (SMS): the title is the sender and the message the text.
 */
public class SocialNotificationPacket extends NotificationPacket {

    public SocialNotificationPacket() {
        super((byte) 23, (byte) 2);
    }
}
