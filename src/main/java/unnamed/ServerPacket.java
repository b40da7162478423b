/*
 * A Packet subclass that also carries a reply code, a sender id string and a sequence number.
 * toBytes writes a frame with a 6-byte prefix (42, 2, a sequence counter from Network, length), a
 * 10-byte header, an optional block of header bytes, and one section that holds sendImei, seqNr,
 * code and the body. parse reads the same offsets back from a received buffer.
 */
package unnamed;

public final class ServerPacket extends Packet {

    /**
     * Always passes 21 and 2 to Packet, along with ackFlags, flags, answerId and body.
     */
    private ServerPacket(int type, long flags,
            int ackFlags,
            int code,
            String sendImei,
            int seqNr,
            byte[] answerId,
            byte[] body) {
        super(21, 2, ackFlags, flags, answerId, body);
        this.code = code;
        this.sendImei = sendImei;
        this.seqNr = seqNr;
    }

    public ServerPacket(long uin,
            int code,
            String sendImei,
            int seqNr,
            byte[] answerId,
            byte[] msgBody) {
        // The uin is passed as the flags value. The second public constructor below differs only
        // in using code -1.
        this(-1, uin, 0,
                code, sendImei, seqNr, answerId, msgBody);
    }

    public ServerPacket(long uin,
            String sendImei,
            int seqNr,
            byte[] answerId,
            byte[] msgBody) {
        this(-1, uin, 0,
                -1, sendImei, seqNr, answerId, msgBody);
    }

    public final byte[] toBytes() {
        // 30 fixed bytes: a 6-byte prefix, a 10-byte header and 14 bytes of section fields. A
        // header block adds its own length plus 2 bytes for its length prefix. For example, a
        // 10-byte body with no header block gives 40 bytes.
        int totalLength = 30 + super.body.length;
        if (header.length > 0) {
            totalLength += (2 + header.length);
        }

        byte[] buffer = new byte[totalLength];
        int offset = 0;

        ByteUtil.writeByte(buffer, offset, 42);
        offset += 1;
        ByteUtil.writeByte(buffer, offset, 2);
        offset += 1;
        ByteUtil.writeShort(buffer, offset, Network.nextSequence());
        offset += 2;

        // The length field counts everything after the 6-byte prefix. In the example above it is
        // 34.
        ByteUtil.writeShort(buffer, offset,
                24 + super.body.length + (header.length > 0 ? (2 + header.length) : 0));
        offset += 2;

        ByteUtil.writeShort(buffer, offset, type);
        offset += 2;
        ByteUtil.writeShort(buffer, offset, subtype);
        offset += 2;

        // 0x8000 marks a length-prefixed header block before the sections
        int flagsField = (header.length > 0) ? 0x8000 : 0x0000;
        ByteUtil.writeShort(buffer, offset, flagsField);
        offset += 2;

        // The offset advances 4 bytes after the flags, which places the next field at byte 16.
        ByteUtil.writeLong(buffer, offset, super.flags);
        offset += 4;

        if (header.length > 0) {
            ByteUtil.writeShort(buffer, offset, header.length);
            offset += 2;
            System.arraycopy(header, 0, buffer, offset, header.length);
            offset += header.length;

            // Exactly one section is written.
            int numSections = 1;
            ByteUtil.writeShort(buffer, offset, numSections);
            offset += 2;

            ByteUtil.writeShort(buffer, offset, 4 + 6 + super.body.length);
            offset += 2;

            ByteUtil.writeInt(buffer, offset, 8 + super.body.length, false);
            offset += 2;

            // sendImei must be a decimal number, because Long.parseLong throws
            // NumberFormatException otherwise.
            ByteUtil.writeLong(buffer, offset, Long.parseLong(sendImei), false);
            offset += 4;

            ByteUtil.writeInt(buffer, offset, seqNr, false);
            offset += 2;

            ByteUtil.writeInt(buffer, offset, code, false);
            offset += 2;

            System.arraycopy(super.body, 0, buffer, offset, super.body.length);
        } else {
            int numSections = 1;
            ByteUtil.writeShort(buffer, offset, numSections);
            offset += 2;

            ByteUtil.writeShort(buffer, offset, 4 + 6 + super.body.length);
            offset += 2;

            ByteUtil.writeInt(buffer, offset, 8 + super.body.length, false);
            offset += 2;

            ByteUtil.writeLong(buffer, offset, Long.parseLong(sendImei), false);
            offset += 4;

            ByteUtil.writeInt(buffer, offset, seqNr, false);
            offset += 2;

            ByteUtil.writeInt(buffer, offset, code, false);
            offset += 2;

            System.arraycopy(super.body, 0, buffer, offset, super.body.length);
        }

        return buffer;
    }

    /**
     * baseOffset is the start of a frame. It reads the short at +2 as packetType, the length at
     * +4, the flag field at +10 and the unsigned ack value at +12.
     */
    public static Message parse(byte[] flapData, int baseOffset, int flapLength)
            throws ProtocolException {
        int packetType = ByteUtil.readShort(flapData, baseOffset + 2);

        int snacLength = ByteUtil.readShort(flapData, baseOffset + 2 + 2);
        // The length must be at least 24, and the 6 prefix bytes plus the length must fit in the
        // buffer. Otherwise error 137 is thrown with param 3.
        if (snacLength < 24 || baseOffset + 6 + snacLength > flapData.length) {
            throw new ProtocolException(137, 3);
        }

        int flagsField = ByteUtil.readShort(flapData, baseOffset + 2 + 2 + 2 + 4);
        long ackCode = ByteUtil.readUnsignedInt(flapData, baseOffset + 2 + 2 + 2 + 4 + 2);

        byte[] header;
        String senderImei;
        int seqField;
        int codeField;
        byte[] body;

        // 0x8000 marks a length-prefixed header block before the sections
        if (flagsField == 0x8000) {
            // With a header block, at least 36 bytes are required, and then at least 36 plus the
            // block length (params 4 and 5).
            if (snacLength < 36) {
                throw new ProtocolException(137, 4);
            }

            int headerLen = ByteUtil.readShort(flapData, baseOffset + 2 + 2 + 2 + 4 + 2 + 4);
            if (snacLength < 36 + headerLen) {
                throw new ProtocolException(137, 5);
            }

            header = new byte[headerLen];
            System.arraycopy(flapData,
                    baseOffset + 2 + 2 + 2 + 4 + 2 + 4 + 2,
                    header, 0, headerLen);

            // With a header block of length h, the fields sit at +24+h (sendImei), +28+h (seqNr)
            // and +30+h (code), and the body starts at +32+h.
            senderImei = String.valueOf(ByteUtil.readLong(flapData,
                    baseOffset + 6 + 10 + 6 + 2 + headerLen, false));

            seqField = ByteUtil.readInt(flapData,
                    baseOffset + 6 + 10 + 10 + 2 + headerLen, false);

            codeField = ByteUtil.readInt(flapData,
                    baseOffset + 6 + 10 + 12 + 2 + headerLen, false);

            // The body runs to the end of the frame. For example, length 50 with h=4 gives 50-26-4
            // = 20 bytes.
            body = new byte[snacLength - 10 - 14 - 2 - headerLen];
            System.arraycopy(flapData,
                    baseOffset + 6 + 10 + 14 + 2 + headerLen,
                    body, 0, snacLength - 10 - 14 - 2 - headerLen);
        } else {
            // Without a header block, sendImei is at +22, seqNr at +26, code at +28 and the body
            // at +30. A length of 34 gives a 10-byte body.
            senderImei = String.valueOf(ByteUtil.readLong(flapData,
                    baseOffset + 6 + 10 + 6, false));
            seqField = ByteUtil.readInt(flapData,
                    baseOffset + 6 + 10 + 10, false);
            codeField = ByteUtil.readInt(flapData,
                    baseOffset + 6 + 10 + 12, false);

            header = new byte[0];
            body = new byte[snacLength - 10 - 14];
            System.arraycopy(flapData,
                    baseOffset + 6 + 10 + 14,
                    body, 0, snacLength - 10 - 14);
        }

        // The header block is passed in the answerId position, and the flag field in the ackFlags
        // position.
        return new ServerPacket(packetType, ackCode, flagsField,
                codeField, senderImei, seqField, header, body);
    }

    public int code;
    public String sendImei;
    public int seqNr;
}
