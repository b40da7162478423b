/*
 * Builds a byte payload from a ChatNotice and queues it as a Packet on Network.outbox. Only notice
 * kinds 4 and 5 produce output, and each has its own layout. Every other kind makes send() return
 * without queuing anything. accepts() always returns false and needsResponse() always returns
 * true.
 */
package unnamed;

public final class ChatPacketSender extends BaseRequest {

    private ChatNotice notice;

    public final void send() throws ProtocolException {
        byte[] contactStr = ByteUtil.encodeString(notice.contact);
        byte[] detailStr = ByteUtil.encodeString(notice.detail, true);

        Packet packet;
        // Kind 4 layout: a one-byte contact length, the contact bytes, a one-byte pending flag,
        // then a tail. For example, a 5-byte contact with pending set gives 1+5+1+4 = 11 bytes.
        if (notice.kind == 4) {
            byte[] data;
            int offset = 0;
            if (notice.pending) {
                data = new byte[1 + contactStr.length + 1 + 4];
            } else {
                data = new byte[1 + contactStr.length + 1 + 2 + detailStr.length];
            }

            // The contact length is written into a single byte, so the reader gets no wider length
            // field for the contact.
            ByteUtil.writeByte(data, offset, contactStr.length);
            offset += 1;
            System.arraycopy(contactStr, 0, data, offset, contactStr.length);
            offset += contactStr.length;

            // A pending notice ends in two zero shorts and leaves out the detail. A non-pending
            // notice ends in a two-byte detail length followed by the detail bytes.
            if (notice.pending) {
                ByteUtil.writeByte(data, offset, 1);
                offset += 1;
                ByteUtil.writeShort(data, offset, 0);
                offset += 2;
                ByteUtil.writeShort(data, offset, 0);
            } else {
                ByteUtil.writeByte(data, offset, 0);
                offset += 1;
                ByteUtil.writeShort(data, offset, detailStr.length);
                offset += 2;
                System.arraycopy(detailStr, 0, data, offset, detailStr.length);
            }

            packet = new Packet(19, 26, 26L, new byte[0], data);
            Network.outbox.enqueue(packet);
        } else if (notice.kind == 5) {
            // Kind 5 layout: the contact with a one-byte length, the detail with a two-byte
            // length, and a trailing zero short. For example, a 3-byte contact and an 8-byte
            // detail give 1+3+2+8+2 = 16 bytes.
            byte[] data = new byte[1 + contactStr.length + 2 + detailStr.length + 2];
            int offset = 0;

            ByteUtil.writeByte(data, offset, contactStr.length);
            offset += 1;
            System.arraycopy(contactStr, 0, data, offset, contactStr.length);
            offset += contactStr.length;

            ByteUtil.writeShort(data, offset, detailStr.length);
            offset += 2;
            System.arraycopy(detailStr, 0, data, offset, detailStr.length);
            offset += detailStr.length;

            ByteUtil.writeShort(data, offset, 0);

            packet = new Packet(19, 24, 24L, new byte[0], data);
            Network.outbox.enqueue(packet);
        }
    }

    public final boolean accepts(Message msg) throws ProtocolException {
        return false;
    }

    public final boolean needsResponse() {
        return true;
    }

    public final boolean isBinary() {
        return false;
    }

    /**
     * The notice is held by reference and is read only when send() runs, so changes made to it
     * before that call end up in the payload.
     */
    public ChatPacketSender(ChatNotice notice) {
        super(false, true);
        this.notice = notice;
    }
}
