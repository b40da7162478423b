/*
 * Keeps one ChatWindow per session key in a shared table and feeds entries into it. Incoming
 * messages go through handleMessage, which opens a window on demand, picks a palette theme into
 * currentStyle, writes the entry through addEntry and raises notifications. Local notices take the
 * same path through sendNotice. Opening a window stores it, labels it with its position among open
 * windows and loads recent history. Removing one clears the session options that addChat set. Most
 * lookups assume the key is already in the table, so callers open a chat with addChat or
 * handleMessage first.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/* Tracks open chat windows, keyed by contact */

public final class ChatManager {

    /**
     * Maps each session key to its ChatWindow. A Hashtable holds no null values, so a null from
     * get always means no chat is open for that key.
     */
    private static Hashtable chats = new Hashtable();
    /**
     * The 1-based position of the chat last passed to selectChat, read by updateTitle right after.
     */
    private static int chatIndex = 1;
    /**
     * Theme for the entry being added. Each branch sets it before calling addEntry, and it is null
     * while coloring (setting 164) is off.
     */
    private static Theme currentStyle = null;

    /**
     * Routes incoming contact event
     */

    protected static synchronized void handleMessage(Session session, Message message) {

        String key = session.getKey();

        // Opening the chat here lets every branch below rely on entry being non-null.
        if (!chats.containsKey(key)) addChat(session, session.title);

        ChatWindow entry = (ChatWindow)chats.get(key);

        // Offline-delivered messages are passed as the append flag and suppress notifications
        // further down.
        boolean queued = message.isOffline();
        boolean color = Settings.isEnabled(164);
        boolean online = entry.isOnline();

        if (message instanceof TextMessage) {

            TextMessage msg = (TextMessage)message;

            currentStyle = color ? AppContext.palette.get(14) : null;
            if (!online) session.setState(1);

            // Text messages are the only case that passes true for the outgoing flag.
            addEntry(key, session.title, msg.body, "", msg.time, true, queued, currentStyle, 0);

            if (Settings.isEnabled(137)) {
                History.save(key, msg.body, (byte)0, session.title, msg.time);
            }

            // Only live messages raise notifications, once for the contact and once for the
            // default target.
            if (!queued) {
                Notifier.notify(key, session.title, msg.body);
                Notifier.notify(Notifier.getDefaultTarget(), session, msg.body);
            }

        } else if (message instanceof PresenceMessage) {

            PresenceMessage msg = (PresenceMessage)message;

            currentStyle = color ? AppContext.palette.get(14) : null;
            // This branch reads the window's online state again instead of using the value
            // captured above.
            if (!entry.isOnline()) session.setState(2);

            addEntry(key, session.title, msg.status, msg.message, msg.time, false, queued, currentStyle, 0);

        } else if (message instanceof RosterEvent) {

            String text = "";
            RosterEvent ev = (RosterEvent)message;

            if (!online) session.setState(3);

            // Each known event kind picks a palette theme and builds the notice text. Any other
            // kind keeps text empty and currentStyle as the previous call left it, and still adds
            // that empty entry.
            if (ev.kind == 1) {
                currentStyle = color ? AppContext.palette.get(17) : null;
                text = new StringBuffer().append(Strings.lookup("b6")).append(ev.name).toString();
            } else if (ev.kind == 6) {
                currentStyle = color ? AppContext.palette.get(17) : null;
                text = new StringBuffer().append("User ").append(ev.reason).append(Strings.lookup(" has removed himself from your contact list")).toString();
            } else if (ev.kind == 3) {
                // Kind 3 replaces the state set just above.
                session.setState(4);
                currentStyle = color ? AppContext.palette.get(16) : null;
                text = new StringBuffer().append(ev.name).append(Strings.lookup("26")).append(ev.reason).toString();
            } else if (ev.kind == 2) {
                if (ev.accepted) {
                    session.setOption(2, false);
                    currentStyle = color ? AppContext.palette.get(17) : null;
                    text = new StringBuffer().append(Strings.lookup("_2")).append(ev.name).toString();
                } else {
                    if (ev.reason != null) {
                        currentStyle = color ? AppContext.palette.get(16) : null;
                        text = new StringBuffer().append(Strings.lookup("_1")).append(ev.name).append(". ").append(Strings.lookup("I3")).append(": ").append(ev.reason).toString();
                    } else {
                        currentStyle = color ? AppContext.palette.get(16) : null;
                        text = new StringBuffer().append(Strings.lookup("_1")).append(ev.name).append(". ").append(Strings.lookup("43")).toString();
                    }
                }
            }

            // Roster notices use a fixed sender label instead of the contact title and are also
            // shown through Display.
            addEntry(key, Strings.lookup("25"), text, "", ev.time, false, queued, currentStyle, 0);

            Display.show(key, text);
        }

        // Runs for every message type, including one that matched no branch.
        entry.refresh();
        entry.repaint();
    }

    /**
     * Updates remote status icon
     */

    public static synchronized void updateStatus(String key, long status, boolean available) {
        if (chats.containsKey(key)) {
            // Palette slot 21 is used for available and 20 otherwise. A palette too short for that
            // slot leaves the status unchanged.
            int idx = available ? 21 : 20;
            if (idx >= AppContext.palette.size()) return;
            Theme theme = AppContext.palette.get(idx);
            // Available status is always forced. Unavailable status is forced only while setting
            // 170 is off.
            boolean force = available || !Settings.isEnabled(170);
            ((ChatWindow)chats.get(key)).setStatus(status, theme, force);
        }
    }

    /**
     * Adds a local notice to the contact's chat
     */

    protected static synchronized void sendNotice(Session session, String text, long time, String name, long reply) {

        String key = session.getKey();

        if (!chats.containsKey(key)) addChat(session, name);

        currentStyle = Settings.isEnabled(164) ? AppContext.palette.get(14) : null;

        // Notices use the sender name from setting 27, are never marked outgoing or appended, and
        // carry the reply value through.
        addEntry(key, Settings.getString(27), text, "", time, false, false, currentStyle, reply);
    }

    /**
     * Precondition: a chat for key exists. With no entry the cast yields null and the call throws
     * NullPointerException.
     */
    public static synchronized void addEntry(String key, String sender, String text, String extra, long time, boolean outgoing, boolean append, Theme theme, long reply) {
        ((ChatWindow)chats.get(key)).addEntry(sender, text, extra, time, outgoing, append, theme, reply);
    }

    public static void refreshItem(String key, String text) {

        ChatWindow entry = getChat(key);
        int idx = entry.view.getSelected();

        // No selected roster row means there is nothing to show.
        if (idx == -1) return;

        RosterEntry contact = (RosterEntry)entry.getRoster().elementAt(idx);

        // Offline contacts show the setting 27 text instead of the given text. The icon color is
        // masked to its low 24 bits, so 0xFF336699 becomes 0x336699.
        Notifier.showEntry(contact.isOnline(), 
            ByteUtil.formatName(true, true, contact.jid), 
            contact.isOnline() ? text : Settings.getString(27), 
            getChat(key).view.getIcon((getChat(key).view.getSelected() == -1 ? null : (RosterEntry)getChat(key).getRoster().elementAt(getChat(key).view.getSelected())).color & 0xffffff, false));
    }

    public static ChatWindow getChat(String key) {
        if (chats.containsKey(key)) return (ChatWindow)chats.get(key);
        return null;
    }

    public static void removeChat(String key) {

        Session ac = AppContext.findSession(key);

        // Clears option 16, which addChat sets, and resets options 67 to 69.
        chats.remove(key);
        ac.setOption(16, false);
        ac.setOption(67, 0);
        ac.setOption(68, 0);
        ac.setOption(69, 0);
    }

    public static void closeChats(String key, int state) {

        // State 1 closes only this key's chat, 2 closes all the others, and 3 closes all of them.
        // Any other value does nothing.
        switch (state) {
            case 1:
                removeChat(key);
                break;
            case 2:
            case 3:
                Enumeration keys = chats.keys();
                while (keys.hasMoreElements()) {
                    String k = (String)keys.nextElement();
                    if (state == 2 && k.equals(key)) continue;
                    removeChat(k);
                }
                break;
        }
    }

    public static boolean isConnected(String key) {
        if (chats.containsKey(key)) return ((ChatWindow)chats.get(key)).isOnline();
        return false;
    }

    public static boolean hasChat(String key) {
        return chats.containsKey(key);
    }

    public static void setTitle(String key, String title) {

        ChatWindow entry = (ChatWindow)chats.get(key);
        // Unknown keys are ignored here, unlike in addEntry.
        if (entry == null) return;

        entry.title = title;

        updateTitle(key);
    }

    public static void addChat(Session session, String nick) {

        ChatWindow entry = new ChatWindow(nick, session);
        String key = session.getKey();

        // Stored before loadHistory runs, because loadHistory calls addChat when the key is
        // missing and would otherwise recurse back here.
        chats.put(key, entry);

        updateTitle(key);
        session.setOption(16, true);

        loadHistory(session);
        session.open();
    }

    public static void loadHistory(Session session) {

        String nick = session.title;
        String key = session.getKey();

        // History loads only with setting 142 on, only when stored entries exist, and only into a
        // view that is still empty, so reopening a chat does not repeat it.
        if (Settings.isEnabled(142)) {

            int num;

            if ((num = History.countEntries(key)) == 0) return;

            if (!chats.containsKey(key)) addChat(session, nick);

            ChatWindow entry;

            if ((entry = (ChatWindow)chats.get(key)).view.getSize() != 0) return;

            /* show at most the last 5 stored entries */
            int start = num - (num > 5 ? 5 : num);

            // For example, 8 stored entries give start 3 and show entries 3 to 7, while 3 entries
            // give start 0 and show all three. Each entry becomes a bracketed date and time
            // header, a break, the text in grey 0x808080 and another break.
            for (int i = start; i < num; i++) {
                HistoryEntry item = History.getEntry(key, i);
                entry.view.append(new StringBuffer().append("[").append(item.date).append(" ").append(item.time).append("]").toString(), ChatWindow.labelFor(item.direction == 0), 0, -1);
                entry.view.addBreak(-1);
                TextRenderer.render(entry.view, item.text, 0, 0x808080, -1);
                entry.view.addBreak(-1);
            }
        }
    }

    public static void updateTitle(String key) {

        selectChat(key);

        ChatWindow entry = (ChatWindow)chats.get(key);

        // selectChat has just set chatIndex, so the third of four open chats is labelled "Title
        // (3/4)".
        String title = new StringBuffer().append(entry.title).append(" (").append(chatIndex).append("/").append(chats.size()).append(")").toString();

        entry.view.setLabel(title);
    }

    public static void refreshAll() {
        // Applies setting 145 to every open chat view.
        Enumeration elements = chats.elements();
        while (elements.hasMoreElements()) Notifier.update(((ChatWindow)elements.nextElement()).view, Settings.isEnabled(145));
    }

    public static void selectChat(String key) {

        if (key == null) return;

        // Positions follow Hashtable enumeration order, so they can shift as chats come and go. If
        // key has no chat, current is null and nothing matches, so chatIndex ends at the table
        // size plus one.
        Enumeration elements = chats.elements();
        Object current = chats.get(key);

        /* 1-based position of the chat in enumeration order */
        chatIndex = 1;

        while (elements.hasMoreElements() && elements.nextElement() != current) chatIndex++;
    }

    /**
     * Shows current contact messages
     */

    public static boolean dispatch(Session session) {

        // Returns true only when a chat window exists for the session, after attaching the session
        // and activating the window.
        if (session == null) return false;

        ChatWindow entry = getChat(session.getKey());
        if (entry != null) {
            entry.attach(session);
            entry.activate();
        }

        return (entry != null);
    }

    public static void resetChat(Session session) {
        if (session == null) return;
        ChatWindow ac = getChat(session.getKey());
        // A session without an open chat is left alone.
        if (ac!= null) ac.detach();
    }
}
