/*
 * Asks the server for information about the user id in values[0], then fills a 39-slot values
 * array from replies of message type 2010, dispatched by a leading code (200, 210, 220, 230, 240).
 * Once five replies have been parsed it posts the array to the UI and updates a matching screen,
 * at most once. send must run before isExpired, since only send sets requestTime.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Date;

public final class RemoteInfoRequest

        extends BaseRequest

{
    /**
     * Set after the first post, so later replies never post again.
     */
    private boolean sent;
    private boolean enabled = true;
    /**
     * Indices 0 to 38; slot 0 holds the sender id, which send parses as a long.
     */
    private String[] values = new String[38 + 1];
    private Date requestTime;
    /**
     * Goes up once per recognised reply, so a repeated code counts again.
     */
    private int parsedCount;

    private String targetId;

    public RemoteInfoRequest(String sender, String target)
    {
        super(false, true);

        this.targetId = target;

        sent = false;
        parsedCount = 0;
        values[0] = sender;
    }

    public final void send()
            throws ProtocolException
    {
        // Six bytes: a value written at offset 0 and the sender id written from offset 2.
        byte[] arg = new byte[2 + 4];

        ByteUtil.write(arg, 0, 1202, false);
        // Throws NumberFormatException if values[0] is not numeric.
        ByteUtil.write(arg, 2, Long.parseLong(values[0]), false);

        ServerPacket packet = new ServerPacket(0L,
                                               Settings.get(254),
                                               2000,
                                               new byte[0],
                                               arg);

        Network.sender.transmit(packet);

        // Stamped after transmitting; isExpired measures its timeout from here.
        requestTime = new Date();
    }

    public final synchronized boolean handleMessage(Message msg)
            throws ProtocolException
    {
        boolean handled = false;

        if (msg instanceof ServerMessage)
        {
            ServerMessage packet = (ServerMessage) msg;

            // Other message types are left for other handlers, and nothing is read from them.
            if (packet.type != 2010)
            {
                return false;
            }

            DataInputStream stream = ByteUtil.openStream(packet.getPayload(), 0);

            try
            {
                // Each reply starts with a code and one skipped byte.
                int code = ByteUtil.readInt(stream, false);
                stream.readByte();

                switch (code)
                {
                    case 200:
                    {
                        values[1] = ByteUtil.readString(stream);

                        String firstname = ByteUtil.readString(stream);
                        String surname = ByteUtil.readString(stream);

                        values[37] = firstname;
                        values[38] = surname;

                        // The combined name is set only if either part is non-empty, otherwise
                        // slot 2 stays null; "Ann" and "" give "Ann ".
                        if (firstname.length() != 0 || surname.length() != 0)
                        {
                            values[2] = firstname + " " + surname;
                        }

                        values[3] = ByteUtil.readString(stream);
                        values[4] = ByteUtil.readString(stream);
                        values[5] = ByteUtil.readString(stream);
                        values[6] = ByteUtil.readString(stream);
                        values[7] = ByteUtil.readString(stream);
                        values[8] = ByteUtil.readString(stream);
                        values[9] = ByteUtil.readString(stream);

                        parsedCount++;
                        handled = true;
                        break;
                    }

                    case 210:
                    {
                        // Fields must be read in stream order: slots 14 to 18, one skipped string
                        // and int, then slots 19 to 21.
                        for (int i = 14; i <= 18; i++)
                        {
                            values[i] = ByteUtil.readString(stream);
                        }

                        // skipped fields
                        ByteUtil.readString(stream);
                        ByteUtil.readInt(stream, false);

                        values[19] = ByteUtil.readString(stream);
                        values[20] = ByteUtil.readString(stream);
                        values[21] = ByteUtil.readString(stream);

                        parsedCount++;
                        handled = true;
                        break;
                    }

                    case 220:
                    {
                        int number = ByteUtil.readInt(stream, false);
                        // A zero number becomes an empty string rather than "0".
                        values[10] = number != 0 ? Integer.toString(number) : new String();
                        values[11] = ByteUtil.toText(stream.readByte());
                        values[12] = ByteUtil.readString(stream);

                        int year = ByteUtil.readInt(stream, false);
                        byte month = stream.readByte();
                        byte day = stream.readByte();

                        // Day, month and year are joined with dots, day first; a zero year gives
                        // an empty string.
                        values[13] = year != 0
                                ? day + "." + month + "." + year
                                : new String();

                        parsedCount++;
                        handled = true;
                        break;
                    }

                    case 230:
                    {
                        values[22] = ByteUtil.readString(stream);

                        parsedCount++;
                        handled = true;
                        break;
                    }

                    case 240:
                    {
                        StringBuffer bcnames = new StringBuffer();
                        // Each entry is an int, which is discarded, followed by a name. Blank
                        // names are dropped and the rest are joined with ", ", so "a", "  ", "b"
                        // gives "a, b".
                        int n = stream.readByte();

                        for (int i = 0; i < n; i++)
                        {
                            ByteUtil.readInt(stream, false);
                            String bcname = ByteUtil.readString(stream);

                            if (bcname.trim().length() != 0)
                            {
                                if (bcnames.length() != 0)
                                {
                                    bcnames.append(", ");
                                }

                                bcnames.append(bcname);
                            }
                        }

                        values[23] = bcnames.toString();
                        parsedCount++;
                        handled = true;
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                // A read failure inside a case leaves handled false and parsedCount unchanged, and
                // keeps any slots already filled.
                e.printStackTrace();
            }

            // Checked after every type 2010 message, including ones with an unrecognised code.
            if (isComplete() && !sent && enabled)
            {
                UiDispatcher.postArgs(6, values);
                notifyListener();

                sent = true;
            }
        }

        return handled;
    }

    private void notifyListener()
    {
        // The screen text is updated only when the sender id equals the target id.
        if (values[0].equals(targetId))
        {
            ListScreen listener = AppUi.getScreen(values[0]);
            listener.setText(values[1]);
        }
    }

    public final synchronized boolean isComplete()
    {
        // Five replies match the five codes, but duplicate codes also count toward the total.
        if (parsedCount >= 5)
        {
            return true;
        }

        return false;
    }

    public final synchronized boolean isExpired()
    {
        // Expires 10 seconds after send; calling this before send dereferences a null requestTime.
        if ((requestTime.getTime() + 10000L) < System.currentTimeMillis())
        {
            return true;
        }

        return false;
    }
}
