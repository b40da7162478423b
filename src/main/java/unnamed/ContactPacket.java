/*
 * Encodes and decodes a contact packet made of a fixed header, an optional extra block flagged by
 * 0x8000, and a type 1 block holding a numeric uin, a code, a sequence number and the payload.
 * toBytes writes these at fixed offsets, and fromBytes reads the same offsets back after checking
 * the declared length. Decoding errors leave as AppException through the unchecked rethrow helper.
 */
package unnamed;

public final class ContactPacket extends ProtocolMessage {

    /**
     * Sequence carried inside the type 1 block, separate from the header sequence that toBytes
     * takes from Network.
     */
    int sequence;
    private String uin;
    int code;

    private ContactPacket(int sub, long time, int flags, int sequence, String uin, int code, byte[] extra, byte[] payload) {
        super(21, 2, flags, time, extra, payload);
        this.sequence = sequence;
        this.uin = uin;
        this.code = code;
    }

    public ContactPacket(long time, int sequence, String uin, byte[] extra, byte[] payload) {
        // 2000 is the default code for a new packet.
        this(-1, time, 0, sequence, uin, 2000, extra, payload);
    }

    public ContactPacket(String uin, int code, byte[] extra, byte[] payload) { 
        // Packets built this way carry time 0 and sequence -1.
        this(-1, 0, 0, -1, uin, code, extra, payload);
    }

    /**
     * Header (marker 42, channel 2, sequence, length, type, subtype, flags, time),
     * the extra block when present (flag 0x8000), then a type 1 block holding
     * uin, code, sequence and the payload.
     */

    public final byte[] toBytes() {

        // For example, a 4-byte payload with no extra block gives 34 bytes. An extra block adds
        // its length plus 2 for its length field.
        byte[] block = new byte[30 + payload.length + (extra.length > 0 ? 2 + extra.length : 0)];

        ByteUtils.writeByte(block, 0, 42);
        ByteUtils.writeByte(block, 1, 2);
        ByteUtils.writeShort(block, 2, Network.nextSequence());
        // The length field counts everything after the first 6 bytes, so the 34-byte example
        // stores 28.
        ByteUtils.writeShort(block, 4, 24 + payload.length + (extra.length > 0 ? 2 + extra.length : 0));
        ByteUtils.writeShort(block, 6, super.type);
        ByteUtils.writeShort(block, 8, sessionId);
        ByteUtils.writeShort(block, 10, extra.length > 0 ? 0x8000 : 0);
        ByteUtils.writeLong(block, 12, time);

        if (extra.length > 0) {

            // With an extra block, its 2-byte length and its bytes come first, and every later
            // field moves by 2 plus its length.
            ByteUtils.writeShort(block, 16, extra.length);
            System.arraycopy(extra, 0, block, 18, extra.length);
            ByteUtils.writeShort(block, 18 + extra.length, 1);
            ByteUtils.writeShort(block, 20 + extra.length, 10 + payload.length);
            ByteUtils.writeInt(block, 22 + extra.length, 8 + payload.length, false);
            // uin must hold a decimal number, or parseLong throws NumberFormatException.
            ByteUtils.writeLong(block, 24 + extra.length, Long.parseLong(uin), false);
            ByteUtils.writeInt(block, 28 + extra.length, code, false);
            ByteUtils.writeInt(block, 30 + extra.length, sequence, false);
            System.arraycopy(payload, 0, block, 32 + extra.length, payload.length);

        } else {

            // The offsets show the layout: block type, block length, 8 plus the payload length,
            // uin in 4 bytes, code and sequence in 2 bytes each, then the payload at 30.
            ByteUtils.writeShort(block, 16, 1);
            ByteUtils.writeShort(block, 18, 10 + payload.length);
            ByteUtils.writeInt(block, 20, 8 + payload.length, false);
            ByteUtils.writeLong(block, 22, Long.parseLong(uin), false);
            ByteUtils.writeInt(block, 26, code, false);
            ByteUtils.writeInt(block, 28, sequence, false);
            System.arraycopy(payload, 0, block, 30, payload.length);
        }

        return block;
    }

    public static ContactPacket fromBytes(byte[] block, int ofs, int len) {
        // Any failure, including an index error from a short buffer, passes out unchanged through
        // rethrow.
        try {

            int seq = ByteUtils.readShort(block, ofs + 2);
            int size;

            // A declared length below 24 cannot hold the fixed fields and raises a fatal
            // AppException.
            if ((size = ByteUtils.readShort(block, ofs + 4)) < 24) {
                throw new AppException(137, 3);
            }

            int flags = ByteUtils.readShort(block, ofs + 10);
            long time = ByteUtils.readTime(block, ofs + 12);

            byte[] extra;
            String uin;
            int code;
            int sequence;
            byte[] payload;

            // Only flags exactly equal to 0x8000 select the extra layout. Any other value is read
            // as the plain layout.
            if (flags == 0x8000) {

                if (size < 26) throw new AppException(137, 4);
                int l = ByteUtils.readShort(block, ofs + 16);
                // The extra length l must fit within the declared size before anything is copied.
                if (size < 26 + l) throw new AppException(137, 5);

                extra = new byte[l];
                System.arraycopy(block, ofs + 6 + 10 + 2, extra, 0, l);
                uin = String.valueOf(ByteUtils.readLong(block, ofs + 6 + 10 + 6 + 2 + l, false));
                code = ByteUtils.readInt(block, ofs + 6 + 10 + 10 + 2 + l, false);
                sequence = ByteUtils.readInt(block, ofs + 6 + 10 + 12 + 2 + l, false);
                // The payload length is everything after the fixed fields and the extra block.
                payload = new byte[size - 10 - 14 - 2 - l];

                System.arraycopy(block, ofs + 6 + 10 + 14 + 2 + l, payload, 0, size - 10 - 14 - 2 - l);

            } else {

                uin = String.valueOf(ByteUtils.readLong(block, ofs + 6 + 10 + 6, false));
                code = ByteUtils.readInt(block, ofs + 6 + 10 + 10, false);
                sequence = ByteUtils.readInt(block, ofs + 6 + 10 + 12, false);
                extra = new byte[0];
                // In the 34-byte example, size 28 gives a 4-byte payload read from ofs plus 30.
                payload = new byte[size - 10 - 14];

                System.arraycopy(block, ofs + 6 + 10 + 14, payload, 0, size - 10 - 14);
            }

            return new ContactPacket(seq, time, flags, sequence, uin, code, extra, payload);

        } catch (Throwable thrown) { throw rethrow(thrown); }
    }

    /* Rethrows a checked exception without declaring it */

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets the original Throwable, checked or not, leave as it is. The
        // return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
