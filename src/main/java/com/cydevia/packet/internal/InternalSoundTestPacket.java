/*
 * Base for sound test packets: passes type 0x04, and subclasses give the subtype.
 */
package com.cydevia.packet.internal;

/**
 * 0x04
 *
 */
abstract class InternalSoundTestPacket extends InternalPacket {

	public InternalSoundTestPacket(byte subType) {
		super((byte)0x04, subType);
	}

}
