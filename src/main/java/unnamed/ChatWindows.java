/*
 * Holds one ChatWindow per chat id in a static Hashtable and creates each window the first time it
 * is needed. Incoming messages, images and notices are turned into display lines, and a selected
 * line can be copied to history or handed to ViewHelper. The static field windowIndex is filled by
 * updateWindowIndex and then read by refreshTitle, so that each title shows "(position/count)".
 * The static field icon is scratch state that is set just before each addMessage call. Several
 * methods are synchronized, but sendCurrentItem, closeWindow and the other plain static methods
 * read and change the same table without a lock.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ChatWindows {

    /**
     * Stores the selected line in HistoryStore. It returns without doing anything when nothing is
     * selected (index -1) or when the view has no text for the item's key. Own items get direction
     * 0 and selfName as sender. All other items get direction 1 and Settings.label(27).
     */
    public static void sendCurrentItem(String chatId, String selfName) {
        ChatWindow window = getWindow(chatId);

        int selectedIdx = window.view.selectedIndex();
        if (selectedIdx == -1) {
            return;
        }
        ChatItem item = (ChatItem) window.items.elementAt(selectedIdx);
        String text = window.view.lookupText(item.key(), false);
        if (text == null) {
            return;
        }

        byte direction = item.isOwn() ? (byte) 0 : (byte) 1;
        String sender = item.isOwn() ? selfName : Settings.label(27);

        HistoryStore.append(chatId, text, direction, sender, item.stamp);
    }

    /**
     * Creates the window on first use, titled with sc.textAt(1), and then turns the event into a
     * line based on its runtime type. The event's selected flag becomes showStamp for every line
     * added. Each event type marks a different tab number when the window is not on screen.
     */
    public static synchronized void showEvent(String chatId,
            NamedItem event, ScreenHandler sc) {
        if (!windows.containsKey(chatId)) {
            createWindow(chatId, sc.textAt(1));
        }
        ChatWindow window = (ChatWindow) windows.get(chatId);
        boolean showStamp = event.selected;
        boolean showIcons = Settings.isEnabled(164);

        if (event instanceof ChatMessage) {
            ChatMessage message = (ChatMessage) event;

            // The icon goes through the shared static field rather than a local variable, so it
            // stays set until the next call overwrites it.
            icon = showIcons
                    ? AppUi.images.get(14)
                    : null;

            if (!window.screen().isShown()) {
                sc.markTab(1);
            }
            addMessage(chatId, sc.textAt(1), message.text,
                    "", message.time, true, showStamp, icon, 0);

            // With setting 137 enabled, the message is also written to history. It is filed under
            // sc.textAt(0), not under chatId.
            if (Settings.isEnabled(137)) {
                HistoryStore.append(sc.textAt(0),
                        message.text, (byte) 0, sc.textAt(1), message.time);
            }

            // An unselected message is additionally logged through ScreenHandler, both as a
            // message and as text.
            if (!showStamp) {
                ScreenHandler.logMessage(chatId,
                        sc.textAt(1), message.text);

                ScreenHandler.logText(chatId, message.text);
                return;
            }
        } else if (event instanceof ChatImage) {
            ChatImage image = (ChatImage) event;

            icon = showIcons
                    ? AppUi.images.get(14)
                    : null;

            if (!window.screen().isShown()) {
                sc.markTab(2);
            }
            addMessage(chatId, sc.textAt(1), image.nick,
                    image.text, image.time, false, showStamp, icon, 0);
        } else if (event instanceof ChatNotice) {
            ChatNotice notice = (ChatNotice) event;

            if (!window.screen().isShown()) {
                sc.markTab(3);
            }

            // Kinds 1, 6, 3 and 2 each add one system line with sender Strings.get("j4"). Any
            // other kind only marks tab 3. Kind 3 also marks tab 4.
            if (notice.kind == 1) {

                icon = showIcons
                        ? AppUi.images.get(17)
                        : null;

                addMessage(chatId, Strings.get("j4"),
                        String.valueOf(Strings.get("s5"))
                        + notice.contact, "", notice.time, false, showStamp, icon, 0);
            } else if (notice.kind == 6) {
                icon = showIcons
                        ? AppUi.images.get(17)
                        : null;
                addMessage(chatId, Strings.get("j4"),
                        "User " + notice.detail
                        + Strings.get(" has removed himself from your contact list"), "", notice.time,
                        false, showStamp, icon, 0);

            } else if (notice.kind == 3) {
                sc.markTab(4);
                icon = showIcons
                        ? AppUi.images.get(16)
                        : null;

                addMessage(chatId, Strings.get("j4"),
                        String.valueOf(notice.contact)
                        + Strings.get("j5")
                        + notice.detail, "", notice.time, false, showStamp, icon, 0);
            } else if (notice.kind == 2) {
                // For kind 2, a pending notice clears screen flag 2 and uses image 17. Otherwise
                // the line uses image 16, and its wording depends on whether detail is null.
                if (notice.pending) {
                    sc.setFlag(2, false);
                    icon = showIcons
                            ? AppUi.images.get(17)
                            : null;
                    addMessage(chatId, Strings.get("j4"),
                            String.valueOf(Strings.get("A1"))
                            + notice.contact + ".", "", notice.time,
                            false, showStamp, icon, 0);
                } else if (notice.detail != null) {
                    icon = showIcons
                            ? AppUi.images.get(16)
                            : null;
                    addMessage(chatId, Strings.get("j4"),
                            String.valueOf(Strings.get("R0"))
                            + notice.contact + ". " + Strings.get("63") + ": "
                            + notice.detail, "", notice.time,
                            false, showStamp, icon, 0);
                } else {
                    icon = showIcons
                            ? AppUi.images.get(16)
                            : null;
                    addMessage(chatId, Strings.get("j4"),
                            String.valueOf(Strings.get("R0"))
                            + notice.contact + ". " + Strings.get("E2"), "", notice.time,
                            false, showStamp, icon, 0);
                }
            }
        }
    }

    /**
     * Sets an alert marker on an existing window. It does nothing when the window is missing or
     * when the chosen image index is past the end of the image list.
     */
    public static synchronized void setWindowAlert(String chatId, long time, boolean force) {
        if (!windows.containsKey(chatId)) {
            return;
        }

        // force selects image 21, otherwise image 20.
        int iconIndex = force ? 21 : 20;

        if (iconIndex >= AppUi.images.size()) {
            return;
        }
        Image icon = AppUi.images.get(iconIndex);

        // The stamp is shown when forced, or when setting 170 is off. For example, force=false
        // with 170 enabled gives image 20 and no stamp.
        boolean showStamp = force
                || !Settings.isEnabled(170);

        ChatWindow sw = (ChatWindow) windows.get(chatId);
        sw.setAlert(time, icon, showStamp);
    }

    /**
     * Creates the window if needed, using text as the title. It then adds a line with
     * Settings.label(27) as sender, the sender argument as the line text, stamp as the time and
     * time as the final cookie argument. That line is always marked not self and not selected.
     */
    public static synchronized void openWindow(String chatId,
            String sender, long stamp, String text, long time) {
        if (!windows.containsKey(chatId)) {
            createWindow(chatId, text);
        }

        icon = Settings.isEnabled(164)
                ? AppUi.images.get(14)
                : null;

        addMessage(chatId, Settings.label(27),
                sender, "", stamp, false, false, icon, time);
    }

    /**
     * Precondition: the window must already be registered. Hashtable.get returns null for an
     * unknown id, and the append call would then throw NullPointerException.
     */
    public static synchronized void addMessage(String chatId,
            String sender, String text, String style, long time,
            boolean self, boolean selected, final Image icon, long cookie) {
        ChatWindow window = (ChatWindow) windows.get(chatId);
        window.append(sender, text, style,
                time, self, selected, icon, cookie);
    }

    /**
     * Returns null when the view reports no selection (-1). Otherwise it returns the item at the
     * same index in window.items, which relies on that list and the view having the same order.
     */
    private static ChatItem selectedItem(String chatId) {
        ChatWindow window = getWindow(chatId);

        int selectedIdx = window.view.selectedIndex();
        if (selectedIdx == -1) {
            return null;
        }

        ChatItem item = (ChatItem) window.items.elementAt(selectedIdx);
        return item;
    }

    /**
     * Returns null when nothing is selected. The text itself can also be null if the view has no
     * text for the item's key.
     */
    public static String selectedText(String chatId) {
        ChatItem item = selectedItem(chatId);
        if (item == null) {
            return null;
        }
        String textItem = getWindow(chatId)
                .view.lookupText(item.key(), false);

        return textItem;
    }

    /**
     * Formats the item's stamp with ByteUtil.formatStamp(true, true, ...) and passes it, the owner
     * flag, the sender name and the line text to ViewHelper.sendItem. It returns early only when
     * nothing is selected.
     */
    public static void sendSelected(String chatId, String selfName) {
        ChatWindow window = getWindow(chatId);

        int selectedIdx = window.view.selectedIndex();
        if (selectedIdx == -1) {
            return;
        }
        ChatItem item = (ChatItem) window.items.elementAt(selectedIdx);

        String time = ByteUtil.formatStamp(true, true, item.stamp);
        String text = selectedText(chatId);

        ViewHelper.sendItem(item.isOwn(), time,
                item.isOwn() ? selfName : Settings.label(27), text);
    }

    public static boolean hasWindow(String chatId) {
        return windows.containsKey(chatId);
    }

    /**
     * Never returns null. For an unknown id it returns a new ChatWindow titled "Error" with a null
     * id, and that window is not put in the table, so changes made to it are lost.
     */
    public static ChatWindow getWindow(String chatId) {
        if (windows.containsKey(chatId)) {
            return (ChatWindow) windows.get(chatId);
        }

        return new ChatWindow("Error", null);
    }

    /**
     * Removing an id that is not present has no effect on the table, but the screen for chatId
     * still gets flag 16 cleared and values 67 to 69 reset to zero.
     */
    public static void closeWindow(String chatId) {
        ScreenHandler sc = AppUi.screenFor(chatId);
        windows.remove(chatId);

        sc.setFlag(16, false);
        sc.setValue(67, 0);
        sc.setValue(68, 0);
        sc.setValue(69, 0);
    }

    /**
     * Mode 1 closes only chatId. Mode 2 closes every window except chatId. Mode 3 closes all
     * windows. Any other mode does nothing.
     */
    public static void closeWindowsByMode(String chatId, int mode) {
        switch (mode) {
            case 2:
            case 3:
                Enumeration keys = windows.keys();
                while (keys.hasMoreElements()) {
                    String window = (String) keys.nextElement();
                    if (mode == 2 && window.equals(chatId)) {
                        continue;
                    }
                    closeWindow(window);
                }
                break;
            case 1:
                closeWindow(chatId);
        }
    }

    public static boolean isWindowShown(String chatId) {
        if (windows.containsKey(chatId)) {
            return ((ChatWindow) windows.get(chatId)).screen().isShown();
        }
        return false;
    }

    /**
     * The window goes into the table before refreshTitle runs, because refreshTitle looks it up
     * there. An existing window with the same id is replaced. showHistory then finds the window
     * present, so it does not call createWindow again.
     */
    public static void createWindow(String chatId, String title) {
        ChatWindow win = new ChatWindow(title, chatId);
        windows.put(chatId, win);

        refreshTitle(chatId);

        ScreenHandler sc = AppUi.screenFor(chatId);
        sc.setFlag(16, true);

        showHistory(chatId, title);
    }

    /**
     * Runs only when setting 142 is enabled. It returns when the chat has no history, or when the
     * view already has content, so old entries are only ever drawn into an empty view.
     */
    public static void showHistory(String chatId, String title) {
        if (Settings.isEnabled(142)) {
            int size = HistoryStore.size(chatId);
            if (size == 0) {
                return;
            }

            if (!hasWindow(chatId)) {
                createWindow(chatId, title);
            }

            ChatWindow window = (ChatWindow) windows.get(chatId);
            if (window.view.size() != 0) {
                return;
            }

            // show at most the last five history entries
            int limit = size > 5 ? 5 : size;
            // For example, with size 8 and limit 5 the loop reads entries 3 to 7. Each entry adds
            // a "[date nick]" header with a direction icon, a spacer, the text in grey 0x808080,
            // and another spacer.
            for (int i = size - limit; i < size; i++) {
                HistoryEntry history = HistoryStore.entryAt(chatId, i);

                window.view.addLine(
                        "[" + history.date + ' ' + history.nick + ']',
                        ChatWindow.iconFor(history.direction == 0),
                        0, -1);
                window.view.addSpacer(-1);

                ImageSet.drawText(window.view,
                        history.text, 0, 0x808080, -1);
                window.view.addSpacer(-1);
            }
        }
    }

    /**
     * Ignores ids that have no window, unlike refreshTitle, which expects the window to exist.
     */
    public static void setWindowTitle(String key, String title) {
        ChatWindow window = (ChatWindow) windows.get(key);
        if (window == null) {
            return;
        }

        window.title = title;

        refreshTitle(key);
    }

    /**
     * For example, a window titled "Bob" that comes third among four open windows gets the view
     * title "Bob (3/4)".
     */
    public static void refreshTitle(String chatId) {
        updateWindowIndex(chatId);

        ChatWindow window = (ChatWindow) windows.get(chatId);
        String canvTitle = window.title + " ("
                + windowIndex + "/" + windows.size() + ")";

        ((ComponentBase) window.view).setTitle(canvTitle);
    }

    /**
     * Redraws the view of every registered window, in Hashtable enumeration order.
     */
    public static void refreshAll() {
        Enumeration contacts = windows.elements();
        while (contacts.hasMoreElements()) {
            ViewHelper.redraw((ComponentBase) ((ChatWindow) contacts.nextElement()).view);
        }
    }

    /**
     * Finds the 1-based position of chatId's window in the Hashtable's enumeration order. That
     * order is unspecified, so a window's number can change as other windows are added or removed.
     * A null id leaves windowIndex unchanged. An id that is not registered ends the loop with
     * windowIndex equal to size+1.
     */
    public static void updateWindowIndex(String chatId) {
        if (chatId == null) {
            return;
        }

        Enumeration contacts = windows.elements();
        Object window = windows.get(chatId);
        windowIndex = 1;
        while (contacts.hasMoreElements()) {
            if (contacts.nextElement() == window) {
                return;
            }
            windowIndex++;
        }
    }
    /**
     * Maps chat id to ChatWindow. Every method in this class reads or changes this table.
     */
    private static Hashtable windows = new Hashtable();

    /**
     * Scratch result of updateWindowIndex, read right after it by refreshTitle.
     */
    private static int windowIndex = 1;
    private static Image icon = null;

    /**
     * With setting 135 enabled, creating an instance replaces the static FontLoader.loader with a
     * newly loaded font.
     */
    public ChatWindows() {
        if (Settings.isEnabled(135)) {
            FontLoader.loader = new FontLoader("/font.prs");
            FontLoader.loader.load("/font.png");
        }
    }
}
