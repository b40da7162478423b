/*
 * Keeps the roster's contacts in one shared list, loaded once from the record store "roster" and
 * written back whole by flush, and mirrors them into a single TreeView that showRoster builds with
 * one root node per account and that account's contacts beneath it. The one instance is that
 * tree's model, view listener and command listener, so node text, sort order, arrow keys and menu
 * commands all come back here. Other code reaches the screen through the static helpers: alerts,
 * the caption, the end of a task via send, and tasks handed to Network via start. showRoster must
 * have run before showContact, and list changes reach storage only when flush runs.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import jimm.Jimm;

/**
 * The roster: the accounts (the own number from Config is the one account) with their contacts,
 * shown as a TreeView whose model this is, and its menu of jobs. The contacts are kept in the
 * record store "roster" by flush.
 */
final class ProtocolManager implements ViewHost, CommandListener {
	/**
	 * Name shared by load and flush; flush deletes and rewrites the whole store each time.
	 */
	private static final String STORE = "roster";
	/**
	 * Single instance used as the tree's model, listener and command listener, so its Command
	 * fields are the ones commandAction compares against.
	 */
	private static final ProtocolManager model = new ProtocolManager();
	/**
	 * ContactItems of every account, in the order they were loaded or added; flush writes records
	 * in this order.
	 */
	private static final Vector contacts = new Vector();
	/**
	 * Null until the first showRoster, then kept for the rest of the run.
	 */
	private static TreeView roster;
	/**
	 * Cached own-account item, rebuilt only when the configured number changes.
	 */
	private static ContactItem account;
	/**
	 * Set before the read, so load runs at most once even if the read fails.
	 */
	private static boolean loaded;
	/**
	 * Mode of the last grid opened, read when that grid's Select command arrives.
	 */
	private static int gridMode;

	private final Command cmdOpen = new Command(Strings.getString("open"), Command.ITEM, 1);
	private final Command cmdInfo = new Command(Strings.getString("info"), Command.ITEM, 2);
	private final Command cmdRemoveMe = new Command(Strings.getString("remove_me"), Command.ITEM, 3);
	private final Command cmdMyInfo = new Command(Strings.getString("my_info"), Command.ITEM, 4);
	private final Command cmdSearch = new Command(Strings.getString("search"), Command.ITEM, 5);
	private final Command cmdColours = new Command(Strings.getString("colours"), Command.ITEM, 6);
	private final Command cmdIcons = new Command(Strings.getString("icons"), Command.ITEM, 7);
	private final Command cmdSmileys = new Command(Strings.getString("smileys"), Command.ITEM, 8);
	private final Command cmdExit = new Command(Strings.getString("exit"), Command.EXIT, 9);
	private final Command cmdSelect = new Command(Strings.getString("select"), Command.OK, 1);

	// Accounts

	static ContactItem[] getAccounts() {
		// Config slot 254 holds the own number; when it is empty the roster gets no root nodes and
		// My info does nothing.
		final String own = Config.getString(254);
		if (own.length() == 0) {
			return new ContactItem[0];
		}
		// The cached item is reused while the number is unchanged; its name is reapplied from
		// Network on every call.
		if (account == null || !account.uin.equals(own)) {
			account = new ContactItem(0, Config.getCurrentId(), own, own, false, false);
		}
		account.rename(Network.displayName);
		return new ContactItem[] { account };
	}

	/**
	 * The roster's contact with this number, or a new one that is not on the roster.
	 */
	static ContactItem getContact(String uin) {
		// Linear search by number; the first match wins.
		for (int i = 0; i < contacts.size(); i++) {
			final ContactItem item = (ContactItem) contacts.elementAt(i);
			if (item.uin.equals(uin)) {
				return item;
			}
		}
		// This item is not added to contacts, so callers can test membership with contains or
		// removeElement, as addContact and removeContact do.
		return new ContactItem(-1, Config.getCurrentId(), uin, uin, false, true);
	}

	static void addContact(ContactItem item) {
		// Loading first keeps a later load from appending the stored contacts after this one, and
		// makes the id count include them.
		load();
		// getContact returns the listed item when the number is already there, so a second add of
		// the same number is dropped; a fresh item is never contained.
		if (contacts.contains(getContact(item.uin))) {
			return;
		}
		// Ids follow the list size: with three contacts listed, the new one gets 4.
		item.id = contacts.size() + 1;
		item.setOption(ContactItem.OPTION_TEMPORARY, false);
		contacts.addElement(item);
		// Before the tree exists the node appears when showRoster builds it; if no account node
		// matches the item's accountId it stays off the tree.
		if (roster != null) {
			final TreeNode parent = accountNode(item.accountId);
			if (parent != null) {
				roster.addNode(parent, item);
				roster.loadChildren(parent);
			}
		}
	}

	static void removeContact(String uin) {
		final ContactItem item = getContact(uin);
		// A number not on the roster yields a fresh item, so removeElement returns false and the
		// tree is untouched; nothing is stored until flush.
		if (contacts.removeElement(item) && roster != null) {
			roster.removeNode(nodeOf(item));
		}
	}

	/**
	 * Writes the contacts to the record store.
	 */
	static void flush() {
		try {
			try {
				// Deleting first leaves the store holding exactly the current list, with record
				// ids starting at 1 in list order, which load relies on when it reads ids 1 to
				// getNumRecords.
				RecordStore.deleteRecordStore(STORE);
			} catch (Exception e) {
				// There was nothing to replace
			}
			final RecordStore rs = RecordStore.openRecordStore(STORE, true);
			for (int i = 0; i < contacts.size(); i++) {
				final ByteArrayOutputStream buf = new ByteArrayOutputStream();
				((ContactItem) contacts.elementAt(i)).write(new DataOutputStream(buf));
				rs.addRecord(buf.toByteArray(), 0, buf.size());
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			// Any failure is only printed; the list in memory stays as it was.
			e.printStackTrace();
		}
	}

	private static void load() {
		if (loaded) {
			return;
		}
		loaded = true;
		try {
			final RecordStore rs = RecordStore.openRecordStore(STORE, true);
			// Reads record ids 1 to getNumRecords, the layout flush writes.
			for (int i = 1; i <= rs.getNumRecords(); i++) {
				contacts.addElement(ContactItem.read(ByteUtils.openStream(rs.getRecord(i))));
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// The roster screen

	private static TreeNode accountNode(int accountId) {
		// Root children are account nodes, matched by the accountId of their ContactItem; null
		// when that account has no node.
		final TreeNode root = roster.getRoot();
		for (int i = 0; i < root.size(); i++) {
			if (((ContactItem) root.getChild(i).userObject).accountId == accountId) {
				return root.getChild(i);
			}
		}
		return null;
	}

	private static TreeNode nodeOf(ContactItem item) {
		final TreeNode parent = accountNode(item.accountId);
		for (int i = 0; parent != null && i < parent.size(); i++) {
			// Compares by identity, so only the very object held in contacts is found; null when
			// the item or its account is not on the tree.
			if (parent.getChild(i).userObject == item) {
				return parent.getChild(i);
			}
		}
		return null;
	}

	/**
	 * Builds the tree of accounts and contacts, opens the current account and shows it.
	 */
	static void showRoster(int currentId) {
		load();
		// The tree, its model, listener and menu are set up only once; later calls just rebuild
		// the nodes.
		if (roster == null) {
			roster = new TreeView();
			roster.setModel(model);
			roster.setListener(model);
			model.addCommands(roster);
		}
		// Clearing and refilling inside beginUpdate and endUpdate makes every call reflect the
		// current contacts list.
		roster.beginUpdate();
		roster.clear();
		final ContactItem[] accounts = getAccounts();
		for (int a = 0; a < accounts.length; a++) {
			final TreeNode node = roster.addNode(null, accounts[a]);
			for (int i = 0; i < contacts.size(); i++) {
				final ContactItem item = (ContactItem) contacts.elementAt(i);
				if (item.accountId == accounts[a].accountId) {
					roster.addNode(node, item);
				}
			}
			roster.loadChildren(node);
			// Only the account whose id equals currentId is opened; every other account stays
			// closed.
			roster.setExpanded(node, accounts[a].accountId == currentId);
		}
		roster.endUpdate();
		// Open dialogs go, and the roster moves to the top of the screen stack and is shown.
		Dialogs.closeAll();
		Screens.show(roster, true);
	}

	static void showContact(ContactItem item) {
		Dialogs.closeAll();
		// Needs showRoster to have run; a contact not on the tree passes a null node.
		roster.setSelectedNode(nodeOf(item));
	}

	static void showStatus(String text, boolean online) {
		// Before the tree exists the text is dropped.
		if (roster != null) {
			// Since Strings returns the key itself, number 10001 gives the caption "10001 online".
			roster.setCaption(text + " " + Strings.getString(online ? "online" : "offline"));
		}
	}

	static void showNotice(String text) {
		showAlert(new Alert(null, text, null, AlertType.INFO));
	}

	static void showMessage(String text, int subtype, int nkfMode, int sidx, int group, int date, int cp) {
		final Alert alert = new Alert(Strings.getString("message"), text, null, AlertType.INFO);
		// FOREVER keeps the alert up until the user dismisses it.
		alert.setTimeout(Alert.FOREVER);
		showAlert(alert);
	}

	static void refresh() {
		if (roster != null) {
			roster.invalidate();
		}
	}

	// A busy state adds the wait text to the roster's caption
	static void setBusy(int state) {
		// With a non-zero state and number 10001 while in the foreground the caption reads "10001
		// a7 online"; state 0 gives "10001 online".
		showStatus(Config.getString(254) + (state != 0 ? " " + Strings.getString("a7") : ""), Network.isForeground());
	}

	/**
	 * Shows the alert over the current screen.
	 */
	static void showAlert(Alert alert) {
		// Storage.under swaps the wait screen for the screen it covers, so dismissing the alert
		// does not bring the wait screen back.
		final Displayable current = Storage.under(Jimm.display.getCurrent());
		// MIDP rejects an Alert as the screen to return to, and a null one gives nowhere to go;
		// both cases fall back to the shared game canvas.
		Jimm.display.setCurrent(alert, (current == null || current instanceof Alert) ? GameCanvas.screen : current);
	}

	/**
	 * Runs a task's end on the display thread: done gives onAction(1), else onAction(3); then the
	 * wait screen goes, if it was this task's.
	 */
	static void send(Task task, boolean done) {
		// Read before onAction runs; the wait screen comes down only if this task owned it.
		final boolean waiting = Storage.task == task;
		task.onAction(done ? 1 : 3);
		if (waiting) {
			Storage.hide();
		}
	}

	static void start(Task task) {
		try {
			// Submit errors become an alert instead of reaching the caller.
			Network.submit(task);
		} catch (AppException e) {
			AppException.toAlert(e);
		}
	}

	// Menu

	private void addCommands(GameCanvas view) {
		// Open is the primary command; the rest go into the menu in this order.
		view.addCommand(cmdOpen, GameCanvas.PRIMARY_COMMAND);
		view.addCommand(cmdInfo, GameCanvas.MENU_COMMAND);
		view.addCommand(cmdRemoveMe, GameCanvas.MENU_COMMAND);
		view.addCommand(cmdMyInfo, GameCanvas.MENU_COMMAND);
		view.addCommand(cmdSearch, GameCanvas.MENU_COMMAND);
		view.addCommand(cmdColours, GameCanvas.MENU_COMMAND);
		view.addCommand(cmdIcons, GameCanvas.MENU_COMMAND);
		view.addCommand(cmdSmileys, GameCanvas.MENU_COMMAND);
		view.addCommand(cmdExit, GameCanvas.MENU_COMMAND);
		// build runs once every command is added, then this instance receives them.
		view.build();
		view.setCommandListener(this);
	}

	private static ContactItem selectedContact() {
		final TreeNode node = roster.getSelectedNode();
		// No selection, a node with children, or an account's own node (even one with no contacts)
		// gives null; only a contact leaf is returned.
		return (node == null || node.size() > 0 || accountNode(((ContactItem) node.userObject).accountId) == node)
				? null : (ContactItem) node.userObject;
	}

	private void showGrid(int mode, int selection) {
		// Kept so cmdSelect knows whether the chosen cell is a colour.
		gridMode = mode;
		final GridSelector grid = new GridSelector(mode, selection);
		// The grid handles its own keys; its Select and Back commands come here.
		grid.setListener(grid);
		grid.addCommand(cmdSelect, GameCanvas.PRIMARY_COMMAND);
		grid.addCommand(Screens.backCommand, GameCanvas.SECONDARY_COMMAND);
		grid.setCommandListener(this);
		Screens.show(grid, true);
	}

	public final void commandAction(Command c, Displayable d) {
		// Evaluated for every command, grid ones included, so the roster must already exist.
		final ContactItem contact = selectedContact();
		// Open on an account toggles it open or closed; Open on a contact falls through to the
		// next branch and starts the info task, as Info does.
		if (c == cmdOpen && contact == null && roster.getSelectedNode() != null) {
			final TreeNode node = roster.getSelectedNode();
			roster.setExpanded(node, !node.isExpanded());
		} else if ((c == cmdOpen || c == cmdInfo) && contact != null) {
			start(new AccountInfoTask(contact.uin, contact.uin));
		} else if (c == cmdRemoveMe && contact != null) {
			start(new KeyTask(contact.uin));
		} else if (c == cmdMyInfo && getAccounts().length > 0) {
			// Requests the profile of the own number, only when an account exists.
			start(new AccountInfoTask(Config.getString(254), null));
		} else if (c == cmdSearch) {
			new EntryList(false).getView().showState(2);
		} else if (c == cmdColours) {
			// The palette opens on the cell of the current highlight colour; GridTest finds
			// 0x3399FF at 59 and unknown colours at 0.
			showGrid(GridSelector.MODE_PALETTE, GridSelector.indexOfColor(Config.highlightColor));
		} else if (c == cmdIcons) {
			showGrid(GridSelector.MODE_ICON, 0);
		} else if (c == cmdSmileys) {
			showGrid(GridSelector.MODE_MENU, 0);
		} else if (c == cmdExit) {
			Jimm.quit();
		} else if (c == cmdSelect) {
			// Only the palette changes a setting: the colour at the chosen cell is stored and
			// saved, while icon and smiley grids just close.
			if (gridMode == GridSelector.MODE_PALETTE) {
				Config.highlightColor = GridSelector.palette[GridSelector.getSelectedCell()];
				Config.save();
			}
			// Closing the grid goes back to the screen below it, the roster in GridTest.
			Screens.closeCurrent();
		} else if (c == Screens.backCommand) {
			Screens.closeCurrent();
		}
	}

	// Tree model

	public final void fillNodeInfo(TreeNode node, Command2 info) {
		final ContactItem item = (ContactItem) node.userObject;
		info.text = item.getName();
		// Archived contacts are drawn grey, every other node black.
		info.color = item.hasOption(ContactItem.OPTION_ARCHIVED) ? 0x808080 : 0x000000;
		// Account nodes and any node with children are bold, contact leaves plain.
		info.fontId = node.size() > 0 || node == accountNode(item.accountId) ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
	}

	// Accounts and contacts by name, ignoring case
	public final int compareNodes(TreeNode a, TreeNode b) {
		// Lower-cased names are compared, so "bob" and "Bob" compare equal and keep no set order.
		return ((ContactItem) a.userObject).getName().toLowerCase()
				.compareTo(((ContactItem) b.userObject).getName().toLowerCase());
	}

	// RIGHT opens and LEFT closes the selected account
	public final void onScroll(GameCanvas view, int keyCode, int type) {
		final TreeNode node = roster.getSelectedNode();
		final int action = GameCanvas.getGameAction(keyCode);
		// Only events of type 1 on a node with children react; RIGHT opens it and LEFT closes it.
		if (type == 1 && node != null && node.size() > 0 && (action == Canvas.LEFT || action == Canvas.RIGHT)) {
			roster.setExpanded(node, action == Canvas.RIGHT);
		}
	}

	public final void onAttach(GameCanvas view) {
		// Coming on screen resets the caption to the own number and connection state.
		showStatus(Config.getString(254), Network.isForeground());
	}

	public final void onDetach(GameCanvas view) {
		// Each time the roster leaves the screen the contacts are written out.
		flush();
	}
}
