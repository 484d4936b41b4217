/*
 * Decodes one column's values from a stored data block into typed in-memory arrays. Each public
 * entry reads a type byte from the BufferReader and hands the rest of the block to a decoder for
 * that encoding: run-length, fixed-width, length-prefixed strings, serialized objects, dictionary
 * codes or an arithmetic series. Each decoder walks reader.buffer from reader.index. There are
 * three families of decoders. Full reads produce count rows. Masked reads take a 1-based match
 * mask, keep length count and leave unmatched slots unset. Skip reads pack only the matched rows
 * into an array of matchCount. Every decoder fills slots 1..count (or 1..matchCount), with an
 * optional 1-based null mask passed to setSigns or to the array constructor.
 */
package com.quatafen.pdm;

import com.quatafen.array.BoolArray;
import com.quatafen.array.ByteBufferArray;
import com.quatafen.array.DateArray;
import com.quatafen.array.DoubleArray;
import com.quatafen.array.IArray;
import com.quatafen.array.IntArray;
import com.quatafen.array.LongArray;
import com.quatafen.array.ObjectArray;
import com.quatafen.array.SerialBytesArray;
import com.quatafen.array.StringArray;
import com.quatafen.dm.Sequence;
import com.quatafen.dm.SerialBytes;
import com.quatafen.dw.BufferReader;
import com.quatafen.dw.ColumnMetaData;
import com.quatafen.dw.DataBlockType;
import com.quatafen.dw.util.BufferUtilNormal;
import com.quatafen.pdm.array.DoubleDictArray;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

/**
 * Holds only static decoders and no fields, so calls share no state beyond the BufferReader each
 * caller passes in.
 */
public class DataBlockReader {
	/**
	 * Full read with isTemp false, so a length-prefixed string block (type 81) is always turned
	 * into String objects rather than a view over the buffer.
	 */
	public static IArray readArray(BufferReader reader, ColumnMetaData column, int count) throws IOException {
		return readArray(reader, column, count, false);
	}

	/**
	 * The row count comes from the caller and is not read from the block; each decoder trusts it
	 * when walking the bytes, so a wrong count misaligns every later row.
	 */
	public static IArray readArray(BufferReader reader, ColumnMetaData column, int count, boolean isTemp) throws IOException {
		// The leading byte selects the decoder. 16, 17, 18 and 20 go to int decoders; 32, 33, 34,
		// 36 and 40 go to long decoders; 48 and 56 go to double decoders. 80 and 81 are strings,
		// 64 dates, 70 serial bytes, 126 serialized objects, 127 dictionary codes, 3 a series and
		// 0 a block with no value bytes.
		byte dt = reader.readByte();
		IArray array;
		switch (dt) {
		case 16:
			array = readIntRle(reader, count);
			break;
		case 17:
			array = readIntBytes(reader, count);
			break;
		case 18:
			array = readIntShorts(reader, count);
			break;
		case 20:
			array = readIntInts(reader, count);
			break;
		case 32:
			array = readLongRle(reader, count);
			break;
		case 33:
			array = readLongBytes(reader, count);
			break;
		case 34:
			array = readLongShorts(reader, count);
			break;
		case 36:
			array = readLongInts(reader, count);
			break;
		case 40:
			array = readLongLongs(reader, count);
			break;
		case 48:
			array = readDoubleRle(reader, count);
			break;
		case 56:
			array = readDoubles(reader, count);
			break;
		case 80:
			array = readStrings(reader, count);
			break;
		case 81:
			// A temporary read builds a ByteBufferArray that points at positions inside
			// reader.buffer instead of creating one String per row.
			if (isTemp) {
				array = readByteBufferArray(reader, count);
			} else {
				array = readStringsFromBytes(reader, count);
			}
			break;
		case 64:
			array = readDates(reader, count);
			break;
		case 70:
			array = readSerialBytes(reader, count);
			break;
		case 0:
			// No value bytes are read for type 0. An ObjectArray of count rows is built and sized
			// directly.
			array = new ObjectArray(count);
			array.setSize(count);
			break;
		case 126:
			// Returned at once because readObjects already yields an ObjectArray, so the type-126
			// conversion below adds nothing for this case.
			return readObjects(reader, count);
		case 127:
			array = readDictArray(reader, column, count);
			break;
		case 3:
			array = readSeries(reader, count);
			break;
		default:
			// An unknown type byte stops decoding with an unchecked exception that carries no
			// message. The bytes after it cannot be interpreted, because their width depends on
			// the type.
			throw new RuntimeException();
		}

		// A column declared as type 126 always gets an ObjectArray, whatever encoding the block
		// used. For example, an int series block in such a column is converted after decoding.
		if (column.getDataType() == 126) {
			return array.toObjectArray();
		} else {
			return array;
		}
	}

	/**
	 * Returns bytes whose position 0 is the byte at reader.index - 1 and whose last byte is
	 * reader.buffer[reader.count]. Fixed-width decoders can then address row i at offset i times
	 * the value width. When reader.index is 1, that byte is already position 0, so reader.buffer
	 * itself is returned without copying. Example: index 5 and count 40 give start 4 and a 37-byte
	 * copy.
	 */
	private static byte[] readRemainingBytes(BufferReader reader) {
		byte []buffer;
		if (reader.index != 1) {
			int start = reader.index - 1;
			int len = reader.count - start + 1;
			buffer = new byte[len];
			System.arraycopy(reader.buffer, start, buffer, 0, len);
		} else {
			buffer = reader.buffer;
		}

		return buffer;
	}
	
	/**
	 * Deserializes count objects one after another with reader.readObject, which advances the
	 * reader itself, into slots 1..count. Slot 0 stays unset.
	 */
	private static IArray readObjects(BufferReader reader, int count) throws IOException {
		ObjectArray array = new ObjectArray(count);
		Object []arr = array.getDatas();
		for (int i = 1; i <= count; ++i) {
			arr[i] = reader.readObject();
		}

		array.setSize(count);
		return array;
	}

	/**
	 * Run-length int decoding. A row either copies the previous row while a repeat counter is
	 * positive, or reads a tag byte. Tag 0 is null, 16 a two-byte unsigned big-endian value and 17
	 * a four-byte big-endian value. Tags 0x80–0x8F hold a value 0–15 in the low nibble, and
	 * 0x90–0x9F a 12-bit value whose high four bits are the low nibble.
	 */
	private static IArray readIntRle(BufferReader reader, int count) throws IOException {
		IntArray array = new IntArray(count);
		int []arr = array.getDatas();
		boolean []isNull = null;
		int index = reader.index;
		byte []buffer = reader.buffer;
		// The cursor and the repeat counter are local copies seeded from the reader, so a run the
		// reader already has pending is continued by the first rows here.
		int repeatCount = reader.repeatCount;

		for (int i = 1; i <= count; ++i) {
			// Inside a run the row takes the previous row's value and null flag. When isNull is
			// still unallocated, no earlier row was null, so there is no flag to copy.
			if (repeatCount > 0) {
				repeatCount--;
				if (isNull != null) {
					isNull[i] = isNull[i - 1];
				}

				arr[i] = arr[i - 1];
			} else {
				int b = buffer[index++] & 0xff;
				// a 0x7X prefix gives the repeat count of the value that follows
				if ((b & 0xf0) == 112) {
					// With bit 3 clear the count fits in the low three bits: 0x72 gives 3, so this
					// row plus three more share one value. With bit 3 set, a second byte extends
					// the count to eleven bits: 0x7A 0x05 gives (2 << 8) + 5 + 1 = 518. The value
					// tag follows the prefix and is decoded for this row.
					if ((b & 8) == 0) {
						repeatCount = (b & 7) + 1;
					}else {
						int b2 = buffer[index++] & 0xff;
						repeatCount = ((b & 7) << 8) + b2 + 1;
					}

					b = buffer[index++] & 0xff;
				}

				// The null mask is allocated on the first null only, so a block with no nulls ends
				// with setSigns(null) and no extra array.
				if (b == 0) {
					if (isNull == null) {
						isNull = new boolean[count + 1];
					}

					isNull[i] = true;
				} else if (b == 16) {
					// Both bytes are masked, so the value is unsigned: 0xFF 0xFE gives 65534,
					// never a negative number.
					int n = ((buffer[index]&0xff) << 8) | (buffer[index + 1]&0xff);
					index += 2;
					arr[i] = n;
				} else if (b == 17) {
					// The top byte is not masked, so its sign carries into the int and the four
					// bytes form a full signed 32-bit value.
					arr[i] = (buffer[index] << 24) | ((buffer[index + 1] & 0xff) << 16)
							| ((buffer[index + 2] & 0xff) << 8) | (buffer[index + 3] & 0xff);
					index += 4;
				} else if ((b & 0xf0) == 128) {
					// Example: tag 0x85 stores 5 and no further byte is read.
					arr[i] = b & 0xf;
				} else if ((b & 0xf0) == 144) {
					// Example: 0x93 followed by 0x20 gives (3 << 8) | 32 = 800. One extra byte is
					// consumed.
					arr[i] = ((b & 0xf) << 8) | (buffer[index++]&0xff);
				} else {
					// Any other tag, such as 18 or 0xA0, aborts the whole column with an unchecked
					// exception.
					throw new RuntimeException();
				}
			}
		}

		array.setSize(count);
		array.setSigns(isNull);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Uses the same run-length scheme as readIntRle, with extra tags for longs. Tag 3 is zero, 18
	 * a two-byte unsigned value, 19 a four-byte signed value and 20 an eight-byte big-endian
	 * value. Tags 16 and 17 decode as in the int version.
	 */
	private static IArray readLongRle(BufferReader reader, int count) throws IOException {
		LongArray array = new LongArray(count);
		long []arr = array.getDatas();
		boolean []isNull = null;
		int index = reader.index;
		byte []buffer = reader.buffer;
		int repeatCount = reader.repeatCount;

		for (int i = 1; i <= count; ++i) {
			if (repeatCount > 0) {
				repeatCount--;
				if (isNull != null) {
					isNull[i] = isNull[i - 1];
				}

				arr[i] = arr[i - 1];
			} else {
				int b = buffer[index++] & 0xff;
				if ((b & 0xf0) == 112) {
					if ((b & 8) == 0) {
						repeatCount = (b & 7) + 1;
					}else {
						int b2 = buffer[index++] & 0xff;
						repeatCount = ((b & 7) << 8) + b2 + 1;
					}

					b = buffer[index++] & 0xff;
				}

				if (b == 0) {
					if (isNull == null) {
						isNull = new boolean[count + 1];
					}

					isNull[i] = true;
				} else if (b == 16) {
					// Addition instead of OR gives the same result here, because the shifted
					// pieces never overlap.
					arr[i] = ((buffer[index] & 0xff) << 8) + (buffer[index + 1] & 0xff);
					index += 2;
				} else if (b == 17) {
					arr[i] = (buffer[index] << 24) + ((buffer[index + 1] & 0xff) << 16)
							+ ((buffer[index + 2] & 0xff) << 8) + (buffer[index + 3] & 0xff);
					index += 4;
				} else if ((b & 0xf0) == 128) {
					arr[i] = b & 0xf;
				} else if ((b & 0xf0) == 144) {
					arr[i] = ((b & 0xf) << 8) + (buffer[index++] & 0xff);
				} else if (b == 3) {
					arr[i] = 0;
				} else if (b == 18) {
					arr[i] = ((buffer[index] & 0xff) << 8) + (buffer[index + 1] & 0xff);
					index += 2;
				} else if (b == 19) {
					arr[i] = (buffer[index] << 24) + ((buffer[index + 1] & 0xff) << 16)
							+ ((buffer[index + 2] & 0xff) << 8) + (buffer[index + 3] & 0xff);
					index += 4;
				} else if (b == 20) {
					// Eight bytes, most significant first. Only the first byte keeps its sign, so
					// the result covers the full signed long range. For example, 0x80 followed by
					// seven zero bytes is Long.MIN_VALUE.
					arr[i] = ((long) buffer[index] << 56) + ((long) (buffer[index + 1] & 0xff) << 48)
							+ ((long) (buffer[index + 2] & 0xff) << 40) + ((long) (buffer[index + 3] & 0xff) << 32)
							+ ((long) (buffer[index + 4] & 0xff) << 24) + ((buffer[index + 5] & 0xff) << 16)
							+ ((buffer[index + 6] & 0xff) << 8) + (buffer[index + 7] & 0xff);
					index += 8;
				} else {
					throw new RuntimeException();
				}
			}
		}

		array.setSize(count);
		array.setSigns(isNull);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Run-length doubles. Tag 0 is null, 4 is zero, 21 a two-byte scaled value, 22 a four-byte
	 * scaled value and 23 the raw eight-byte IEEE 754 bit pattern. The 0x7X repeat prefix works as
	 * in readIntRle.
	 */
	private static IArray readDoubleRle(BufferReader reader, int count) throws IOException {
		DoubleArray array = new DoubleArray(count);
		double []arr = array.getDatas();
		boolean []isNull = null;
		int index = reader.index;
		byte []buffer = reader.buffer;
		int repeatCount = reader.repeatCount;

		for (int i = 1; i <= count; ++i) {
			if (repeatCount > 0) {
				repeatCount--;
				if (isNull != null) {
					isNull[i] = isNull[i - 1];
				}

				arr[i] = arr[i - 1];
			} else {
				int b = buffer[index++] & 0xff;
				if ((b & 0xf0) == 112) {
					if ((b & 8) == 0) {
						repeatCount = (b & 7) + 1;
					}else {
						int b2 = buffer[index++] & 0xff;
						repeatCount = ((b & 7) << 8) + b2 + 1;
					}

					b = buffer[index++] & 0xff;
				}

				if (b == 0) {
					if (isNull == null) {
						isNull = new boolean[count + 1];
					}

					isNull[i] = true;
				} else if (b == 4) {
					arr[i] = 0;
				} else if (b == 21) {
					// The top two bits of the first byte choose the scale, and the other 14 bits
					// hold an unsigned magnitude. Scale 0 keeps the value as is, 64 divides by
					// 100, 128 divides by 10000 and 192 multiplies by 100. Example: 0x40 0x7B
					// gives n = 123 and the value 1.23.
					int scale = buffer[index] & 0xc0;
					if (scale == 0) {
						// With scale 0 the top two bits are already clear, so the plain 16-bit
						// read equals the 14-bit magnitude, at most 16383.
						int n = ((buffer[index]&0xff) << 8) | (buffer[index + 1]&0xff);
						index += 2;
						arr[i] = n;
					}else {
						int n = ((buffer[index] & 0x3f) << 8) | (buffer[index + 1]&0xff);
						index += 2;
						if (scale == 64) {
							arr[i] =  n / 100d;
						} else if (scale == 128) {
							arr[i] =  n / 10000d;
						} else {
							arr[i] = n * 100d;
						}
					}
				} else if (b == 22) {
					// The same scale bits sit on a four-byte value, leaving a 30-bit magnitude.
					// Example: 0x80 0x00 0x30 0x39 gives scale 128, n = 12345 and the value
					// 1.2345.
					int scale = buffer[index] & 0xc0;
					if (scale == 0) {
						// The first byte has its top two bits clear here, so the sign-extended
						// shift still yields a non-negative int, which is then widened to double.
						double d = (buffer[index] << 24) | ((buffer[index + 1]&0xff) << 16)
								| ((buffer[index + 2]&0xff) << 8) | (buffer[index + 3]&0xff);
						index += 4;
						arr[i] = d;
					}else {
						int n = ((buffer[index] & 0x3f) << 24) | ((buffer[index + 1]&0xff) << 16)
								| ((buffer[index + 2]&0xff) << 8) | (buffer[index + 3]&0xff);
						index += 4;
						if (scale == 64) {
							arr[i] =  n / 100d;
						} else if (scale == 128) {
							arr[i] =  n / 10000d;
						} else {
							arr[i] = n * 100d;
						}
					}
				} else if (b == 23) {
					// The eight bytes are assembled most significant first and reinterpreted as a
					// double, so any double, including NaN and infinities, round-trips exactly.
					long l64 = ((long) buffer[index] << 56) | ((long) (buffer[index + 1]&0xff) << 48)
							| ((long) (buffer[index + 2]&0xff) << 40) | ((long) (buffer[index + 3]&0xff) << 32)
							| ((long) (buffer[index + 4]&0xff) << 24) | ((buffer[index + 5]&0xff) << 16)
							| ((buffer[index + 6]&0xff) << 8) | (buffer[index + 7]&0xff);
					index += 8;
					arr[i] = Double.longBitsToDouble(l64);
				} else {
					throw new RuntimeException();
				}
			}
		}

		array.setSize(count);
		array.setSigns(isNull);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Each row is one serialized object cast to Date. A row holding any other non-null type fails
	 * with ClassCastException.
	 */
	private static IArray readDates(BufferReader reader, int count) throws IOException {
		DateArray array = new DateArray(count);
		Date []arr = array.getDatas();

		for (int i = 1; i <= count; ++i) {
			arr[i] = (Date) reader.readObject();
		}

		array.setSize(count);
		return array;
	}

	/**
	 * Each row takes 16 bytes as two big-endian longs, stored in the two parallel arrays. One flag
	 * byte follows them. When it is non-zero, count more bytes follow, one per row, and a non-zero
	 * byte makes that row null through array.set.
	 */
	private static IArray readSerialBytes(BufferReader reader, int count) throws IOException {
		SerialBytesArray array = new SerialBytesArray(count);
		long []arr1 = array.getDatas1();
		long []arr2 = array.getDatas2();

		int index = reader.index;
		byte []buffer = reader.buffer;
		for (int i = 1; i <= count; ++i) {
			arr1[i] = ((long) buffer[index] << 56) + ((long) (buffer[index + 1] & 0xff) << 48)
					+ ((long) (buffer[index + 2] & 0xff) << 40) + ((long) (buffer[index + 3] & 0xff) << 32)
					+ ((long) (buffer[index + 4] & 0xff) << 24) + ((buffer[index + 5] & 0xff) << 16)
					+ ((buffer[index + 6] & 0xff) << 8) + (buffer[index + 7] & 0xff);
			index += 8;

			arr2[i] = ((long) buffer[index] << 56) + ((long) (buffer[index + 1] & 0xff) << 48)
					+ ((long) (buffer[index + 2] & 0xff) << 40) + ((long) (buffer[index + 3] & 0xff) << 32)
					+ ((long) (buffer[index + 4] & 0xff) << 24) + ((buffer[index + 5] & 0xff) << 16)
					+ ((buffer[index + 6] & 0xff) << 8) + (buffer[index + 7] & 0xff);
			index += 8;
		}

		// A zero flag byte means no row is null, and the count per-row bytes are absent from the
		// block.
		if (buffer[index++] != 0) {
			for (int i = 1; i <= count; ++i) {
				if (buffer[index++] != 0) {
					array.set(i, null);
				}
			}
		}

		array.setSize(count);
		return array;
	}

	/**
	 * Strings are stored as serialized objects, one per row, and read in order. The cast fails
	 * with ClassCastException if a row holds another non-null type.
	 */
	private static IArray readStrings(BufferReader reader, int count) throws IOException {
		StringArray array = new StringArray(count);
		String []arr = array.getDatas();
		for (int i = 1; i <= count; ++i) {
			arr[i] = (String) reader.readObject();
		}

		array.setSize(count);
		return array;
	}

	/**
	 * The layout is count length bytes, one per row, followed by the bytes of every string back to
	 * back. Each string is built with new String(byte[], int, int), which decodes with the
	 * platform default charset. Example: lengths 2 and 3 followed by the bytes "abxyz" give "ab"
	 * and "xyz".
	 */
	private static IArray readStringsFromBytes(BufferReader reader, int count) throws IOException {
		StringArray array = new StringArray(count);
		String []arr = array.getDatas();
		int idx = reader.index;
		byte []buf = reader.buffer;
		
		byte []len = new byte[count + 1];
		// Lengths go into len[1..count] so that row i reads len[i], matching the 1-based rows.
		System.arraycopy(buf, idx, len, 1, count);
		
		idx += count;
		for (int i = 1; i <= count; ++i) {
			arr[i] = new String(buf, idx, len[i]);
			// The cursor moves by the row's length, so the next string starts right after this
			// one.
			idx += len[i];
		}

		array.setSize(count);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Builds a view over reader.buffer instead of copying the text. The length bytes are copied
	 * into the array's len table, and pos[i] records where row i starts. Example: with
	 * reader.index 10 and lengths 3 and 5, data begins at 12, so pos[1] = 12 and pos[2] = 15.
	 */
	private static IArray readByteBufferArray(BufferReader reader, int count) throws IOException {
		ByteBufferArray array = new ByteBufferArray(reader.buffer, count);
		int []pos = array.getPos();
		byte []len = array.getLen();
		int index = reader.index;
		byte []buffer = reader.buffer;
		
		System.arraycopy(buffer, index, len, 1, count);
		index += count;
		
		int offset = index;
		for (int i = 1; i <= count; ++i) {
			pos[i] = offset;
			offset += len[i];
		}
		
		array.setSize(count);
		return array;
	}
	
	/**
	 * Each row is one signed byte, so values range from -128 to 127. A flag byte follows the
	 * values. When it is non-zero, count null bytes follow and a non-zero byte marks its row null.
	 */
	private static IArray readIntBytes(BufferReader reader, int count) throws IOException {
		IntArray array = new IntArray(count);
		int []arr = array.getDatas();
		boolean []isNull = null;
		int index = reader.index;
		byte []buffer = reader.buffer;
		for (int i = 1; i <= count; ++i) {
			arr[i] = buffer[index++];
		}

		if (buffer[index++] != 0) {
			isNull = new boolean[count + 1];
			for (int i = 1; i <= count; ++i) {
				isNull[i] = buffer[index++] != 0;
			}
		}

		array.setSize(count);
		array.setSigns(isNull);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Decodes count + 1 two-byte values starting one byte before reader.index. Slot 0 takes the
	 * leading two bytes, and row i sits two bytes further each time. The null section that follows
	 * has the same flag-then-bytes form as readIntBytes.
	 */
	private static IArray readIntShorts(BufferReader reader, int count) throws IOException {
		IntArray array = new IntArray(count);
		int []arr = array.getDatas();
		boolean []isNull = null;
		byte []buffer = reader.buffer;
		int index = reader.index - 1;
		BufferUtilNormal.parseShort(buffer, index, arr, count + 1);
		// The cursor moves past all count + 1 two-byte slots, slot 0 included, to reach the null
		// flag.
		index += (count + 1) * 2;

		if (buffer[index++] != 0) {
			isNull = new boolean[count + 1];
			for (int i = 1; i <= count; ++i) {
				isNull[i] = buffer[index++] != 0;
			}
		}
		
		// Slot 0 was filled from the bytes in front of the first value. It is cleared so it holds
		// no data.
		arr[0] = 0;
		array.setSize(count);
		array.setSigns(isNull);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Same layout as readIntShorts with four-byte values, read from the readRemainingBytes copy so
	 * that row i starts at offset 4i. The null mask is attached only when the null flag is
	 * non-zero.
	 */
	private static IArray readIntInts(BufferReader reader, int count) throws IOException {
		IntArray array = new IntArray(count);
		int []arr = array.getDatas();
		boolean []isNull = null;
		byte []buffer = readRemainingBytes(reader);
		BufferUtilNormal.parseInt(buffer, arr, count + 1);
		// The null flag sits right after the count + 1 four-byte slots. For count 3 that is offset
		// 16.
		int index = (count + 1) * 4;
		
		if (buffer[index++] != 0) {
			isNull = new boolean[count + 1];
			for (int i = 1; i <= count; ++i) {
				isNull[i] = buffer[index++] != 0;
			}
			
			array.setSigns(isNull);
		}
		
		arr[0] = 0;
		array.setSize(count);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Same layout as readIntBytes, widened to long. Each value is one sign-extended byte.
	 */
	private static IArray readLongBytes(BufferReader reader, int count) throws IOException {
		LongArray array = new LongArray(count);
		long []arr = array.getDatas();
		boolean []isNull = null;
		int index = reader.index;
		byte []buffer = reader.buffer;
		for (int i = 1; i <= count; ++i) {
			arr[i] = buffer[index++];
		}

		if (buffer[index++] != 0) {
			isNull = new boolean[count + 1];
			for (int i = 1; i <= count; ++i) {
				isNull[i] = buffer[index++] != 0;
			}
		}

		array.setSize(count);
		array.setSigns(isNull);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Same layout as readIntShorts, decoded into longs from the readRemainingBytes copy, where row
	 * i starts at offset 2i.
	 */
	private static IArray readLongShorts(BufferReader reader, int count) throws IOException {
		LongArray array = new LongArray(count);
		long []arr = array.getDatas();
		boolean []isNull = null;
		byte []buffer = readRemainingBytes(reader);
		BufferUtilNormal.parseShort(buffer, arr, count + 1);
		int index = (count + 1) * 2;
		
		if (buffer[index++] != 0) {
			isNull = new boolean[count + 1];
			for (int i = 1; i <= count; ++i) {
				isNull[i] = buffer[index++] != 0;
			}
		}
		
		// Slot 0 received the bytes in front of row 1 and is reset so it carries no data.
		arr[0] = 0;
		array.setSize(count);
		array.setSigns(isNull);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Four-byte values widened to long. Row i starts at offset 4i in the readRemainingBytes copy,
	 * and the null flag follows at (count + 1) * 4.
	 */
	private static IArray readLongInts(BufferReader reader, int count) throws IOException {
		LongArray array = new LongArray(count);
		long []arr = array.getDatas();
		boolean []isNull = null;
		byte []buffer = readRemainingBytes(reader);
		BufferUtilNormal.parseInt(buffer, arr, count + 1);
		int index = (count + 1) * 4;
		
		if (buffer[index++] != 0) {
			isNull = new boolean[count + 1];
			for (int i = 1; i <= count; ++i) {
				isNull[i] = buffer[index++] != 0;
			}
			
			array.setSigns(isNull);
		}
		
		arr[0] = 0;
		array.setSize(count);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Eight-byte longs. Row i starts at offset 8i in the readRemainingBytes copy, so for count 2
	 * the null flag is at offset 24.
	 */
	private static IArray readLongLongs(BufferReader reader, int count) throws IOException {
		LongArray array = new LongArray(count);
		long []arr = array.getDatas();
		boolean []isNull = null;
		byte []buffer = readRemainingBytes(reader);
		BufferUtilNormal.parseLong(buffer, arr, count + 1);
		int index = (count + 1) * 8;
		
		if (buffer[index++] != 0) {
			isNull = new boolean[count + 1];
			for (int i = 1; i <= count; ++i) {
				isNull[i] = buffer[index++] != 0;
			}
			
			array.setSigns(isNull);
		}
		
		arr[0] = 0;
		array.setSize(count);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Eight-byte doubles decoded by BufferUtilNormal.parseDouble, using the same slot layout and
	 * null section as readLongLongs.
	 */
	private static IArray readDoubles(BufferReader reader, int count) throws IOException {
		DoubleArray array = new DoubleArray(count);
		double []arr = array.getDatas();
		boolean []isNull = null;
		byte []buffer = readRemainingBytes(reader);
		BufferUtilNormal.parseDouble(buffer, arr, count + 1);
		int index = (count + 1) * 8;
		
		if (buffer[index++] != 0) {
			isNull = new boolean[count + 1];
			for (int i = 1; i <= count; ++i) {
				isNull[i] = buffer[index++] != 0;
			}
			
			array.setSigns(isNull);
		}
		
		arr[0] = 0;
		array.setSize(count);
		array.setTemporary(false);
		return array;
	}
	
	/**
	 * Reads the dictionary header, then one code byte per row. The header has a source byte (0 for
	 * the column's dictionary, otherwise a serialized Sequence stored in the block), a type byte,
	 * a constant flag and, for a constant block, the dictionary position that every row takes. The
	 * per-row codes start at reader.index after the header.
	 */
	static IArray readDictArray(BufferReader reader, ColumnMetaData column, int count) throws IOException {
		Object dict = column.getDictArray();
		
		Object refDict = dict;
		int dictType;
		// 0: the column's own dictionary, otherwise the dictionary is stored in the block
		if (reader.read() == 0) {
			dict = refDict;
			dictType = reader.read();
			// The column's prepared array fits only when its type equals the block's type.
			// Otherwise the column's dictionary is converted to an array of the block's type.
			if (column.getDataType() != dictType) {
				dict = DataBlockType.dictToArray(column.getDict(), dictType);
			}
		} else {
			Sequence refdictSeq = (Sequence) reader.readObject();
			dictType = reader.read();
			dict = DataBlockType.dictToArray(refdictSeq, dictType);
		}

		// A constant block stores no per-row codes. Every row takes dict[constPos], or null where
		// the typed decoder treats that position as the null code.
		boolean isConst = reader.readBoolean();
		int constPos = 0;
		if (isConst) {
			constPos = reader.read();
		}

		int index = reader.index;
		byte []buffer = reader.buffer;
		
		IArray array;
		
		if (dictType == 0) { // untyped dictionary takes the column's type
			dictType = column.getDataType();
		}
		// The type picks the typed decoder, and the cast of dict must match it. An array of
		// another element type would throw ClassCastException. Types without a typed decoder fall
		// back to objects, as 126 does.
		switch (dictType) {
		case 16:
		case 17:
		case 18:
		case 20:
			array = readIntDict((int[])dict, index, buffer, isConst, constPos, count);
			break;
		case 32:
		case 33:
		case 34:
		case 36:
		case 40:
			array = readLongDict((long[])dict, index, buffer, isConst, constPos, count);
			break;
		case 48:
		case 56:
			array = readDoubleDict((double[])dict, index, buffer, isConst, constPos, count);
			break;
		case 80:
		case 81:
			array = readStringDict((String[])dict, index, buffer, isConst, constPos, count);
			break;
		case 64:
			array = readDateDict((Date[])dict, index, buffer, isConst, constPos, count);
			break;
		case 70:
			array = readSerialBytesDict((SerialBytes[])dict, index, buffer, isConst, constPos, count);
			break;
		case 126:
			array = readObjectDict((Object[])dict, index, buffer, isConst, constPos, count);
			break;
		default:
			array = readObjectDict((Object[])dict, index, buffer, isConst, constPos, count);
			break;
		}

		array.setSize(count);
		return array;
	}

	// 只读取匹配位置的数据，数组长度仍为count
	public static IArray readArray(BufferReader reader, ColumnMetaData column, IArray match, int count) throws IOException {
		// A BoolArray with no null mask already holds usable flags. Any other match array is
		// converted through isTrue, so only positions that are true count as matched.
		boolean []matchArray;
		if (match instanceof BoolArray && ((BoolArray)match).getSigns() == null) {
			matchArray = ((BoolArray)match).getDatas();
		} else {
			matchArray = match.isTrue().getDatas();
		}
		
		byte dt = reader.readByte();
		IArray array;
		// The dispatch mirrors the full read. Types 17 and 33 reuse the full decoders, which fill
		// every row whatever the mask. Type 81 always builds Strings, since this entry has no
		// isTemp parameter.
		switch (dt) {
		case 16:
			array = readIntRle(reader, matchArray, count);
			break;
		case 17:
			array = readIntBytes(reader, count);
			break;
		case 18:
			array = readIntShorts(reader, matchArray, count);
			break;
		case 20:
			array = readIntInts(reader, matchArray, count);
			break;
		case 32:
			array = readLongRle(reader, matchArray, count);
			break;
		case 33:
			array = readLongBytes(reader, count);
			break;
		case 34:
			array = readLongShorts(reader, matchArray, count);
			break;
		case 36:
			array = readLongInts(reader, matchArray, count);
			break;
		case 40:
			array = readLongLongs(reader, matchArray, count);
			break;
		case 48:
			array = readDoubleRle(reader, matchArray, count);
			break;
		case 56:
			array = readDoubles(reader, matchArray, count);
			break;
		case 80:
			array = readStrings(reader, matchArray, count);
			break;
		case 81:
			array = readStringsFromBytes(reader, matchArray, count);
			break;
		case 64:
			array = readDates(reader, matchArray, count);
			break;
		case 70:
			array = readSerialBytes(reader, matchArray, count);
			break;
		case 0:
			// Type 0 reads no bytes, so the mask plays no part.
			array = new ObjectArray(count);
			array.setSize(count);
			break;
		case 126:
			return readObjects(reader, matchArray, count);
		case 127:
			array = readDictArray(reader, column, matchArray, count);
			break;
		case 3:
			array = readSeries(reader, matchArray, count);
			break;
		default:
			throw new RuntimeException();
		}

		// As in the full read, a type-126 column gets an ObjectArray back.
		if (column.getDataType() == 126) {
			return array.toObjectArray();
		} else {
			return array;
		}
	}

	/**
	 * Unmatched rows are still passed over with skipObject, so the reader lands on the next row's
	 * object. Their slots stay unset.
	 */
	private static IArray readObjects(BufferReader reader, boolean []match, int count) throws IOException {
		ObjectArray array = new ObjectArray(count);
		Object []arr = array.getDatas();
		for (int i = 1; i <= count; ++i) {
			if (match[i]) {
				arr[i] = reader.readObject();
			} else {
				reader.skipObject();
			}
		}

		array.setSize(count);
		return array;
	}
	
	/**
	 * Works like readIntRle, but the value bytes of unmatched rows are not assembled. The cursor
	 * still advances by each tag's full width, so later rows stay aligned.
	 */
	private static IArray readIntRle(BufferReader reader, boolean []matchArray, int count) throws IOException {
		IntArray array = new IntArray(count);
		int []arr = array.getDatas();
		boolean []isNull = null;
		int index = reader.index;
		byte []buffer = reader.buffer;
		int repeatCount = reader.repeatCount;

		for (int i = 1; i <= count; ++i) {
			if (repeatCount > 0) {
				repeatCount--;
				if (isNull != null) {
					isNull[i] = isNull[i - 1];
				}

				arr[i] = arr[i - 1];
			} else {
				// The mask flag is copied into a local variable so a repeat prefix can override it
				// for this one row.
				boolean match = matchArray[i];
				int b = buffer[index++] & 0xff;
				if ((b & 0xf0) == 112) {
					// The run's value is copied into the following rows by arr[i] = arr[i - 1]. It
					// must therefore be decoded even when this row is not matched, or matched rows
					// later in the run would receive 0.
					match = true;
					if ((b & 8) == 0) {
						repeatCount = (b & 7) + 1;
					}else {
						int b2 = buffer[index++] & 0xff;
						repeatCount = ((b & 7) << 8) + b2 + 1;
					}

					b = buffer[index++] & 0xff;
				}

				if (b == 0) {
					if (isNull == null) {
						isNull = new boolean[count + 1];
					}

					isNull[i] = true;
				} else if (b == 16) {
					if (match) {
						arr[i] = ((buffer[index]&0xff) << 8) | (buffer[index + 1]&0xff);
					}
					
					index += 2;
				} else if (b == 17) {
					if (match) {
						arr[i] = (buffer[index] << 24) | ((buffer[index + 1] & 0xff) << 16)
								| ((buffer[index + 2] & 0xff) << 8) | (buffer[index + 3] & 0xff);
					}
					
					index += 4;
				} else if ((b & 0xf0) == 128) {
					// Nibble values need no extra byte and are stored whatever the mask. Null
					// flags are also set for unmatched rows.
					arr[i] = b & 0xf;
				} else if ((b & 0xf0) == 144) {
					if (match) {
						arr[i] = ((b & 0xf) << 8) | (buffer[index]&0xff);
					}
					
					index++;
				} else {
					throw new RuntimeException();
				}
			}
		}

		array.setSize(count);
		array.setSigns(isNull);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Masked counterpart of readLongRle. It skips the value bytes of unmatched rows in the same
	 * way as the masked readIntRle, and decodes any value that starts a run.
	 */
	private static IArray readLongRle(BufferReader reader, boolean []matchArray, int count) throws IOException {
		LongArray array = new LongArray(count);
		long []arr = array.getDatas();
		boolean []isNull = null;
		int index = reader.index;
		byte []buffer = reader.buffer;
		int repeatCount = reader.repeatCount;

		for (int i = 1; i <= count; ++i) {
			boolean match = matchArray[i];
			if (repeatCount > 0) {
				repeatCount--;
				if (isNull != null) {
					isNull[i] = isNull[i - 1];
				}

				arr[i] = arr[i - 1];
			} else {
				int b = buffer[index++] & 0xff;
				if ((b & 0xf0) == 112) {
					// Forced to true so the run's value exists for arr[i - 1] copies in later
					// rows, as in the masked int decoder.
					match = true;
					if ((b & 8) == 0) {
						repeatCount = (b & 7) + 1;
					}else {
						int b2 = buffer[index++] & 0xff;
						repeatCount = ((b & 7) << 8) + b2 + 1;
					}

					b = buffer[index++] & 0xff;
				}

				if (b == 0) {
					if (isNull == null) {
						isNull = new boolean[count + 1];
					}

					isNull[i] = true;
				} else if (b == 16) {
					if (match) {
						arr[i] = ((buffer[index] & 0xff) << 8) + (buffer[index + 1] & 0xff);
					}
					
					index += 2;
				} else if (b == 17) {
					if (match) {
						arr[i] = (buffer[index] << 24) + ((buffer[index + 1] & 0xff) << 16)
								+ ((buffer[index + 2] & 0xff) << 8) + (buffer[index + 3] & 0xff);
					}
					
					index += 4;
				} else if ((b & 0xf0) == 128) {
					arr[i] = b & 0xf;
				} else if ((b & 0xf0) == 144) {
					if (match) {
						arr[i] = ((b & 0xf) << 8) + (buffer[index] & 0xff);
					}
					
					index++;
				} else if (b == 3) {
					arr[i] = 0;
				} else if (b == 18) {
					if (match) {
						arr[i] = ((buffer[index] & 0xff) << 8) + (buffer[index + 1] & 0xff);
					}
					
					index += 2;
				} else if (b == 19) {
					if (match) {
						arr[i] = (buffer[index] << 24) + ((buffer[index + 1] & 0xff) << 16)
								+ ((buffer[index + 2] & 0xff) << 8) + (buffer[index + 3] & 0xff);
					}
					
					index += 4;
				} else if (b == 20) {
					if (match) {
						arr[i] = ((long) buffer[index] << 56) + ((long) (buffer[index + 1] & 0xff) << 48)
								+ ((long) (buffer[index + 2] & 0xff) << 40) + ((long) (buffer[index + 3] & 0xff) << 32)
								+ ((long) (buffer[index + 4] & 0xff) << 24) + ((buffer[index + 5] & 0xff) << 16)
								+ ((buffer[index + 6] & 0xff) << 8) + (buffer[index + 7] & 0xff);
					}
					
					index += 8;
				} else {
					throw new RuntimeException();
				}
			}
		}

		array.setSize(count);
		array.setSigns(isNull);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Masked counterpart of readDoubleRle. Unmatched scaled and raw values only move the cursor,
	 * by 2, 4 or 8 bytes depending on the tag.
	 */
	private static IArray readDoubleRle(BufferReader reader, boolean []matchArray, int count) throws IOException {
		DoubleArray array = new DoubleArray(count);
		double []arr = array.getDatas();
		boolean []isNull = null;
		int index = reader.index;
		byte []buffer = reader.buffer;
		int repeatCount = reader.repeatCount;

		for (int i = 1; i <= count; ++i) {
			boolean match = matchArray[i];
			if (repeatCount > 0) {
				repeatCount--;
				if (isNull != null) {
					isNull[i] = isNull[i - 1];
				}

				arr[i] = arr[i - 1];
			} else {
				int b = buffer[index++] & 0xff;
				if ((b & 0xf0) == 112) {
					// Forced to true because the following rows in the run copy this row's value.
					match = true;
					if ((b & 8) == 0) {
						repeatCount = (b & 7) + 1;
					}else {
						int b2 = buffer[index++] & 0xff;
						repeatCount = ((b & 7) << 8) + b2 + 1;
					}

					b = buffer[index++] & 0xff;
				}

				if (b == 0) {
					if (isNull == null) {
						isNull = new boolean[count + 1];
					}

					isNull[i] = true;
				} else if (b == 4) {
					arr[i] = 0;
				} else if (b == 21) {
					// An unmatched two-byte value only moves the cursor. Its scale bits need not
					// be read, since the width is fixed by the tag.
					if (!match) {
						index += 2;
					}else {
						int scale = buffer[index] & 0xc0;
						if (scale == 0) {
							int n = ((buffer[index]&0xff) << 8) | (buffer[index + 1]&0xff);
							index += 2;
							arr[i] = n;
						}else {
							int n = ((buffer[index] & 0x3f) << 8) | (buffer[index + 1]&0xff);
							index += 2;
							if (scale == 64) {
								arr[i] =  n / 100d;
							} else if (scale == 128) {
								arr[i] =  n / 10000d;
							} else {
								arr[i] = n * 100d;
							}
						}
					}
				} else if (b == 22) {
					if (!match) {
						index += 4;
					}else {
						int scale = buffer[index] & 0xc0;
						if (scale == 0) {
							double d = (buffer[index] << 24) | ((buffer[index + 1]&0xff) << 16)
									| ((buffer[index + 2]&0xff) << 8) | (buffer[index + 3]&0xff);
							index += 4;
							arr[i] = d;
						}else {
							int n = ((buffer[index] & 0x3f) << 24) | ((buffer[index + 1]&0xff) << 16)
									| ((buffer[index + 2]&0xff) << 8) | (buffer[index + 3]&0xff);
							index += 4;
							if (scale == 64) {
								arr[i] =  n / 100d;
							} else if (scale == 128) {
								arr[i] =  n / 10000d;
							} else {
								arr[i] = n * 100d;
							}
						}
					}
				} else if (b == 23) {
					// Raw doubles of unmatched rows are skipped as a whole eight-byte unit.
					if (!match) {
						index += 8;
					}else {
						long l64 = ((long) buffer[index] << 56) | ((long) (buffer[index + 1]&0xff) << 48)
								| ((long) (buffer[index + 2]&0xff) << 40) | ((long) (buffer[index + 3]&0xff) << 32)
								| ((long) (buffer[index + 4]&0xff) << 24) | ((buffer[index + 5]&0xff) << 16)
								| ((buffer[index + 6]&0xff) << 8) | (buffer[index + 7]&0xff);
						index += 8;
						arr[i] = Double.longBitsToDouble(l64);
					}
				} else {
					throw new RuntimeException();
				}
			}
		}

		array.setSize(count);
		array.setSigns(isNull);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Unmatched rows are skipped with skipObject, so no Date is built for them, but the reader
	 * still steps over their bytes.
	 */
	private static IArray readDates(BufferReader reader, boolean []match, int count) throws IOException {
		DateArray array = new DateArray(count);
		Date []arr = array.getDatas();

		for (int i = 1; i <= count; ++i) {
			if (match[i]) {
				arr[i] = (Date) reader.readObject();
			} else {
				reader.skipObject();
			}
		}

		array.setSize(count);
		return array;
	}
	
	/**
	 * Unmatched rows skip their 16 bytes. The null section is applied to every row, so a null row
	 * becomes null even when it is unmatched.
	 */
	private static IArray readSerialBytes(BufferReader reader, boolean []match, int count) throws IOException {
		SerialBytesArray array = new SerialBytesArray(count);
		long []arr1 = array.getDatas1();
		long []arr2 = array.getDatas2();

		int index = reader.index;
		byte []buffer = reader.buffer;
		for (int i = 1; i <= count; ++i) {
			if (match[i]) {
				arr1[i] = ((long) buffer[index] << 56) + ((long) (buffer[index + 1] & 0xff) << 48)
						+ ((long) (buffer[index + 2] & 0xff) << 40) + ((long) (buffer[index + 3] & 0xff) << 32)
						+ ((long) (buffer[index + 4] & 0xff) << 24) + ((buffer[index + 5] & 0xff) << 16)
						+ ((buffer[index + 6] & 0xff) << 8) + (buffer[index + 7] & 0xff);
				index += 8;
	
				arr2[i] = ((long) buffer[index] << 56) + ((long) (buffer[index + 1] & 0xff) << 48)
						+ ((long) (buffer[index + 2] & 0xff) << 40) + ((long) (buffer[index + 3] & 0xff) << 32)
						+ ((long) (buffer[index + 4] & 0xff) << 24) + ((buffer[index + 5] & 0xff) << 16)
						+ ((buffer[index + 6] & 0xff) << 8) + (buffer[index + 7] & 0xff);
				index += 8;
			} else {
				index += 16;
			}
		}

		if (buffer[index++] != 0) {
			for (int i = 1; i <= count; ++i) {
				if (buffer[index++] != 0) {
					array.set(i, null);
				}
			}
		}

		array.setSize(count);
		return array;
	}

	private static IArray readStrings(BufferReader reader, boolean []match, int count) throws IOException {
		StringArray array = new StringArray(count);
		String []arr = array.getDatas();
		for (int i = 1; i <= count; ++i) {
			if (match[i]) {
				arr[i] = (String) reader.readObject();
			} else {
				reader.skipObject();
			}
		}

		array.setSize(count);
		return array;
	}

	/**
	 * The length of every row is needed to find where the next string starts. Only the building of
	 * Strings is limited to matched rows.
	 */
	private static IArray readStringsFromBytes(BufferReader reader, boolean []match, int count) throws IOException {
		StringArray array = new StringArray(count);
		String []arr = array.getDatas();
		int idx = reader.index;
		byte []buf = reader.buffer;
		
		byte []len = new byte[count + 1];
		System.arraycopy(buf, idx, len, 1, count);
		idx += count;
		
		for (int i = 1; i <= count; ++i) {
			if (match[i]) {
				arr[i] = new String(buf, idx, len[i]);
			}
			
			idx += len[i];
		}

		array.setSize(count);
		array.setTemporary(false);
		return array;
	}
	

	/**
	 * Reads reader.buffer directly. Row 1 starts at reader.index + 1, and each later row is two
	 * bytes further, the same place the unmasked decoder uses. Each value takes the second byte as
	 * its high, sign-extended half and the first byte as its low half.
	 */
	private static IArray readIntShorts(BufferReader reader, boolean []match, int count) throws IOException {
		IntArray array = new IntArray(count);
		int []arr = array.getDatas();
		byte []buffer = reader.buffer;
		int offset = reader.index - 1 + 2;
		for (int i = 1; i <= count; ++i) {
			if (match[i]) {
				arr[i] = (buffer[offset + 1] << 8) | (buffer[offset] & 0xff);
			}
			
			offset += 2;
		}

		// The null flag follows the last row, so the offset after the loop already points at it.
		int index = offset;
		if (buffer[index++] != 0) {
			boolean []isNull = new boolean[count + 1];
			for (int i = 1; i <= count; ++i) {
				isNull[i] = buffer[index++] != 0;
			}
			
			array.setSigns(isNull);
		}

		array.setSize(count);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Works on the readRemainingBytes copy, where row i starts at 4i. Each matched row is decoded
	 * in place by BufferUtilNormal.parseInt, and offset moves past every row whether matched or
	 * not.
	 */
	private static IArray readIntInts(BufferReader reader, boolean []match, int count) throws IOException {
		IntArray array = new IntArray(count);
		int []arr = array.getDatas();
		byte []buffer = readRemainingBytes(reader);
		int offset = 4;
		for (int i = 1; i <= count; ++i) {
			if (match[i]) {
				arr[i] = BufferUtilNormal.parseInt(buffer, offset);
			}
			
			offset += 4;
		}

		int index = offset;
		if (buffer[index++] != 0) {
			boolean []isNull = new boolean[count + 1];
			for (int i = 1; i <= count; ++i) {
				isNull[i] = buffer[index++] != 0;
			}
			
			array.setSigns(isNull);
		}

		array.setSize(count);
		array.setTemporary(false);
		return array;
	}
	
	/**
	 * Two-byte rows widened to long. Offset starts at 2, which is row 1 in the readRemainingBytes
	 * copy.
	 */
	private static IArray readLongShorts(BufferReader reader, boolean []match, int count) throws IOException {
		LongArray array = new LongArray(count);
		long []arr = array.getDatas();
		byte []buffer = readRemainingBytes(reader);
		int offset = 2;
		for (int i = 1; i <= count; ++i) {
			if (match[i]) {
				arr[i] = BufferUtilNormal.parseShort(buffer, offset);
			}
			
			offset += 2;
		}

		int index = offset;
		if (buffer[index++] != 0) {
			boolean []isNull = new boolean[count + 1];
			for (int i = 1; i <= count; ++i) {
				isNull[i] = buffer[index++] != 0;
			}
			
			array.setSigns(isNull);
		}

		array.setSize(count);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Four-byte rows widened to long, with row 1 at offset 4 in the readRemainingBytes copy.
	 */
	private static IArray readLongInts(BufferReader reader, boolean []match, int count) throws IOException {
		LongArray array = new LongArray(count);
		long []arr = array.getDatas();
		byte []buffer = readRemainingBytes(reader);
		int offset = 4;
		for (int i = 1; i <= count; ++i) {
			if (match[i]) {
				arr[i] = BufferUtilNormal.parseInt(buffer, offset);
			}
			
			offset += 4;
		}

		int index = offset;
		if (buffer[index++] != 0) {
			boolean []isNull = new boolean[count + 1];
			for (int i = 1; i <= count; ++i) {
				isNull[i] = buffer[index++] != 0;
			}
			
			array.setSigns(isNull);
		}

		array.setSize(count);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Eight-byte long rows, with row 1 at offset 8. Unmatched rows stay 0, and their null flags
	 * are still recorded.
	 */
	private static IArray readLongLongs(BufferReader reader, boolean []match, int count) throws IOException {
		LongArray array = new LongArray(count);
		long []arr = array.getDatas();
		byte []buffer = readRemainingBytes(reader);
		int offset = 8;
		for (int i = 1; i <= count; ++i) {
			if (match[i]) {
				arr[i] = BufferUtilNormal.parseLong(buffer, offset);
			}
			
			offset += 8;
		}

		int index = offset;
		if (buffer[index++] != 0) {
			boolean []isNull = new boolean[count + 1];
			for (int i = 1; i <= count; ++i) {
				isNull[i] = buffer[index++] != 0;
			}
			
			array.setSigns(isNull);
		}

		array.setSize(count);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Eight-byte double rows, with row 1 at offset 8 in the readRemainingBytes copy.
	 */
	private static IArray readDoubles(BufferReader reader, boolean []match, int count) throws IOException {
		DoubleArray array = new DoubleArray(count);
		double []arr = array.getDatas();
		byte []buffer = readRemainingBytes(reader);
		int offset = 8;
		for (int i = 1; i <= count; ++i) {
			if (match[i]) {
				arr[i] = BufferUtilNormal.parseDouble(buffer, offset);
			}
			
			offset += 8;
		}

		int index = offset;
		if (buffer[index++] != 0) {
			boolean []isNull = new boolean[count + 1];
			for (int i = 1; i <= count; ++i) {
				isNull[i] = buffer[index++] != 0;
			}
			
			array.setSigns(isNull);
		}

		array.setSize(count);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Reads the same header as the unmasked dictionary read. The typed decoders below skip the
	 * code byte of each unmatched row. No setSize is applied here, because the typed decoders
	 * build their arrays with count rows.
	 */
	private static IArray readDictArray(BufferReader reader, ColumnMetaData column, boolean []match, int count) throws IOException {
		Object dict = column.getDictArray();
		
		Object refDict = dict;
		int dictType;
		// 0: the column's own dictionary, otherwise the dictionary is stored in the block
		if (reader.read() == 0) {
			dict = refDict;
			dictType = reader.read();
			if (column.getDataType() != dictType) {
				dict = DataBlockType.dictToArray(column.getDict(), dictType);
			}
		} else {
			Sequence refdictSeq = (Sequence) reader.readObject();
			dictType = reader.read();
			dict = DataBlockType.dictToArray(refdictSeq, dictType);
		}

		boolean isConst = reader.readBoolean();
		int constPos = 0;
		if (isConst) {
			constPos = reader.read();
		}

		int index = reader.index;
		byte []buffer = reader.buffer;
		
		IArray array;
		
		if (dictType == 0) { // untyped dictionary takes the column's type
			dictType = column.getDataType();
		}
		switch (dictType) {
		case 16:
		case 17:
		case 18:
		case 20:
			array = readIntDict((int[])dict, index, buffer, isConst, constPos, match, count);
			break;
		case 32:
		case 33:
		case 34:
		case 36:
		case 40:
			array = readLongDict((long[])dict, index, buffer, isConst, constPos, match, count);
			break;
		case 48:
		case 56:
			array = readDoubleDict((double[])dict, index, buffer, isConst, constPos, match, count);
			break;
		case 80:
		case 81:
			array = readStringDict((String[])dict, index, buffer, isConst, constPos, match, count);
			break;
		case 64:
			array = readDateDict((Date[])dict, index, buffer, isConst, constPos, match, count);
			break;
		case 70:
			array = readSerialBytesDict((SerialBytes[])dict, index, buffer, isConst, constPos, match, count);
			break;
		case 126:
			array = readObjectDict((Object[])dict, index, buffer, isConst, constPos, match, count);
			break;
		default:
			array = readObjectDict((Object[])dict, index, buffer, isConst, constPos, match, count);
			break;
		}

		return array;
	}

	/**
	 * dict[0] is not a value but the code that stands for null. A dict[0] of zero or below means
	 * no code is null, and the loop skips the comparison. Example: dict {3, 10, 20} with codes 1,
	 * 3, 2 gives 10, null, 20.
	 */
	private static IntArray readIntDict(int []dict, int index, byte []buffer, boolean isConst, int constPos, 
			int count) {
		int[] array = new int[count + 1];
		boolean[] sign = null;
		int nullPos = dict[0];

		if (isConst) {
			// A constant block whose position equals the null code makes every row null. Otherwise
			// Arrays.fill writes the constant into every slot, slot 0 included.
			if (constPos == dict[0]) {
				sign = new boolean[count + 1];
				Arrays.fill(sign, true);
			} else {
				Arrays.fill(array, dict[constPos]);
			}
		} else {
			if (nullPos > 0) {
				for (int i = 1; i <= count; ++i) {
					// Each code is one byte and is used directly as the dictionary position.
					int pos = buffer[index++];
					if (pos == nullPos) {
						if (sign == null) {
							sign = new boolean[count + 1];
						}

						sign[i] = true;
					} else {
						array[i] = dict[pos];
					}
				}
			} else {
				for (int i = 1; i <= count; ++i) {
					int pos = buffer[index++];
					array[i] = dict[pos];
				}
			}
		}

		return new IntArray(array, sign, count);
	}

	/**
	 * Same rules as readIntDict. dict[0] is narrowed to int so it can be compared with the
	 * one-byte codes.
	 */
	private static LongArray readLongDict(long []dict, int index, byte []buffer, boolean isConst, int constPos, 
			int count) {
		long []array = new long[count + 1];
		boolean []sign = null;
		int nullPos = (int)dict[0];

		if (isConst) {
			if (constPos == dict[0]) {
				sign = new boolean[count + 1];
				Arrays.fill(sign, true);
			} else {
				Arrays.fill(array, dict[constPos]);
			}
		} else {
			if (nullPos > 0) {
				for (int i = 1; i <= count; ++i) {
					int pos = buffer[index++];
					if (pos == nullPos) {
						if (sign == null) {
							sign = new boolean[count + 1];
						}

						sign[i] = true;
					} else {
						array[i] = dict[pos];
					}
				}
			} else {
				for (int i = 1; i <= count; ++i) {
					int pos = buffer[index++];
					array[i] = dict[pos];
				}
			}
		}

		return new LongArray(array, sign, count);
	}
	
	// keeps the dictionary positions instead of expanding the values
	protected static DoubleArray readDoubleArrayByDict2(double []dict, int index, byte []buffer, 
			boolean isConst, int constPos, int count) {
		// Null rows get position 0. sign reports whether any row may be null, and it is true
		// whenever the dictionary has a null code, even if no row uses it. A constant null block
		// leaves every position at 0.
		boolean sign = false;
		byte []posArr = new byte[count + 1];
		int nullPos = (int)dict[0];

		if (isConst) {
			if (constPos == dict[0]) {
				sign = true;
			} else {
				Arrays.fill(posArr, (byte)constPos);
				// Arrays.fill also wrote slot 0, which is reset so that slot keeps position 0.
				posArr[0] = 0;
			}
		} else {
			if (nullPos > 0) {
				sign = true;
				for (int i = 1; i <= count; ++i) {
					byte pos = buffer[index++];
					if (pos == nullPos) {
						posArr[i] = 0;
					} else {
						posArr[i] = pos;
					}
				}
			} else {
				// With no null code, the code bytes are copied as they are into positions
				// 1..count.
				System.arraycopy(buffer, index, posArr, 1, count);
			}
		}

		return new DoubleDictArray(dict, posArr, sign);
	}

	/**
	 * Same rules as readIntDict on double values. A constant non-null value is written to slots
	 * 1..count only.
	 */
	private static DoubleArray readDoubleDict(double []dict, int index, byte []buffer, boolean isConst, int constPos, 
			int count) {
		double []array = new double[count + 1];
		boolean []sign = null;
		int nullPos = (int)dict[0];

		if (isConst) {
			if (constPos == dict[0]) {
				sign = new boolean[count + 1];
				Arrays.fill(sign, true);
			} else {
				double dv = dict[constPos];
				for (int i = 1; i <= count; ++i) {
					array[i] = dv;
				}
			}
		} else {
			if (nullPos > 0) {
				for (int i = 1; i <= count; ++i) {
					int pos = buffer[index++];
					if (pos == nullPos) {
						if (sign == null) {
							sign = new boolean[count + 1];
						}

						sign[i] = true;
					} else {
						array[i] = dict[pos];
					}
				}
			} else {
				for (int i = 1; i <= count; ++i) {
					int pos = buffer[index++];
					array[i] = dict[pos];
				}
			}
		}

		return new DoubleArray(array, sign, count);
	}

	/**
	 * Dates have no null code check. A row gets whatever dict holds at its position, including
	 * null entries.
	 */
	private static DateArray readDateDict(Date []dict, int index, byte []buffer, boolean isConst, int constPos, 
			int count) {
		Date []array = new Date[count + 1];

		if (isConst) {
			// The constant entry is read once and shared by every row.
			Date dv = dict[constPos];
			for (int i = 1; i <= count; ++i) {
				array[i] = dv;
			}
		} else {
			for (int i = 1; i <= count; ++i) {
				int pos = buffer[index++];
				array[i] = dict[pos];
			}
		}

		return new DateArray(array, count);
	}

	/**
	 * Same as readDateDict for Strings. Rows referring to the same position share one String
	 * instance.
	 */
	private static StringArray readStringDict(String []dict, int index, byte []buffer, boolean isConst, int constPos, 
			int count) {
		String []array = new String[count + 1];

		if (isConst) {
			String sv = dict[constPos];
			for (int i = 1; i <= count; ++i) {
				array[i] = sv;
			}
		} else {
			for (int i = 1; i <= count; ++i) {
				int pos = buffer[index++];
				array[i] = dict[pos];
			}
		}

		return new StringArray(array, count);
	}

	/**
	 * A null dictionary entry becomes the pair 0, 0 in both arrays, and no null mask is produced.
	 * Each non-null entry is split into its two long halves.
	 */
	private static SerialBytesArray readSerialBytesDict(SerialBytes []dict, int index, byte []buffer, boolean isConst, 
			int constPos, int count) {
		long []array1 = new long[count + 1];
		long []array2 = new long[count + 1];
		if (isConst) {
			SerialBytes sv = dict[constPos];
			if (sv == null) {
				for (int i = 1; i <= count; ++i) {
					array1[i] = 0;
					array2[i] = 0;
				}
			} else {
				for (int i = 1; i <= count; ++i) {
					array1[i] = sv.getValue1();
					array2[i] = sv.getValue2();
				}
			}
		} else {
			for (int i = 1; i <= count; ++i) {
				int pos = buffer[index++];
				SerialBytes sb = dict[pos];
				if (sb == null) {
					array1[i] = 0;
					array2[i] = 0;
				} else {
					array1[i] = sb.getValue1();
					array2[i] = sb.getValue2();
				}
			}
		}

		return new SerialBytesArray(array1, array2, count);
	}

	/**
	 * Same position lookup for untyped dictionaries. Each row refers to the dictionary's object,
	 * with no copy taken.
	 */
	private static ObjectArray readObjectDict(Object []dict, int index, byte []buffer, boolean isConst, int constPos, 
			int count) {
		Object []array = new Object[count + 1];
		if (isConst) {
			Object sv = dict[constPos];
			for (int i = 1; i <= count; ++i) {
				array[i] = sv;
			}
		} else {
			for (int i = 1; i <= count; ++i) {
				int pos = buffer[index++];
				array[i] = dict[pos];
			}
		}

		return new ObjectArray(array, count);
	}

	/**
	 * Masked readIntDict: the code byte of an unmatched row is skipped and its slot stays 0. A
	 * constant block ignores the mask and fills every row.
	 */
	private static IntArray readIntDict(int []dict, int index, byte []buffer, boolean isConst, int constPos, 
			boolean []match, int count) {
		int[] array = new int[count + 1];
		boolean[] sign = null;
		int nullPos = dict[0];

		if (isConst) {
			if (constPos == dict[0]) {
				sign = new boolean[count + 1];
				Arrays.fill(sign, true);
			} else {
				Arrays.fill(array, dict[constPos]);
			}
		} else {
			if (nullPos > 0) {
				for (int i = 1; i <= count; ++i) {
					if (match[i]) {
						int pos = buffer[index++];
						if (pos == nullPos) {
							if (sign == null) {
								sign = new boolean[count + 1];
							}

							sign[i] = true;
						} else {
							array[i] = dict[pos];
						}
					} else {
						index++;
					}
				}
			} else {
				for (int i = 1; i <= count; ++i) {
					if (match[i]) {
						int pos = buffer[index++];
						array[i] = dict[pos];
					} else {
						index++;
					}
				}
			}
		}

		return new IntArray(array, sign, count);
	}
	
	/**
	 * Masked readLongDict: unmatched rows advance past one code byte and keep 0.
	 */
	private static LongArray readLongDict(long []dict, int index, byte []buffer, boolean isConst, int constPos, 
			boolean []match, int count) {
		long []array = new long[count + 1];
		boolean []sign = null;
		int nullPos = (int)dict[0];

		if (isConst) {
			if (constPos == dict[0]) {
				sign = new boolean[count + 1];
				Arrays.fill(sign, true);
			} else {
				Arrays.fill(array, dict[constPos]);
			}
		} else {
			if (nullPos > 0) {
				for (int i = 1; i <= count; ++i) {
					if (match[i]) {
						int pos = buffer[index++];
						if (pos == nullPos) {
							if (sign == null) {
								sign = new boolean[count + 1];
							}

							sign[i] = true;
						} else {
							array[i] = dict[pos];
						}
					} else {
						index++;
					}
				}
			} else {
				for (int i = 1; i <= count; ++i) {
					if (match[i]) {
						int pos = buffer[index++];
						array[i] = dict[pos];
					} else {
						index++;
					}
				}
			}
		}

		return new LongArray(array, sign, count);
	}
	
	/**
	 * Unmatched rows keep position 0 when the dictionary has a null code. Without a null code, all
	 * code bytes are copied regardless of the mask.
	 */
	protected static DoubleArray readDoubleArrayByDict2(double []dict, int index, byte []buffer, 
			boolean isConst, int constPos, boolean []match, int count) {
		boolean sign = false;
		byte []posArr = new byte[count + 1];
		int nullPos = (int)dict[0];

		if (isConst) {
			if (constPos == dict[0]) {
				sign = true;
			} else {
				Arrays.fill(posArr, (byte)constPos);
				posArr[0] = 0;
			}
		} else {
			if (nullPos > 0) {
				sign = true;
				for (int i = 1; i <= count; ++i) {
					if (match[i]) {
						byte pos = buffer[index++];
						if (pos == nullPos) {
							posArr[i] = 0;
						} else {
							posArr[i] = pos;
						}
					} else {
						index++;
					}
				}
			} else {
				System.arraycopy(buffer, index, posArr, 1, count);
			}
		}

		return new DoubleDictArray(dict, posArr, sign);
	}

	/**
	 * Masked readDoubleDict: unmatched rows keep 0.0 with no null flag.
	 */
	private static DoubleArray readDoubleDict(double []dict, int index, byte []buffer, boolean isConst, int constPos, 
			boolean []match, int count) {
		double []array = new double[count + 1];
		boolean []sign = null;
		int nullPos = (int)dict[0];

		if (isConst) {
			if (constPos == dict[0]) {
				sign = new boolean[count + 1];
				Arrays.fill(sign, true);
			} else {
				double dv = dict[constPos];
				for (int i = 1; i <= count; ++i) {
					array[i] = dv;
				}
			}
		} else {
			if (nullPos > 0) {
				for (int i = 1; i <= count; ++i) {
					if (match[i]) {
						int pos = buffer[index++];
						if (pos == nullPos) {
							if (sign == null) {
								sign = new boolean[count + 1];
							}

							sign[i] = true;
						} else {
							array[i] = dict[pos];
						}
					} else {
						index++;
					}
				}
			} else {
				for (int i = 1; i <= count; ++i) {
					if (match[i]) {
						int pos = buffer[index++];
						array[i] = dict[pos];
					} else {
						index++;
					}
				}
			}
		}

		return new DoubleArray(array, sign, count);
	}

	/**
	 * Masked readDateDict: unmatched rows stay null, and their code bytes are skipped.
	 */
	private static DateArray readDateDict(Date []dict, int index, byte []buffer, boolean isConst, int constPos, 
			boolean []match, int count) {
		Date []array = new Date[count + 1];

		if (isConst) {
			Date dv = dict[constPos];
			for (int i = 1; i <= count; ++i) {
				array[i] = dv;
			}
		} else {
			for (int i = 1; i <= count; ++i) {
				if (match[i]) {
					int pos = buffer[index++];
					array[i] = dict[pos];
				} else {
					index++;
				}
			}
		}

		return new DateArray(array, count);
	}

	/**
	 * Masked readSerialBytesDict: unmatched rows stay 0, 0 in both arrays.
	 */
	private static SerialBytesArray readSerialBytesDict(SerialBytes []dict, int index, byte []buffer, boolean isConst, 
			int constPos, boolean []match, int count) {
		long []array1 = new long[count + 1];
		long []array2 = new long[count + 1];
		if (isConst) {
			SerialBytes sv = dict[constPos];
			if (sv == null) {
				for (int i = 1; i <= count; ++i) {
					array1[i] = 0;
					array2[i] = 0;
				}
			} else {
				for (int i = 1; i <= count; ++i) {
					array1[i] = sv.getValue1();
					array2[i] = sv.getValue2();
				}
			}
		} else {
			for (int i = 1; i <= count; ++i) {
				if (match[i]) {
					int pos = buffer[index++];
					SerialBytes sb = dict[pos];
					if (sb == null) {
						array1[i] = 0;
						array2[i] = 0;
					} else {
						array1[i] = sb.getValue1();
						array2[i] = sb.getValue2();
					}
				} else {
					index++;
				}
			}
		}

		return new SerialBytesArray(array1, array2, count);
	}

	/**
	 * Masked readStringDict: unmatched rows stay null, and the code cursor still advances by one
	 * per row.
	 */
	private static StringArray readStringDict(String []dict, int idx, byte []b, boolean isConst, int constPos, boolean []match, int count) {
		String []array = new String[count + 1];

		if (isConst) {
			String sv = dict[constPos];
			for (int i = 1; i <= count; ++i) {
				array[i] = sv;
			}
		} else {
			for (int i = 1; i <= count; ++i) {
				if (match[i]) {
					int pos = b[idx++];
					array[i] = dict[pos];
				} else {
					idx++;
				}
			}
		}

		return new StringArray(array, count);
	}

	/**
	 * Masked readObjectDict: unmatched rows stay null.
	 */
	private static ObjectArray readObjectDict(Object []dict, int idx, byte []b, boolean isConst, 
			int constPos, boolean []match, int count) {
		Object []array = new Object[count + 1];
		if (isConst) {
			Object sv = dict[constPos];
			for (int i = 1; i <= count; ++i) {
				array[i] = sv;
			}
		} else {
			for (int i = 1; i <= count; ++i) {
				if (match[i]) {
					int pos = b[idx++];
					array[i] = dict[pos];
				} else {
					idx++;
				}
			}
		}

		return new ObjectArray(array, count);
	}
	
	/**
	 * A series block stores the first value as a serialized object and the step as an int. An
	 * Integer first value gives an IntArray. Any other value gives a LongArray, and it must be a
	 * Long or the cast fails. Example: first 100, step 5 and count 3 give 100, 105, 110, with no
	 * null mask.
	 */
	private static IArray readSeries(BufferReader reader, int count) throws IOException {
		Object firstVal = reader.readObject();
		int step = reader.readInt();
		if (firstVal instanceof Integer) {
			IntArray array = new IntArray(count);
			int []arr = array.getDatas();
			int lastVal = (Integer) firstVal; 
			arr[1] = lastVal;
			// Each row adds step to the previous one, starting from row 2 because row 1 already
			// holds the first value.
			for (int i = 2; i <= count; ++i) {
				lastVal += step;
				arr[i] = lastVal;
			}

			array.setSize(count);
			array.setSigns(null);
			array.setTemporary(false);
			return array;
		} else {
			LongArray array = new LongArray(count);
			long []arr = array.getDatas();
			long lastVal = (Long) firstVal; 
			arr[1] = lastVal;
			for (int i = 2; i <= count; ++i) {
				lastVal += step;
				arr[i] = lastVal;
			}

			array.setSize(count);
			array.setSigns(null);
			array.setTemporary(false);
			return array;
		}
	}
	
	/**
	 * Values are computed from the row number as first + (i - 1) * step, so unmatched rows need no
	 * work and stay unset. Example: first 7, step 3 and row 4 give 16.
	 */
	private static IArray readSeries(BufferReader reader, boolean []matchArray, int count) throws IOException {
		Object firstObj = reader.readObject();
		int step = reader.readInt();
		if (firstObj instanceof Integer) {
			IntArray array = new IntArray(count);
			int []arr = array.getDatas();
			int firstVal = (Integer) firstObj;
			for (int i = 1; i <= count; ++i) {
				if (matchArray[i]) {
					arr[i] = firstVal + (i - 1) * step;
				}
			}

			array.setSize(count);
			array.setSigns(null);
			array.setTemporary(false);
			return array;
		} else {
			LongArray array = new LongArray(count);
			long []arr = array.getDatas();
			long firstVal = (Long) firstObj;
			for (int i = 1; i <= count; ++i) {
				if (matchArray[i]) {
					// The cast to long widens the product before it is added to the long first
					// value.
					arr[i] = firstVal + (long)(i - 1) * step;
				}
			}

			array.setSize(count);
			array.setSigns(null);
			array.setTemporary(false);
			return array;
		}
	}
	
	/**
	 * Uses the same formula and writes matched rows in order into slots 1..matchCount. Example:
	 * first 10, step 2 and matches at rows 2 and 4 give 12 and 16.
	 */
	private static IArray readSeries(BufferReader reader, boolean []match, int count, int matchCount) throws IOException {
		Object firstObj = reader.readObject();
		int step = reader.readInt();
		if (firstObj instanceof Integer) {
			IntArray array = new IntArray(matchCount);
			int []arr = array.getDatas();
			int firstVal = (Integer) firstObj;
			int off = 1;
			for (int i = 1; i <= count; ++i) {
				if (match[i]) {
					arr[off++] = firstVal + (i - 1) * step;
				}
			}

			array.setSize(matchCount);
			array.setSigns(null);
			array.setTemporary(false);
			return array;
		} else {
			LongArray array = new LongArray(matchCount);
			long []arr = array.getDatas();
			long firstVal = (Long) firstObj;
			int off = 1;
			for (int i = 1; i <= count; ++i) {
				if (match[i]) {
					arr[off++] = firstVal + (long)(i - 1) * step;
				}
			}

			array.setSize(matchCount);
			array.setSigns(null);
			array.setTemporary(false);
			return array;
		}
	}
	
	// 跳查读取数组，matchCount <= count
	public static IArray readSkipArray(BufferReader reader, ColumnMetaData column,
			IArray match, int count, int matchCount) throws IOException {
		// When every row matches, the packed result equals a full read, so the plain decoder is
		// used and the mask is never inspected.
		if (count == matchCount) {
			return readArray(reader, column, count);
		}
		
		// Always converted through isTrue, unlike the masked readArray, which can reuse a
		// BoolArray that has no null mask.
		boolean []matchArray = match.isTrue().getDatas();
		byte dt = reader.readByte();
		IArray array;
		// Each decoder packs matched rows into slots 1..matchCount in row order. matchCount must
		// therefore equal the number of true flags in 1..count: more flags overrun the array, and
		// fewer leave trailing slots unset.
		switch (dt) {
		case 16:
			array = readIntRle(reader, matchArray, count, matchCount);
			break;
		case 17:
			array = readIntBytes(reader, matchArray, count, matchCount);
			break;
		case 18:
			array = readIntShorts(reader, matchArray, count, matchCount);
			break;
		case 20:
			array = readIntInts(reader, matchArray, count, matchCount);
			break;
		case 32:
			array = readLongRle(reader, matchArray, count, matchCount);
			break;
		case 33:
			array = readLongBytes(reader, matchArray, count, matchCount);
			break;
		case 34:
			array = readLongShorts(reader, matchArray, count, matchCount);
			break;
		case 36:
			array = readLongInts(reader, matchArray, count, matchCount);
			break;
		case 40:
			array = readLongLongs(reader, matchArray, count, matchCount);
			break;
		case 48:
			array = readDoubleRle(reader, matchArray, count, matchCount);
			break;
		case 56:
			array = readDoubles(reader, matchArray, count, matchCount);
			break;
		case 80:
			array = readStrings(reader, matchArray, count, matchCount);
			break;
		case 81:
			array = readStringsFromBytes(reader, matchArray, count, matchCount);
			break;
		case 64:
			array = readDates(reader, matchArray, count, matchCount);
			break;
		case 70:
			array = readSerialBytes(reader, matchArray, count, matchCount);
			break;
		case 0:
			// Type 0 reads no bytes and is sized to the packed length.
			array = new ObjectArray(matchCount);
			array.setSize(matchCount);
			break;
		case 126:
			return readObjects(reader, matchArray, count, matchCount);
		case 127:
			array = readDictArray(reader, column, matchArray, count, matchCount);
			break;
		case 3:
			array = readSeries(reader, matchArray, count, matchCount);
			break;
		default:
			throw new RuntimeException();
		}

		if (column.getDataType() == 126) {
			return array.toObjectArray();
		} else {
			return array;
		}
	}
	
	/**
	 * Matched objects are written at consecutive slots. Unmatched ones are stepped over with
	 * skipObject so the reader stays aligned.
	 */
	private static IArray readObjects(BufferReader reader, boolean []match, int count, int matchCount) throws IOException {
		ObjectArray array = new ObjectArray(matchCount);
		int offset = 1;
		Object []arr = array.getDatas();
		for (int i = 1; i <= count; ++i) {
			if (match[i]) {
				arr[offset++] = reader.readObject();
			} else {
				reader.skipObject();
			}
		}

		array.setSize(matchCount);
		return array;
	}

	/**
	 * Packed run-length ints. Here a 0x7X tag is passed to reader.readRepeat, which returns the
	 * run's first value (null for a null run) and sets the reader's repeatCount and repeatValue.
	 * repeatIntValue keeps that value even when the run's first row is unmatched, so later matched
	 * rows of the run can take it.
	 */
	private static IArray readIntRle(BufferReader reader, boolean []match, int count, int matchCount) throws IOException {
		IntArray array = new IntArray(matchCount);
		int []arr = array.getDatas();
		boolean []isNull = null;
		int offset = 1;
		int index = reader.index;
		byte []buffer = reader.buffer;
		int repeatCount = reader.repeatCount;
		// A null repeatValue marks a run of nulls. The starting values come from any run the
		// reader already has pending.
		Object repeatValue = reader.repeatValue;
		int repeatIntValue = 0;
		for (int i = 1; i <= count; ++i) {
			if (repeatCount > 0) {
				repeatCount--;
				if (match[i]) {
					if (repeatValue == null) {
						if (isNull == null) {
							isNull = new boolean[matchCount + 1];
						}
						
						isNull[offset++] = true;
					} else {
						// A matched row inside a run receives the value remembered when the run
						// started, not the previous packed slot, which may belong to another run.
						arr[offset++] = repeatIntValue;
					}
				}
			} else {
				int b = buffer[index++] & 0xff;
				if (b == 0) {
					if (match[i]) {
						if (isNull == null) {
							isNull = new boolean[matchCount + 1];
						}
	
						isNull[offset++] = true;
					}
				} else if (b == 16) {
					if (match[i]) {
						int n = ((buffer[index]&0xff) << 8) | (buffer[index + 1]&0xff);
						index += 2;
						arr[offset++] = n;
					} else {
						// The two value bytes are skipped for an unmatched row.
						index += 2;
					}
				} else if (b == 17) {
					if (match[i]) {
						arr[offset++] = (buffer[index] << 24) | ((buffer[index + 1] & 0xff) << 16)
								| ((buffer[index + 2] & 0xff) << 8) | (buffer[index + 3] & 0xff);
					}
					
					index += 4;
				} else if ((b & 0xf0) == 128) {
					if (match[i]) {
						arr[offset++] = b & 0xf;
					}
				} else if ((b & 0xf0) == 144) {
					if (match[i]) {
						arr[offset++] = ((b & 0xf) << 8) | (buffer[index++]&0xff);
					} else {
						index++;
					}
				} else if ((b & 0xf0) == 112) {
					// The local cursor is written to the reader before readRepeat and read back
					// afterwards, because readRepeat parses from reader.index.
					reader.index = index;
					Object d = reader.readRepeat(b);
					index = reader.index;
					repeatCount = reader.repeatCount;
					repeatValue = reader.repeatValue;
					if (match[i]) {
						if (d == null) {
							if (isNull == null) {
								isNull = new boolean[matchCount + 1];
							}
							
							isNull[offset++] = true;
						} else {
							repeatIntValue = arr[offset++] = (Integer) d;
						}
					} else {
						// The value is remembered even for an unmatched start row, so matched rows
						// later in the same run get it.
						if (d != null) {
							repeatIntValue = (Integer) d;
						}
					}
				} else {
					throw new RuntimeException();
				}
			}
		}

		array.setSize(matchCount);
		array.setSigns(isNull);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Packed run-length longs, which follow the readIntRle packed rules together with the
	 * long-only tags 3, 18, 19 and 20. The run value returned by readRepeat is cast to Long.
	 */
	private static IArray readLongRle(BufferReader reader, boolean []match, int count, int matchCount) throws IOException {
		LongArray array = new LongArray(matchCount);
		long []arr = array.getDatas();
		boolean []isNull = null;
		int offset = 1;
		int index = reader.index;
		byte []buffer = reader.buffer;
		int repeatCount = reader.repeatCount;
		Object repeatValue = reader.repeatValue;
		long repeatLongValue = 0;
		for (int i = 1; i <= count; ++i) {
			if (repeatCount > 0) {
				repeatCount--;
				if (match[i]) {
					if (repeatValue == null) {
						if (isNull == null) {
							isNull = new boolean[matchCount + 1];
						}
						
						isNull[offset++] = true;
					} else {
						arr[offset++] = repeatLongValue;
					}
				}
			} else {
				int b = buffer[index++] & 0xff;
				if (b == 0) {
					if (match[i]) {
						if (isNull == null) {
							isNull = new boolean[matchCount + 1];
						}
	
						isNull[offset++] = true;
					}
				} else if (b == 16) {
					if (match[i]) {
						arr[offset++] = ((buffer[index] & 0xff) << 8) + (buffer[index + 1] & 0xff);
					}
					
					index += 2;
				} else if (b == 17) {
					if (match[i]) {
						arr[offset++] = (buffer[index] << 24) + ((buffer[index + 1] & 0xff) << 16)
								+ ((buffer[index + 2] & 0xff) << 8) + (buffer[index + 3] & 0xff);
					}
					
					index += 4;
				} else if ((b & 0xf0) == 128) {
					if (match[i]) {
						arr[offset++] = b & 0xf;
					}
				} else if ((b & 0xf0) == 144) {
					if (match[i]) {
						arr[offset++] = ((b & 0xf) << 8) + (buffer[index] & 0xff);
					}
					
					// The 12-bit form always carries one extra byte, which is consumed whether or
					// not the row is matched.
					index++;
				} else if (b == 3) {
					if (match[i]) {
						arr[offset++] = 0;
					}
				} else if (b == 18) {
					if (match[i]) {
						arr[offset++] = ((buffer[index] & 0xff) << 8) + (buffer[index + 1] & 0xff);
					}
					
					index += 2;
				} else if (b == 19) {
					if (match[i]) {
						arr[offset++] = (buffer[index] << 24) + ((buffer[index + 1] & 0xff) << 16)
								+ ((buffer[index + 2] & 0xff) << 8) + (buffer[index + 3] & 0xff);
					}
					
					index += 4;
				} else if (b == 20) {
					if (match[i]) {
						arr[offset++] = ((long) buffer[index] << 56) + ((long) (buffer[index + 1] & 0xff) << 48)
								+ ((long) (buffer[index + 2] & 0xff) << 40) + ((long) (buffer[index + 3] & 0xff) << 32)
								+ ((long) (buffer[index + 4] & 0xff) << 24) + ((buffer[index + 5] & 0xff) << 16)
								+ ((buffer[index + 6] & 0xff) << 8) + (buffer[index + 7] & 0xff);
					}
					
					index += 8;
				} else if ((b & 0xf0) == 112) {
					reader.index = index;
					Object d = reader.readRepeat(b);
					index = reader.index;
					repeatCount = reader.repeatCount;
					repeatValue = reader.repeatValue;
					if (match[i]) {
						if (d == null) {
							if (isNull == null) {
								isNull = new boolean[matchCount + 1];
							}
							
							isNull[offset++] = true;
						} else {
							// Stores the run's value in this row's packed slot and remembers it
							// for the following rows of the run.
							repeatLongValue = arr[offset++] = (Long) d;
						}
					} else {
						if (d != null) {
							repeatLongValue = (Long) d;
						}
					}
				} else {
					throw new RuntimeException();
				}
			}
		}

		array.setSize(matchCount);
		array.setSigns(isNull);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Packed run-length doubles with the scaled tags of readDoubleRle. The run value returned by
	 * readRepeat is cast to Double.
	 */
	private static IArray readDoubleRle(BufferReader reader, boolean []match, int count, int matchCount) throws IOException {
		DoubleArray array = new DoubleArray(matchCount);
		double []arr = array.getDatas();
		boolean []isNull = null;
		int offset = 1;
		int index = reader.index;
		byte []buffer = reader.buffer;
		int repeatCount = reader.repeatCount;
		Object repeatValue = reader.repeatValue;
		double repeatDoubleValue = 0;
		for (int i = 1; i <= count; ++i) {
			if (repeatCount > 0) {
				repeatCount--;
				if (match[i]) {
					if (repeatValue == null) {
						if (isNull == null) {
							isNull = new boolean[matchCount + 1];
						}
						
						isNull[offset++] = true;
					} else {
						arr[offset++] = repeatDoubleValue;
					}
				}
			} else {
				int b = buffer[index++] & 0xff;
				if (b == 0) {
					if (match[i]) {
						if (isNull == null) {
							isNull = new boolean[matchCount + 1];
						}
	
						isNull[offset++] = true;
					}
				} else if (b == 4) {
					if (match[i]) {
						arr[offset++] = 0;
					}
				} else if (b == 21) {
					if (!match[i]) {
						index += 2;
					}else {
						int scale = buffer[index] & 0xc0;
						if (scale == 0) {
							int n = ((buffer[index]&0xff) << 8) | (buffer[index + 1]&0xff);
							index += 2;
							arr[offset++] = n;
						}else {
							int n = ((buffer[index] & 0x3f) << 8) | (buffer[index + 1]&0xff);
							index += 2;
							if (scale == 64) {
								arr[offset++] =  n / 100d;
							} else if (scale == 128) {
								arr[offset++] =  n / 10000d;
							} else {
								arr[offset++] = n * 100d;
							}
						}
					}
				} else if (b == 22) {
					if (!match[i]) {
						index += 4;
					}else {
						int scale = buffer[index] & 0xc0;
						if (scale == 0) {
							double d = (buffer[index] << 24) | ((buffer[index + 1]&0xff) << 16)
									| ((buffer[index + 2]&0xff) << 8) | (buffer[index + 3]&0xff);
							index += 4;
							arr[offset++] = d;
						}else {
							int n = ((buffer[index] & 0x3f) << 24) | ((buffer[index + 1]&0xff) << 16)
									| ((buffer[index + 2]&0xff) << 8) | (buffer[index + 3]&0xff);
							index += 4;
							if (scale == 64) {
								arr[offset++] =  n / 100d;
							} else if (scale == 128) {
								arr[offset++] =  n / 10000d;
							} else {
								arr[offset++] = n * 100d;
							}
						}
					}
				} else if (b == 23) {
					if (!match[i]) {
						index += 8;
					}else {
						long l64 = ((long) buffer[index] << 56) | ((long) (buffer[index + 1]&0xff) << 48)
								| ((long) (buffer[index + 2]&0xff) << 40) | ((long) (buffer[index + 3]&0xff) << 32)
								| ((long) (buffer[index + 4]&0xff) << 24) | ((buffer[index + 5]&0xff) << 16)
								| ((buffer[index + 6]&0xff) << 8) | (buffer[index + 7]&0xff);
						index += 8;
						arr[offset++] = Double.longBitsToDouble(l64);
					}
				} else if ((b & 0xf0) == 112) {
					reader.index = index;
					Object d = reader.readRepeat(b);
					index = reader.index;
					repeatCount = reader.repeatCount;
					repeatValue = reader.repeatValue;
					if (match[i]) {
						if (d == null) {
							if (isNull == null) {
								isNull = new boolean[matchCount + 1];
							}
							
							isNull[offset++] = true;
						} else {
							// Stores the run's value in the packed slot and remembers it for later
							// matched rows of the same run.
							repeatDoubleValue = arr[offset++] = (Double) d;
						}
					} else {
						if (d != null) {
							repeatDoubleValue = (Double) d;
						}
					}
				} else {
					throw new RuntimeException();
				}
			}
		}

		array.setSize(matchCount);
		array.setSigns(isNull);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Matched Dates are packed into consecutive slots. Unmatched ones are skipped through the
	 * reader.
	 */
	private static IArray readDates(BufferReader reader, boolean []match, int count, int matchCount) throws IOException {
		int offset = 1;
		DateArray array = new DateArray(matchCount);
		Date []arr = array.getDatas();

		for (int i = 1; i <= count; ++i) {
			if (match[i]) {
				arr[offset++] = (Date) reader.readObject();
			} else {
				reader.skipObject();
			}
		}

		array.setSize(matchCount);
		return array;
	}
	
	/**
	 * Packed serial bytes. Matched rows fill consecutive slots in both long arrays, and unmatched
	 * rows skip 16 bytes.
	 */
	private static IArray readSerialBytes(BufferReader reader, boolean []match, int count, int matchCount) throws IOException {
		int offset = 1;
		SerialBytesArray array = new SerialBytesArray(matchCount);
		long []arr1 = array.getDatas1();
		long []arr2 = array.getDatas2();

		int index = reader.index;
		byte []buffer = reader.buffer;
		for (int i = 1; i <= count; ++i) {
			if (match[i]) {
				arr1[offset] = ((long) buffer[index] << 56) + ((long) (buffer[index + 1] & 0xff) << 48)
						+ ((long) (buffer[index + 2] & 0xff) << 40) + ((long) (buffer[index + 3] & 0xff) << 32)
						+ ((long) (buffer[index + 4] & 0xff) << 24) + ((buffer[index + 5] & 0xff) << 16)
						+ ((buffer[index + 6] & 0xff) << 8) + (buffer[index + 7] & 0xff);
				index += 8;
	
				arr2[offset] = ((long) buffer[index] << 56) + ((long) (buffer[index + 1] & 0xff) << 48)
						+ ((long) (buffer[index + 2] & 0xff) << 40) + ((long) (buffer[index + 3] & 0xff) << 32)
						+ ((long) (buffer[index + 4] & 0xff) << 24) + ((buffer[index + 5] & 0xff) << 16)
						+ ((buffer[index + 6] & 0xff) << 8) + (buffer[index + 7] & 0xff);
				index += 8;
				offset++;
			} else {
				index += 16;
			}
		}

		// The null bytes are walked again with a fresh output offset, so each matched row's flag
		// lands in its packed slot while unmatched flags are skipped.
		if (buffer[index++] != 0) {
			offset = 1;
			for (int i = 1; i <= count; ++i) {
				if (match[i]) {
					if (buffer[index++] != 0) {
						array.set(offset, null);
					}
					
					offset++;
				} else {
					index++;
				}
			}
		}

		array.setSize(matchCount);
		return array;
	}

	/**
	 * Packed serialized strings. Every row's object is either read or skipped, so the reader ends
	 * after the last row.
	 */
	private static IArray readStrings(BufferReader reader, boolean []match, int count, int matchCount) throws IOException {
		int offset = 1;
		StringArray array = new StringArray(matchCount);
		String []arr = array.getDatas();
		for (int i = 1; i <= count; ++i) {
			if (match[i]) {
				arr[offset++] = (String) reader.readObject();
			} else {
				reader.skipObject();
			}
		}

		array.setSize(matchCount);
		return array;
	}

	/**
	 * Lengths for all count rows are copied, because each string's start depends on every earlier
	 * length. Only matched rows become Strings, in packed order.
	 */
	private static IArray readStringsFromBytes(BufferReader reader, boolean []match, int count, int matchCount) throws IOException {
		StringArray array = new StringArray(matchCount);
		String []arr = array.getDatas();
		int idx = reader.index;
		byte []buf = reader.buffer;
		
		byte []len = new byte[count + 1];
		System.arraycopy(buf, idx, len, 1, count);
		idx += count;
		
		int offset = 1;
		for (int i = 1; i <= count; ++i) {
			if (match[i]) {
				arr[offset++] = new String(buf, idx, len[i]);
			}
			
			idx += len[i];
		}

		array.setSize(matchCount);
		return array;
	}

	/**
	 * Packed one-byte ints. The value pass and the null pass each keep their own output counter,
	 * restarted at 1.
	 */
	private static IArray readIntBytes(BufferReader reader, boolean []match, int count, int matchCount) {
		IntArray array = new IntArray(matchCount);
		int []arr = array.getDatas();
		boolean []isNull = null;
		int offset = 1;
		int index = reader.index;
		byte []buffer = reader.buffer;
		for (int i = 1; i <= count; ++i) {
			if (match[i]) {
				arr[offset++] = buffer[index++];
			} else {
				index++;
			}
		}

		if (buffer[index++] != 0) {
			isNull = new boolean[matchCount + 1];
			offset = 1;
			for (int i = 1; i <= count; ++i) {
				if (match[i]) {
					isNull[offset++] = buffer[index++] != 0;
				} else {
					index++;
				}
			}
		}

		array.setSize(matchCount);
		array.setSigns(isNull);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Packed two-byte ints from the readRemainingBytes copy, where row 1 starts at offset 2.
	 * Unlike the masked readIntShorts, which reads reader.buffer directly, values here are decoded
	 * by BufferUtilNormal.parseShort.
	 */
	private static IArray readIntShorts(BufferReader reader, boolean []match, int count, int matchCount) throws IOException {
		IntArray array = new IntArray(matchCount);
		int []arr = array.getDatas();
		byte []buffer = readRemainingBytes(reader);
		int off = 1;
		int offset = 2;
		for (int i = 1; i <= count; ++i) {
			if (match[i]) {
				arr[off++] = BufferUtilNormal.parseShort(buffer, offset);
			}
			
			offset += 2;
		}

		int index = offset;
		if (buffer[index++] != 0) {
			boolean []isNull = new boolean[matchCount + 1];
			off = 1;
			for (int i = 1; i <= count; ++i) {
				if (match[i]) {
					isNull[off++] = buffer[index++] != 0;
				} else {
					index++;
				}
			}
			
			array.setSigns(isNull);
		}

		array.setSize(matchCount);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Reads reader.buffer directly. Row 1 starts at reader.index + 3, the same spot as offset 4 in
	 * a readRemainingBytes copy. Each value takes the first byte as lowest and the fourth as
	 * highest, with the fourth sign-extended.
	 */
	private static IArray readIntInts(BufferReader reader, boolean []match, int count, int matchCount) throws IOException {
		IntArray array = new IntArray(matchCount);
		int []arr = array.getDatas();
		byte []buffer = reader.buffer;
		int off = 1;
		int offset = reader.index - 1 + 4;
		for (int i = 1; i <= count; ++i) {
			if (match[i]) {
				arr[off++] = (buffer[offset + 3] << 24) + ((buffer[offset + 2] & 0xff) << 16)
						+ ((buffer[offset + 1] & 0xff) << 8) + (buffer[offset] & 0xff);
			}
			
			offset += 4;
		}

		int index = offset;
		if (buffer[index++] != 0) {
			boolean []isNull = new boolean[matchCount + 1];
			off = 1;
			for (int i = 1; i <= count; ++i) {
				if (match[i]) {
					isNull[off++] = buffer[index++] != 0;
				} else {
					index++;
				}
			}
			
			array.setSigns(isNull);
		}

		array.setSize(matchCount);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Packed one-byte longs. The null pass restarts offset at 1 so each flag goes to its packed
	 * slot.
	 */
	private static IArray readLongBytes(BufferReader reader, boolean []match, int count, int matchCount) {
		LongArray array = new LongArray(matchCount);
		long []arr = array.getDatas();
		boolean []isNull = null;
		int offset = 1;
		int index = reader.index;
		byte []buffer = reader.buffer;
		for (int i = 1; i <= count; ++i) {
			if (match[i]) {
				arr[offset++] = buffer[index++];
			} else {
				index++;
			}
		}

		if (buffer[index++] != 0) {
			isNull = new boolean[matchCount + 1];
			offset = 1;
			for (int i = 1; i <= count; ++i) {
				if (match[i]) {
					isNull[offset++] = buffer[index++] != 0;
				} else {
					index++;
				}
			}
		}

		array.setSize(matchCount);
		array.setSigns(isNull);
		array.setTemporary(false);
		return array;
	}
	
	/**
	 * Packed two-byte longs from the readRemainingBytes copy. off counts packed slots, and offset
	 * counts source bytes.
	 */
	private static IArray readLongShorts(BufferReader reader, boolean []match, int count, int matchCount) throws IOException {
		LongArray array = new LongArray(matchCount);
		long []arr = array.getDatas();
		byte []buffer = readRemainingBytes(reader);
		int off = 1;
		int offset = 2;
		for (int i = 1; i <= count; ++i) {
			if (match[i]) {
				arr[off++] = BufferUtilNormal.parseShort(buffer, offset);
			}
			
			offset += 2;
		}

		int index = offset;
		if (buffer[index++] != 0) {
			boolean []isNull = new boolean[matchCount + 1];
			off = 1;
			for (int i = 1; i <= count; ++i) {
				if (match[i]) {
					isNull[off++] = buffer[index++] != 0;
				} else {
					index++;
				}
			}
			
			array.setSigns(isNull);
		}

		array.setSize(matchCount);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Packed four-byte longs, with row 1 at offset 4 of the readRemainingBytes copy.
	 */
	private static IArray readLongInts(BufferReader reader, boolean []match, int count, int matchCount) throws IOException {
		LongArray array = new LongArray(matchCount);
		long []arr = array.getDatas();
		byte []buffer = readRemainingBytes(reader);
		int off = 1;
		int offset = 4;
		for (int i = 1; i <= count; ++i) {
			if (match[i]) {
				arr[off++] = BufferUtilNormal.parseInt(buffer, offset);
			}
			
			offset += 4;
		}

		int index = offset;
		if (buffer[index++] != 0) {
			boolean []isNull = new boolean[matchCount + 1];
			off = 1;
			for (int i = 1; i <= count; ++i) {
				if (match[i]) {
					isNull[off++] = buffer[index++] != 0;
				} else {
					index++;
				}
			}
			
			array.setSigns(isNull);
		}

		array.setSize(matchCount);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Packed eight-byte longs, with row 1 at offset 8 of the readRemainingBytes copy.
	 */
	private static IArray readLongLongs(BufferReader reader, boolean []match, int count, int matchCount) throws IOException {
		LongArray array = new LongArray(matchCount);
		long []arr = array.getDatas();
		byte []buffer = readRemainingBytes(reader);
		int off = 1;
		int offset = 8;
		for (int i = 1; i <= count; ++i) {
			if (match[i]) {
				arr[off++] = BufferUtilNormal.parseLong(buffer, offset);
			}
			
			offset += 8;
		}

		int index = offset;
		if (buffer[index++] != 0) {
			boolean []isNull = new boolean[matchCount + 1];
			off = 1;
			for (int i = 1; i <= count; ++i) {
				if (match[i]) {
					isNull[off++] = buffer[index++] != 0;
				} else {
					index++;
				}
			}
			
			array.setSigns(isNull);
		}

		array.setSize(matchCount);
		array.setTemporary(false);
		return array;
	}

	/**
	 * Packed eight-byte doubles, with the same offsets and null section as readLongLongs.
	 */
	private static IArray readDoubles(BufferReader reader, boolean []match, int count, int matchCount) throws IOException {
		DoubleArray array = new DoubleArray(matchCount);
		double []arr = array.getDatas();
		byte []buffer = readRemainingBytes(reader);
		int off = 1;
		int offset = 8;
		for (int i = 1; i <= count; ++i) {
			if (match[i]) {
				arr[off++] = BufferUtilNormal.parseDouble(buffer, offset);
			}
			
			offset += 8;
		}

		int index = offset;
		if (buffer[index++] != 0) {
			boolean []isNull = new boolean[matchCount + 1];
			off = 1;
			for (int i = 1; i <= count; ++i) {
				if (match[i]) {
					isNull[off++] = buffer[index++] != 0;
				} else {
					index++;
				}
			}
			
			array.setSigns(isNull);
		}

		array.setSize(matchCount);
		array.setTemporary(false);
		return array;
	}
	
	/**
	 * Reads the same header as the other dictionary reads. The typed decoders receive mcount as
	 * the output size and count as the number of code bytes to walk. A constant block writes
	 * mcount copies without reading any codes.
	 */
	private static IArray readDictArray(BufferReader reader, ColumnMetaData column, boolean []match, int count, int mcount) throws IOException {
		Object dict = column.getDictArray();
		
		Object refDict = dict;
		int dictType;
		// 0: the column's own dictionary, otherwise the dictionary is stored in the block
		if (reader.read() == 0) {
			dict = refDict;
			dictType = reader.read();
			if (column.getDataType() != dictType) {
				dict = DataBlockType.dictToArray(column.getDict(), dictType);
			}
		} else {
			Sequence refdictSeq = (Sequence) reader.readObject();
			dictType = reader.read();
			dict = DataBlockType.dictToArray(refdictSeq, dictType);
		}

		boolean isConst = reader.readBoolean();
		int constPos = 0;
		if (isConst) {
			constPos = reader.read();
		}

		int index = reader.index;
		byte []buffer = reader.buffer;
		
		IArray array;
		
		if (dictType == 0) { // untyped dictionary takes the column's type
			dictType = column.getDataType();
		}
		switch (dictType) {
		case 16:
		case 17:
		case 18:
		case 20:
			array = readIntDict((int[])dict, index, buffer, isConst, constPos, match, mcount, count);
			break;
		case 32:
		case 33:
		case 34:
		case 36:
		case 40:
			array = readLongDict((long[])dict, index, buffer, isConst, constPos, match, mcount, count);
			break;
		case 48:
		case 56:
			array = readDoubleDict((double[])dict, index, buffer, isConst, constPos, match, mcount, count);
			break;
		case 80:
		case 81:
			array = readStringDict((String[])dict, index, buffer, isConst, constPos, match, mcount, count);
			break;
		case 64:
			array = readDateDict((Date[])dict, index, buffer, isConst, constPos, match, mcount, count);
			break;
		case 70:
			array = readSerialBytesDict((SerialBytes[])dict, index, buffer, isConst, constPos, match, mcount, count);
			break;
		case 126:
			array = readObjectDict((Object[])dict, index, buffer, isConst, constPos, match, mcount, count);
			break;
		default:
			array = readObjectDict((Object[])dict, index, buffer, isConst, constPos, match, mcount, count);
			break;
		}

		return array;
	}

	/**
	 * Packed readIntDict. Matched rows are written at consecutive offsets, and the null mask is
	 * sized to mcount + 1 so flags line up with packed slots.
	 */
	private static IntArray readIntDict(int []dict, int index, byte []buffer, boolean isConst, int constPos, 
			boolean []match, int mcount, int count) {
		int[] array = new int[mcount + 1];
		boolean[] sign = null;
		int nullPos = dict[0];

		if (isConst) {
			if (constPos == dict[0]) {
				sign = new boolean[mcount + 1];
				Arrays.fill(sign, true);
			} else {
				Arrays.fill(array, dict[constPos]);
			}
		} else {
			int offset = 1;
			if (nullPos > 0) {
				for (int i = 1; i <= count; ++i) {
					if (match[i]) {
						int pos = buffer[index++];
						if (pos == nullPos) {
							if (sign == null) {
								sign = new boolean[mcount + 1];
							}

							sign[offset++] = true;
						} else {
							array[offset++] = dict[pos];
						}
					} else {
						index++;
					}
				}
			} else {
				for (int i = 1; i <= count; ++i) {
					if (match[i]) {
						int pos = buffer[index++];
						array[offset++] = dict[pos];
					} else {
						index++;
					}
				}
			}
		}

		return new IntArray(array, sign, mcount);
	}
	
	/**
	 * Packed readLongDict. An unmatched row costs one skipped code byte.
	 */
	private static LongArray readLongDict(long []dict, int index, byte []buffer, boolean isConst, int constPos, 
			boolean []match, int mcount, int count) {
		long []array = new long[mcount + 1];
		boolean []sign = null;
		int nullPos = (int)dict[0];

		if (isConst) {
			if (constPos == dict[0]) {
				sign = new boolean[mcount + 1];
				Arrays.fill(sign, true);
			} else {
				Arrays.fill(array, dict[constPos]);
			}
		} else {
			int offset = 1;
			if (nullPos > 0) {
				for (int i = 1; i <= count; ++i) {
					if (match[i]) {
						int pos = buffer[index++];
						if (pos == nullPos) {
							if (sign == null) {
								sign = new boolean[mcount + 1];
							}

							sign[offset++] = true;
						} else {
							array[offset++] = dict[pos];
						}
					} else {
						index++;
					}
				}
			} else {
				for (int i = 1; i <= count; ++i) {
					if (match[i]) {
						int pos = buffer[index++];
						array[offset++] = dict[pos];
					} else {
						index++;
					}
				}
			}
		}

		return new LongArray(array, sign, mcount);
	}

	/**
	 * Packed readDoubleDict. A constant value is written to slots 1..mcount only.
	 */
	private static DoubleArray readDoubleDict(double []dict, int index, byte []buffer, boolean isConst, int constPos, 
			boolean []match, int mcount, int count) {
		double []array = new double[mcount + 1];
		boolean []sign = null;
		int nullPos = (int)dict[0];

		if (isConst) {
			if (constPos == dict[0]) {
				sign = new boolean[mcount + 1];
				Arrays.fill(sign, true);
			} else {
				double dv = dict[constPos];
				for (int i = 1; i <= mcount; ++i) {
					array[i] = dv;
				}
			}
		} else {
			int offset = 1;
			if (nullPos > 0) {
				for (int i = 1; i <= count; ++i) {
					if (match[i]) {
						int pos = buffer[index++];
						if (pos == nullPos) {
							if (sign == null) {
								sign = new boolean[mcount + 1];
							}

							sign[offset++] = true;
						} else {
							array[offset++] = dict[pos];
						}
					} else {
						index++;
					}
				}
			} else {
				for (int i = 1; i <= count; ++i) {
					if (match[i]) {
						int pos = buffer[index++];
						array[offset++] = dict[pos];
					} else {
						index++;
					}
				}
			}
		}

		return new DoubleArray(array, sign, mcount);
	}
	
	/**
	 * Packed readDateDict, with no null code handling.
	 */
	private static DateArray readDateDict(Date []dict, int index, byte []buffer, boolean isConst, int constPos, 
			boolean []match, int mcount, int count) {
		Date []array = new Date[mcount + 1];

		if (isConst) {
			Date dv = dict[constPos];
			for (int i = 1; i <= mcount; ++i) {
				array[i] = dv;
			}
		} else {
			int offset = 1;
			for (int i = 1; i <= count; ++i) {
				if (match[i]) {
					int pos = buffer[index++];
					array[offset++] = dict[pos];
				} else {
					index++;
				}
			}
		}

		return new DateArray(array, mcount);
	}

	/**
	 * Packed readSerialBytesDict. offset advances once per matched row, after both halves are
	 * written.
	 */
	private static SerialBytesArray readSerialBytesDict(SerialBytes []dict, int index, byte []buffer, boolean isConst, 
			int constPos, boolean []match, int mcount, int count) {
		long []array1 = new long[mcount + 1];
		long []array2 = new long[mcount + 1];
		if (isConst) {
			SerialBytes sv = dict[constPos];
			if (sv == null) {
				for (int i = 1; i <= mcount; ++i) {
					array1[i] = 0;
					array2[i] = 0;
				}
			} else {
				for (int i = 1; i <= mcount; ++i) {
					array1[i] = sv.getValue1();
					array2[i] = sv.getValue2();
				}
			}
		} else {
			int offset = 1;
			for (int i = 1; i <= count; ++i) {
				if (match[i]) {
					int pos = buffer[index++];
					SerialBytes sb = dict[pos];
					if (sb == null) {
						array1[offset] = 0;
						array2[offset] = 0;
					} else {
						array1[offset] = sb.getValue1();
						array2[offset] = sb.getValue2();
					}

					offset++;
				} else {
					index++;
				}
			}
		}

		return new SerialBytesArray(array1, array2, mcount);
	}

	/**
	 * Packed readStringDict. Matched positions are looked up in row order.
	 */
	private static StringArray readStringDict(String []dict, int idx, byte []b, boolean isConst, 
			int constPos, boolean []match, int mcount, int count) {
		String []array = new String[mcount + 1];

		if (isConst) {
			String sv = dict[constPos];
			for (int i = 1; i <= mcount; ++i) {
				array[i] = sv;
			}
		} else {
			int offset = 1;
			for (int i = 1; i <= count; ++i) {
				if (match[i]) {
					int pos = b[idx++];
					array[offset++] = dict[pos];
				} else {
					idx++;
				}
			}
		}

		return new StringArray(array, mcount);
	}

	/**
	 * Packed readObjectDict. A constant block shares one object across all mcount slots.
	 */
	private static ObjectArray readObjectDict(Object []dict, int idx, byte []b, boolean isConst, 
			int constPos, boolean []match, int mcount, int count) {
		Object []array = new Object[mcount + 1];
		if (isConst) {
			Object sv = dict[constPos];
			for (int i = 1; i <= mcount; ++i) {
				array[i] = sv;
			}
		} else {
			int offset = 1;
			for (int i = 1; i <= count; ++i) {
				if (match[i]) {
					int pos = b[idx++];
					array[offset++] = dict[pos];
				} else {
					idx++;
				}
			}
		}

		return new ObjectArray(array, mcount);
	}
	
	/**
	 * Decodes like readArray with isTemp but returns three arrays. For every non-dictionary
	 * encoding only element 0 is set and the other two are null. Dictionary blocks go to
	 * DataBlockReader2.readArrayAndDict, whose result is returned after element 0 is converted for
	 * a type-126 column.
	 */
	public static IArray[] readArrayAndDict(BufferReader reader, ColumnMetaData column, int count, boolean isTemp) throws IOException {
		byte dt = reader.readByte();
		IArray array;
		switch (dt) {
		case 16:
			array = readIntRle(reader, count);
			break;
		case 17:
			array = readIntBytes(reader, count);
			break;
		case 18:
			array = readIntShorts(reader, count);
			break;
		case 20:
			array = readIntInts(reader, count);
			break;
		case 32:
			array = readLongRle(reader, count);
			break;
		case 33:
			array = readLongBytes(reader, count);
			break;
		case 34:
			array = readLongShorts(reader, count);
			break;
		case 36:
			array = readLongInts(reader, count);
			break;
		case 40:
			array = readLongLongs(reader, count);
			break;
		case 48:
			array = readDoubleRle(reader, count);
			break;
		case 56:
			array = readDoubles(reader, count);
			break;
		case 80:
			
			array = readStrings(reader, count);
			break;
		case 81:
			if (isTemp) {
				array = readByteBufferArray(reader, count);
			} else {
				array = readStringsFromBytes(reader, count);
			}
			
			break;
		case 64:
			array = readDates(reader, count);
			break;
		case 70:
			array = readSerialBytes(reader, count);
			break;
		case 0:
			array = new ObjectArray(count);
			array.setSize(count);
			break;
		case 126:
			// Unlike readArray, the object case continues to the column-type check below instead
			// of returning at once.
			array = readObjects(reader, count);
			break;
		case 127:
			IArray[] arrays = DataBlockReader2.readArrayAndDict(reader, column, count);
			if (column.getDataType() == 126) {
				arrays[0] = arrays[0].toObjectArray();
				
			}
			
			return arrays;
		case 3:
			array = readSeries(reader, count);
			break;
		default:
			throw new RuntimeException();
		}

		// The type-126 conversion is applied before wrapping, so element 0 matches what readArray
		// would return.
		if (column.getDataType() == 126) {
			array = array.toObjectArray();
		}
		
		return new IArray[] {array, null, null};
	}
}
