/*
 * Reads and writes unsigned values in a ByteBuffer. Reads widen each value to the next larger
 * signed type, and writes truncate it. Overloads without an index use and advance the buffer
 * position; those with an index use an absolute position and leave the buffer's position
 * unchanged. Multi-byte values follow the buffer's byte order.
 */
package com.solmeria.passepartout.utils;

import java.nio.ByteBuffer;

public class PPLByteUtils {

	public static short getUnsignedByte(ByteBuffer b) {
		return (short) (b.get() &0xFF);
	}

	public static short getUnsignedByte(ByteBuffer b, int i) {
		return (short) (b.get(i) &0xFF);
	}

	public static long getUnsignedInt(ByteBuffer b) {
		return (b.getInt() &0xFFFFFFFFl);
	}

	public static long getUnsignedInt(ByteBuffer b, int i) {
		return (b.getInt(i) &0xFFFFFFFFl);
	}

	public static int getUnsignedShort(ByteBuffer b) {
		return (b.getShort() &0xFFFF);
	}

	public static int getUnsignedShort(ByteBuffer b, int i) {
		return (b.getShort(i) &0xFFFF);
	}

	public static void putUnsignedByte(ByteBuffer b, int val) {
		// Keeps only the low 8 bits, so 300 is written as 44.
		b.put((byte)(val & 0xFF));
	}

	public static void putUnsignedByte(ByteBuffer b, int i, int val) {
		b.put(i,(byte)(val & 0xFF));
	}

	public static void putUnsignedInt(ByteBuffer b, int i, long val) {
		b.putInt(i,(int)(val & 0xFFFFFFFFl));
	}

	public static void putUnsignedInt(ByteBuffer b, long val) {
		b.putInt((int)(val & 0xFFFFFFFFl));
	}

	public static void putUnsignedShort(ByteBuffer b, int val) {
		b.putShort((short)(val & 0xFFFF));
	}

	public static void putUnsignedShort(ByteBuffer b, int i, int val) {
		b.putShort(i,(short)(val & 0xFFFF));
	}

}
