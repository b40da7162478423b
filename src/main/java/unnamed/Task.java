package unnamed;

/**
 * One request to the server and the replies it waits for. Network calls init to send it, offers it
 * every frame through handleMessage, and when isDone or isFailed turns true runs onAction(1) or
 * onAction(3) on the display thread; the wait screen's Cancel runs onAction(2).
 */
public abstract class Task {
	// A silent task shows no alert when it fails
	private final boolean silent;
	// A live task stays with Network until it ends; otherwise it is only sent
	final boolean live;

	protected Task(boolean silent, boolean live) {
		this.silent = silent;
		this.live = live;
	}

	protected abstract void init();

	protected abstract boolean handleMessage(NetworkMessage msg);

	public abstract boolean isDone();

	public abstract boolean isFailed();

	public int getProgress() {
		return isDone() ? 100 : 0;
	}

	public void onAction(int action) {
		if (action == 3 && !silent) {
			AppException.toAlert(new AppException(TIMEOUT_ERROR, 0, true));
		}
	}

	static final int TIMEOUT_ERROR = 118;
}
