package com.melrolia.near.util;

/**
 * Byte helpers for the firmware update's little-endian 16-bit fields.
 */
public class Conversion {

	public static byte loInt(int value) {
		return (byte) (value & 0xFF);
	}

	public static byte hiInt(int value) {
		return (byte) ((value >> 8) & 0xFF);
	}

	public static int buildToInt(byte hi, byte lo) {
		return ((hi & 0xFF) << 8) | (lo & 0xFF);
	}
}
