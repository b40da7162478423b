package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The one connection to the server (socket://, address from Config.SERVER), opened on the first
 * submit. A reader thread cuts the frames and offers each to the running task; a timer reports
 * the task when it is done or failed, on the display thread, and sends the next.
 */
final class Network implements Runnable {
	static Network link;
	static boolean ready;
	static String displayName;

	private static int sequence;

	private final StreamConnection connection;
	private final DataInputStream in;
	private final OutputStream out;
	private final Vector tasks = new Vector();
	private final Timer timer = new Timer();

	Network(String address) throws IOException {
		connection = (StreamConnection) Connector.open("socket://" + address);
		in = connection.openDataInputStream();
		out = connection.openOutputStream();
	}

	static synchronized int nextSequence() {
		sequence = (sequence + 1) & 0x7FFF;
		return sequence;
	}

	/**
	 * Connects first if needed, then queues the task. The tasks run one at a time, so that each
	 * reply belongs to the one running: the first in the queue is sent and gets the frames.
	 */
	static void submit(Task task) throws AppException {
		if (link == null) {
			connect();
		}
		final Network net = link;
		synchronized (net.tasks) {
			if (!task.live) {
				task.init();
				return;
			}
			net.tasks.addElement(task);
			if (net.tasks.size() == 1) {
				task.init();
			}
		}
	}

	/**
	 * Opens the connection, starts the reader and the timer, and loads the own info silently.
	 */
	private static void connect() throws AppException {
		try {
			link = new Network(Config.getString(Config.SERVER));
		} catch (Exception e) {
			throw new AppException(CONNECT_ERROR, 0);
		}
		new Thread(link).start();
		final Network net = link;
		net.timer.schedule(new TimerTask() {
			public void run() {
				net.checkTasks();
			}
		}, 250, 250);
		PostQueue.postStringFlag(Config.getString(254), true);
		if (Config.getString(254).length() > 0) {
			AccountInfoTask.pendingSave = true;
			submit(new AccountInfoTask(Config.getString(254), null));
		}
	}

	static boolean isForeground() {
		return link != null;
	}

	/**
	 * Closes the connection, drops its tasks and the session.
	 */
	static synchronized void stopConnection() {
		final Network net = link;
		link = null;
		ready = false;
		displayName = null;
		AccountInfoTask.pendingSave = false;
		if (net != null) {
			net.timer.cancel();
			net.tasks.removeAllElements();
			try {
				net.connection.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			PostQueue.postStringFlag(Config.getString(254), false);
		}
	}

	/**
	 * Closes the connection and opens a new one.
	 */
	static void resetConnection() {
		stopConnection();
		try {
			connect();
		} catch (AppException e) {
			AppException.toAlert(e);
		}
	}

	static void cancel(Task task) {
		final Network net = link;
		if (net != null) {
			net.remove(task);
		}
	}

	// Drops the task; when it was running, the next one is sent
	private void remove(Task task) {
		synchronized (tasks) {
			final boolean running = !tasks.isEmpty() && tasks.firstElement() == task;
			tasks.removeElement(task);
			if (running && !tasks.isEmpty()) {
				((Task) tasks.firstElement()).init();
			}
		}
	}

	/**
	 * Adds the contact to the roster and shows it there.
	 */
	static void addContact(ContactItem item) {
		ProtocolManager.addContact(item);
		ProtocolManager.flush();
		PostQueue.post(8, item);
	}

	final synchronized void send(NetworkMessage msg) {
		try {
			out.write(msg.toBytes());
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// Reader thread
	public final void run() {
		try {
			while (true) {
				byte[] frame = new byte[6];
				in.readFully(frame);
				if (frame[0] != 0x2A) {
					throw new AppException(137, 0);
				}
				final int len = ByteUtils.readShort(frame, 4);
				byte[] block = new byte[6 + len];
				System.arraycopy(frame, 0, block, 0, 6);
				in.readFully(block, 6, len);
				if (block[1] != 2) {
					continue;
				}
				final NetworkMessage msg = (len >= 2 && ByteUtils.readShort(block, 6) == 21)
						? ContactPacket.fromBytes(block, 0, len)
						: ProtocolMessage.fromBytes(block, 0, len);
				synchronized (tasks) {
					if (!tasks.isEmpty()) {
						((Task) tasks.firstElement()).handleMessage(msg);
					}
				}
			}
		} catch (AppException e) {
			if (link == this) {
				AppException.toAlert(e);
			}
		} catch (Exception e) {
			// The server closed the connection or sent a cut frame
			if (link == this) {
				AppException.toAlert(new AppException(CLOSED_ERROR, 0));
			}
		}
	}

	// Timer: done is checked before failed
	private void checkTasks() {
		synchronized (tasks) {
			if (tasks.isEmpty()) {
				return;
			}
			final Task task = (Task) tasks.firstElement();
			final boolean done = task.isDone();
			if (done || task.isFailed()) {
				remove(task);
				PostQueue.post(1, new Object[] { task, new Boolean(done) });
			}
		}
	}

	private static final int CONNECT_ERROR = 120;
	private static final int CLOSED_ERROR = 121;
}
