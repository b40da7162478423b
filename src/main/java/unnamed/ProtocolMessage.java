/*
 * Builds and parses channel-2 frames: a 6-byte frame header (0x2A, channel, sequence, length), a
 * 10-byte SNAC header, an optional length-prefixed extra block and the payload. toBytes takes a
 * fresh sequence number from Network on each call, and fromBytes reverses the layout, reading the
 * extra block only when the flags word is exactly 0x8000.
 */
package unnamed;

/**
 * A SNAC on channel 2: family (type), subtype (sessionId), flags, request id (time), the extra
 * block sent with flag 0x8000, and the data (payload).
 */
public class ProtocolMessage extends NetworkMessage {
	protected int type;
	protected int sessionId;
	protected int flags;
	protected long time;
	protected byte[] extra;
	protected byte[] payload;

	protected ProtocolMessage(int type, int sessionId, int flags, long time, byte[] extra, byte[] payload) {
		this.type = type;
		this.sessionId = sessionId;
		this.flags = flags;
		this.time = time;
		this.extra = extra;
		this.payload = payload;
	}

	public ProtocolMessage(int type, int sessionId, long time, byte[] extra, byte[] payload) {
		this(type, sessionId, 0, time, extra, payload);
	}

	public final byte[] getData() {
		return payload;
	}

	public byte[] toBytes() {
		// The extra block costs its 2-byte length prefix plus its bytes, or nothing when empty;
		// with 2 extra bytes and a 3-byte payload the block is 16+4+3 = 23 bytes and the length
		// field says 10+4+3 = 17.
		final int extraLength = extra.length > 0 ? 2 + extra.length : 0;
		byte[] block = new byte[16 + extraLength + payload.length];
		ByteUtils.writeByte(block, 0, 0x2A);
		ByteUtils.writeByte(block, 1, 2);
		// Each call takes a new sequence number, so encoding one message twice gives two different
		// frames.
		ByteUtils.writeShort(block, 2, Network.nextSequence());
		ByteUtils.writeShort(block, 4, 10 + extraLength + payload.length);
		ByteUtils.writeShort(block, 6, type);
		ByteUtils.writeShort(block, 8, sessionId);
		// The flag is set exactly when an extra block follows, whatever the flags field holds.
		ByteUtils.writeShort(block, 10, extra.length > 0 ? 0x8000 : 0);
		ByteUtils.writeLong(block, 12, time);
		if (extra.length > 0) {
			ByteUtils.writeShort(block, 16, extra.length);
			System.arraycopy(extra, 0, block, 18, extra.length);
		}
		System.arraycopy(payload, 0, block, 16 + extraLength, payload.length);
		return block;
	}

	/**
	 * Reads a SNAC frame that starts with its 0x2A byte at ofs and holds len bytes after the
	 * 6-byte frame header.
	 */
	public static ProtocolMessage fromBytes(byte[] block, int ofs, int len) throws AppException {
		// len counts everything after the frame header, so fewer than 10 bytes cannot hold the
		// SNAC header.
		if (len < 10) {
			throw new AppException(137, 1);
		}
		final int flags = ByteUtils.readShort(block, ofs + 10);
		int start = ofs + 16;
		byte[] extra = new byte[0];
		if (flags == 0x8000) {
			// There must be room for the 2-byte prefix and the declared extra bytes.
			if (len < 12 || len < 12 + ByteUtils.readShort(block, start)) {
				throw new AppException(137, 2);
			}
			extra = new byte[ByteUtils.readShort(block, start)];
			System.arraycopy(block, start + 2, extra, 0, extra.length);
			start += 2 + extra.length;
		}
		// The payload is what is left of len: with ofs 0, len 16 and 2 extra bytes, start is 20
		// and 6+16-20 = 2 bytes remain.
		byte[] data = new byte[ofs + 6 + len - start];
		System.arraycopy(block, start, data, 0, data.length);
		return new ProtocolMessage(ByteUtils.readShort(block, ofs + 6), ByteUtils.readShort(block, ofs + 8),
				flags, ByteUtils.readTime(block, ofs + 12), extra, data);
	}
}
