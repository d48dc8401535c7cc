package com.cydevia.network.packet.command;

import com.cydevia.network.packet.HudPacket;

/**
 * A packet the phone sends to the HUD.
 */
public abstract class CommandPacket extends HudPacket {

    protected CommandPacket(byte type, byte id) {
        super(type, id);
    }
}
