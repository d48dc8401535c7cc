package com.cydevia.network.packet;

import java.util.HashSet;
import java.util.Set;

/**
 * The packet classes one receive listener wants. Membership is by exact runtime class, so a
 * subclass of an added class is not accepted.
 */
public class HudPacketFilter {

    private final Set<Class<?>> classes = new HashSet<>();

    public void addFilter(Class<? extends HudPacket> clz) {
        classes.add(clz);
    }

    public boolean contains(HudPacket packet) {
        return classes.contains(packet.getClass());
    }
}
