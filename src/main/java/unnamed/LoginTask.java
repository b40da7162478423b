/*
 * Drives a login handshake as a Task. connect opens host:port, and each packet passed to
 * handleResponse advances step from 0 to 3 when it matches what the current step expects. Step 0
 * answers the server's first request, step 1 unpacks a block list and starts the session, and step
 * 2 checks the reply and keeps its serial. After that, only acknowledgements are answered.
 * isComplete, isFailed and getProgress read step, and handleAction finishes the handshake once the
 * caller acts on the result.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Image;

/* Login */

public final class LoginTask extends Task {

    /**
     * Filled from the step 2 reply and passed to Settings by handleAction kind 1.
     */
    private String serial;

    private String account;
    private String host;
    private String port;

    /* -1 failed, 0..3 handshake progress, 3 logged in */

    private int step;

    public LoginTask(String account, String host, String port) {
        super(true, false);
        new Date();
        this.account = account;
        this.host = host;
        this.port = port;
    }

    /**
     * Initiates connection
     */

    protected final void connect() {
        try {

            // An empty account fails the task without opening a connection.
            if (account.length() == 0) {
                step = -1;
                return;
            }

            try {
                Network.connection.connect(new StringBuffer().append(host).append(":").append(port).toString());
            } catch (Throwable e) {
                // Only an AppException marks the task failed. Other errors propagate and leave
                // step unchanged.
                if (e instanceof AppException) step = -1;
                throw rethrow(e);
            }

            // Reached only after connect returns without throwing.
            step = 0;

            new Date();

        } catch (Throwable thrown) { throw rethrow(thrown); }
    }

    /**
     * Advances the login handshake with a received packet
     */

    protected final boolean handleResponse(Packet ev) {
        try {

            try {

                boolean res = false;

                // Each case consumes only the packet its step expects and returns false for any
                // other, leaving step as it is.
                switch (step) {
                case 0:

                    if (ev instanceof HandshakeRequest && ((HandshakeRequest)ev).getKind() == 1) {

                        Network.connection.send(new HandshakeRequest());

                        // Holds two 4-byte values, since the second write starts at offset 4.
                        byte[] payload = new byte[8];

                        ByteUtil.writeLong(payload, 0, 65536L);
                        ByteUtil.writeLong(payload, 4, 0L);

                        Network.connection.send(new BasePacket(23, 12, 12L, new byte[0], payload));

                        step = 1;
                        res = true;

                    }
                    break;

                case 1:
                    if (ev instanceof BasePacket) {
                        BasePacket pkt = (BasePacket)ev;

                        if (pkt.getType() == 23 && pkt.getSubtype() == 13) {

                            byte[] data = pkt.getPayload();

                            // Each block has a 4-byte header that starts with a 2-byte tag. Tag 1
                            // is processed, tag 2 becomes the Settings image, and other tags are
                            // skipped.
                            for (int i = 0; i < data.length; ) {
                                byte[] block = ByteUtil.readBlock(data, i);
                                switch (ByteUtil.readShort(data, i)) {
                                    case 1:
                                        ByteUtil.process(block);
                                        break;
                                    case 2:
                                        Settings.setImage(Image.createImage(block, 0, block.length));
                                        break;
                                    default: break;
                                }
                                i += 4 + block.length;
                            }

                            Network.startSession();

                            step = 2;
                            res = true;
                        }
                    }
                    break;

                case 2:
                    if (ev instanceof BasePacket) {
                        BasePacket pkt;

                        // The first short must be 1 and the short at offset 10 must be 0x2D00.
                        // Either mismatch sets step to -1 and throws a non-fatal warning.
                        if ((pkt = (BasePacket)ev).getType() == 23 && pkt.getSubtype() == 5) {

                            byte[] data = pkt.getPayload();

                            if (ByteUtil.readShort(data, 0) != 1) {
                                step = -1;
                                throw new AppException(232, 0, true);
                            }

                            if (ByteUtil.readShort(data, 10) != 0x2D00) {
                                step = -1;
                                throw new AppException(232, 1, true);
                            }

                            serial = String.valueOf(ByteUtil.readLong(data, 46, false));

                            step = 3;
                            res = true;
                        }

                        // Subtype 1 ends the login with a fatal error instead.
                        if (pkt.getType() == 23 && pkt.getSubtype() == 1) {
                            step = -1;
                            throw new AppException(230, 0);
                        }
                    }
                    break;

                // After login or failure, any Acknowledgement is consumed, and one of kind 2 gets
                // a reply.
                default:
                    if (ev instanceof Acknowledgement) {
                        if (((Acknowledgement)ev).getKind() == 2) Network.connection.send(new Acknowledgement());
                        res = true;
                    }
                    break;
                }

                new Date();

                return res;

            } catch (AppException e) { 
                new Date();
                // Fatal errors always fail the task. Warnings keep whatever step was set before
                // the throw.
                if (e.fatal) step = -1;

                throw e;
            }

        } catch (Throwable thrown) { throw rethrow(thrown); }
    }

    public final boolean isComplete() {
        return step == 3;
    }

    public final boolean isFailed() {
        return step == -1;
    }

    public final int getProgress() {
        // Integer division gives 33 at step 1, 66 at step 2 and 100 at step 3. Steps 0 and -1 give
        // 0.
        return step > 0 ? 100 * step / 3 : 0;
    }

    public final void handleAction(int kind) {
        switch (kind) {
            case 1:
                // Kind 1 stores the serial and account, then falls through to finish the handshake
                // as kind 2 does.
                Settings.apply(serial, account);
            case 2:
                Network.finishHandshake();
                break;
            default: break;
        }
    }

    /* Rethrows a checked exception without declaring it */

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets the original Throwable leave unchanged, and callers write throw
        // rethrow(e).
        throw (T) thrown;
    }
}
