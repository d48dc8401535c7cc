/*
 * Base for backlight packets: passes type 0x03, and subclasses give the subtype.
 */
package com.cydevia.packet.internal;

/**
 * Type : 0x03 (backlight)
 *
 */
abstract class InternalBacklightAdjustPacket extends InternalPacket {

	InternalBacklightAdjustPacket(byte subType) {
		super((byte)0x03, subType);
	}
}
