package com.cydevia.network.packet.event;

import com.cydevia.network.packet.HudPacket;

/**
 * A packet the HUD sends to the phone. Every subclass has a public no-arg constructor, so the
 * receiver can create one per received frame.
 */
public abstract class EventPacket extends HudPacket {

    protected EventPacket(byte type, byte id) {
        super(type, id);
    }
}
