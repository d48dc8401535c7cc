/*
 * Base for LCD mode packets: passes type 0x05, and subclasses give the subtype.
 */
package com.cydevia.packet.internal;

/**
 * 0x05
 *
 */
abstract class InternalLcdModePacket extends InternalPacket {

	public InternalLcdModePacket(byte subType) {
		super((byte)0x05, subType);
	}

}
