package com.cydevia.packet.internal;

import com.cydevia.network.packet.HudPacket;

/**
 * A packet the phone sends to the HUD for its internal tests and adjustments; the second byte is
 * the sub-type within the type.
 */
public abstract class InternalPacket extends HudPacket {

    protected InternalPacket(byte type, byte subType) {
        super(type, subType);
    }
}
