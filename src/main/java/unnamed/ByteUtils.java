/*
 * Packs numbers into byte arrays and unpacks them, and writes and reads them on streams. Every
 * array number goes through putNumber and getNumber, which take a size and a byte order. The
 * stream helpers build on the array helpers or on DataInputStream. Text is turned into bytes as
 * UTF-8 and goes out as a tagged record. Split text and the gender-code labels from Strings
 * complete the helpers.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Byte order helpers for the wire format. A "short" or "int" is 2 bytes and a "long" 4 bytes; the
 * boolean picks big-endian (true) or little-endian (false). Strings travel as UTF-8.
 */
class ByteUtils {
	// Gender codes 0, 1 and 2 carry the labels of the search form's gender choice
	private static final String[] CODE_NAMES = { "D2", "C2", "M3" };

	public static void putShort(byte[] buf, int off, int value, boolean bigEndian) {
		putNumber(buf, off, value, 2, bigEndian);
	}

	public static void putLong(byte[] buf, int off, long value, boolean bigEndian) {
		putNumber(buf, off, value, 4, bigEndian);
	}

	private static void putNumber(byte[] buf, int off, long value, int size, boolean bigEndian) {
		for (int i = 0; i < size; i++) {
			// Byte i holds bits 8*i and up, and big-endian places it from the far end. So
			// putShort(buf, 0, 0x1234, true) gives buf[0]=0x12 and buf[1]=0x34, and false gives
			// 0x34 then 0x12.
			buf[off + (bigEndian ? size - 1 - i : i)] = (byte) (value >> (8 * i));
		}
	}

	private static long getNumber(byte[] buf, int off, int size, boolean bigEndian) {
		long value = 0;
		for (int i = 0; i < size; i++) {
			// Masking with 0xFF stops sign extension, so results are unsigned: 2 bytes give
			// 0..65535 and 4 bytes give 0..0xFFFFFFFF.
			value |= (long) (buf[off + (bigEndian ? size - 1 - i : i)] & 0xFF) << (8 * i);
		}
		return value;
	}

	public static void putLength(byte[] buf, int off, int length) {
		// Only the low 8 bits are stored, so a length of 300 is written as 44.
		buf[off] = (byte) length;
	}

	public static void writeByte(byte[] buf, int off, int value) {
		buf[off] = (byte) value;
	}

	public static void writeShort(byte[] buf, int off, int value) {
		putShort(buf, off, value, true);
	}

	public static void writeInt(byte[] buf, int off, int value, boolean bigEndian) {
		putShort(buf, off, value, bigEndian);
	}

	public static void writeLong(byte[] buf, int off, long value) {
		putLong(buf, off, value, true);
	}

	public static void writeLong(byte[] buf, int off, long value, boolean bigEndian) {
		putLong(buf, off, value, bigEndian);
	}

	public static int readByte(byte[] buf, int off) {
		return buf[off] & 0xFF;
	}

	public static int readShort(byte[] buf, int off, boolean bigEndian) {
		return (int) getNumber(buf, off, 2, bigEndian);
	}

	public static int readShort(byte[] buf, int off) {
		return readShort(buf, off, true);
	}

	public static int readInt(byte[] buf, int off, boolean bigEndian) {
		return readShort(buf, off, bigEndian);
	}

	public static int readInt(byte[] buf, int off) {
		return readShort(buf, off, true);
	}

	public static long readLong(byte[] buf, int off, boolean bigEndian) {
		return getNumber(buf, off, 4, bigEndian);
	}

	public static long readTime(byte[] buf, int off) {
		return readLong(buf, off, true);
	}

	public static String readText(byte[] buf, int off, int length) {
		try {
			return new String(buf, off, length, "UTF-8");
		} catch (IOException e) {
			return new String(buf, off, length);
		}
	}

	public static byte[] toBytes(String text) {
		try {
			return text.getBytes("UTF-8");
		} catch (IOException e) {
			return text.getBytes();
		}
	}

	public static DataInputStream openStream(byte[] data) {
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	// Little-endian 2-byte number
	public static int readInt(DataInputStream in) throws IOException {
		// The first byte is the low one: 0x10 then 0x02 gives 0x0210, which is 528. An early end
		// of stream throws EOFException.
		return in.readUnsignedByte() | (in.readUnsignedByte() << 8);
	}

	// Little-endian 2-byte length, then the bytes
	public static String readString(DataInputStream in) throws IOException {
		byte[] bytes = new byte[readInt(in)];
		// Throws EOFException if fewer bytes remain than the length says.
		in.readFully(bytes);
		return readText(bytes, 0, bytes.length);
	}

	public static void writeByte(ByteArrayOutputStream out, int value) {
		out.write(value);
	}

	public static void writeInt(ByteArrayOutputStream out, int value, boolean bigEndian) {
		byte[] buf = new byte[2];
		putShort(buf, 0, value, bigEndian);
		out.write(buf, 0, 2);
	}

	// Little-endian 4-byte number
	public static void writeInt(ByteArrayOutputStream out, int value) {
		byte[] buf = new byte[4];
		putLong(buf, 0, value, false);
		out.write(buf, 0, 4);
	}

	// A tagged text: tag, little-endian length, bytes
	public static void writeString(int tag, ByteArrayOutputStream out, String text, boolean bigEndian) {
		// A null text is sent as an empty one with length 0. Example: tag 5, "ab", big-endian
		// gives 00 05 02 00 61 62. The length is always little-endian and 2 bytes, whatever the
		// tag's order.
		byte[] bytes = toBytes(text == null ? "" : text);
		writeInt(out, tag, bigEndian);
		writeInt(out, bytes.length, false);
		out.write(bytes, 0, bytes.length);
	}

	public static void writeString(int tag, ByteArrayOutputStream out, String text) {
		writeString(tag, out, text, true);
	}

	// A named slot goes out tagged with its code; an unused slot (code 0) is left out
	public static void writeNamed(ByteArrayOutputStream out, int code, String text) {
		if (code != 0) {
			// The tag goes out little-endian and the text is trimmed first.
			writeString(code, out, text == null ? null : text.trim(), false);
		}
	}

	public static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0;
		// Each separator ends one part and empty parts are kept. So "a,,b" gives "a", "" and "b",
		// "a," gives "a" and "", and "" gives one empty part.
		for (int pos; (pos = text.indexOf(separator, start)) != -1; start = pos + 1) {
			parts.addElement(text.substring(start, pos));
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	// A choice index as text; anything else is 0
	public static int parseCode(String text) {
		try {
			// Catching any exception covers both null and non-numeric text.
			return Integer.parseInt(text);
		} catch (Exception e) {
			return 0;
		}
	}

	public static String codeName(int code) {
		return (code >= 0 && code < CODE_NAMES.length) ? Strings.getString(CODE_NAMES[code]) : "";
	}

	public static int stringToByte(String name) {
		// The search runs down to index 1 only, so a name matching no label and the label of code
		// 0 both give 0.
		for (int i = CODE_NAMES.length - 1; i > 0; i--) {
			if (Strings.getString(CODE_NAMES[i]).equals(name)) {
				return i;
			}
		}
		return 0;
	}
}
