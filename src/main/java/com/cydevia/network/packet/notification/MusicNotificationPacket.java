package com.cydevia.network.packet.notification;

/**
 * A music track: the title is the track and the message the artist.
 */
public class MusicNotificationPacket extends NotificationPacket {

    public MusicNotificationPacket() {
        super((byte) 23, (byte) 3);
    }
}
