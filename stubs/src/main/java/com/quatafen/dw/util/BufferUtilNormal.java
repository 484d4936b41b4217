// Stand-in for the missing calculation engine: big-endian number decoding from byte buffers.
// The array forms decode n fixed-width slots: slot k (0-based) from byte pos + width * k.
package com.quatafen.dw.util;

public class BufferUtilNormal {
	public static int parseShort(byte[] b, int pos) {
		return (short)(((b[pos] & 0xff) << 8) | (b[pos + 1] & 0xff));
	}

	public static int parseInt(byte[] b, int pos) {
		return ((b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
	}

	public static long parseLong(byte[] b, int pos) {
		return ((long)parseInt(b, pos) << 32) | (parseInt(b, pos + 4) & 0xffffffffL);
	}

	public static double parseDouble(byte[] b, int pos) {
		return Double.longBitsToDouble(parseLong(b, pos));
	}

	public static void parseShort(byte[] b, int pos, int[] out, int n) {
		for (int k = 0; k < n; ++k) out[k] = parseShort(b, pos + 2 * k);
	}

	public static void parseShort(byte[] b, long[] out, int n) {
		for (int k = 0; k < n; ++k) out[k] = parseShort(b, 2 * k);
	}

	public static void parseInt(byte[] b, int[] out, int n) {
		for (int k = 0; k < n; ++k) out[k] = parseInt(b, 4 * k);
	}

	public static void parseInt(byte[] b, long[] out, int n) {
		for (int k = 0; k < n; ++k) out[k] = parseInt(b, 4 * k);
	}

	public static void parseLong(byte[] b, long[] out, int n) {
		for (int k = 0; k < n; ++k) out[k] = parseLong(b, 8 * k);
	}

	public static void parseDouble(byte[] b, double[] out, int n) {
		for (int k = 0; k < n; ++k) out[k] = parseDouble(b, 8 * k);
	}
}
