package com.cydevia.network;

public enum HudError {
	UNKNOWN(0),
	SUCCESS(1),
	INTERNAL(2),
	OUT_OF_MEMORY(3),
	INVALID_PARAM(4),
	NOT_EXIST(5),	
	IS_CONNECTED(6),	
	IS_DISCONNECTED(7),
	CAN_NOT_CONNECT(8),
	IO(9);
	
	
	public final int value;
	
	private HudError(int value) {
		this.value = value;
	}
	
	/**
	 * Ordinals match the numeric values, so the byte indexes values() directly; a negative byte or
	 * one past the last constant gives UNKNOWN.
	 */
	public static HudError convertFrom(byte error) {
		if (error < 0 || error >= HudError.values().length) return HudError.UNKNOWN;
		return HudError.values()[error];
	}
}
