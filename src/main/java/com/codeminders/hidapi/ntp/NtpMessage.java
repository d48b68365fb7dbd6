/*
 * One 48-byte NTP packet (RFC 4330): the header fields and the four timestamps, which are held
 * as seconds since 1 January 1900 and stored in the packet as 32.32 bit fixed point.
 */
package com.codeminders.hidapi.ntp;

import java.util.Date;

public class NtpMessage {

	public byte leapIndicator = 0;
	public byte version = 3;
	public byte mode = 0;
	public short stratum = 0;
	public byte pollInterval = 0;
	public byte precision = 0;
	public double rootDelay = 0;
	public double rootDispersion = 0;
	public byte[] referenceIdentifier = new byte[4];
	public double referenceTimestamp = 0;
	public double originateTimestamp = 0;
	public double receiveTimestamp = 0;
	public double transmitTimestamp = 0;

	/**
	 * Seconds from the NTP epoch (1900) to the Java epoch (1970).
	 */
	private static final double EPOCH_OFFSET_SECONDS = 2208988800.0;

	/**
	 * A client request (mode 3) stamped with the current time.
	 */
	public NtpMessage() {
		mode = 3;
		transmitTimestamp = System.currentTimeMillis() / 1000.0 + EPOCH_OFFSET_SECONDS;
	}

	public NtpMessage(byte[] array) {
		leapIndicator = (byte) ((array[0] >> 6) & 0x3);
		version = (byte) ((array[0] >> 3) & 0x7);
		mode = (byte) (array[0] & 0x7);
		stratum = (short) unsignedByte(array[1]);
		pollInterval = array[2];
		precision = array[3];
		rootDelay = (int) unsigned32(array, 4) / 65536.0;
		rootDispersion = unsigned32(array, 8) / 65536.0;
		System.arraycopy(array, 12, referenceIdentifier, 0, 4);
		referenceTimestamp = decodeTimestamp(array, 16);
		originateTimestamp = decodeTimestamp(array, 24);
		receiveTimestamp = decodeTimestamp(array, 32);
		transmitTimestamp = decodeTimestamp(array, 40);
	}

	public byte[] toByteArray() {
		byte[] p = new byte[48];
		p[0] = (byte) (leapIndicator << 6 | version << 3 | mode);
		p[1] = (byte) stratum;
		p[2] = pollInterval;
		p[3] = precision;
		int delay = (int) (rootDelay * 65536.0);
		int dispersion = (int) (rootDispersion * 65536.0);
		for (int i = 0; i < 4; i++) {
			p[4 + i] = (byte) (delay >> (24 - 8 * i));
			p[8 + i] = (byte) (dispersion >> (24 - 8 * i));
		}
		System.arraycopy(referenceIdentifier, 0, p, 12, 4);
		encodeTimestamp(p, 16, referenceTimestamp);
		encodeTimestamp(p, 24, originateTimestamp);
		encodeTimestamp(p, 32, receiveTimestamp);
		encodeTimestamp(p, 40, transmitTimestamp);
		return p;
	}

	/**
	 * Writes the timestamp, in seconds since 1900, as 8 bytes at pointer: whole seconds, then the
	 * fraction in units of 2^-32 s.
	 */
	public static void encodeTimestamp(byte[] array, int pointer, double timestamp) {
		long seconds = (long) timestamp;
		long fraction = (long) ((timestamp - seconds) * 4294967296.0);
		for (int i = 0; i < 4; i++) {
			array[pointer + i] = (byte) (seconds >> (24 - 8 * i));
			array[pointer + 4 + i] = (byte) (fraction >> (24 - 8 * i));
		}
	}

	public static double decodeTimestamp(byte[] array, int pointer) {
		return unsigned32(array, pointer) + unsigned32(array, pointer + 4) / 4294967296.0;
	}

	/**
	 * The Date of a timestamp in seconds since 1900.
	 */
	public static Date timestampToDate(double timestamp) {
		return new Date(Math.round((timestamp - EPOCH_OFFSET_SECONDS) * 1000.0));
	}

	private static int unsignedByte(byte b) {
		return b & 0xFF;
	}

	private static long unsigned32(byte[] array, int pointer) {
		long value = 0;
		for (int i = 0; i < 4; i++) {
			value = (value << 8) | unsignedByte(array[pointer + i]);
		}
		return value;
	}
}
