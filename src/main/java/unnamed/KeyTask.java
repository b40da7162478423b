/*
 * Sends a key string once as a protocol message, then reports itself done and never failed,
 * ignoring all replies.
 */
package unnamed;

public final class KeyTask extends Task {
	private String keyData;

	public KeyTask(String key) {
		super(false, true);
		this.keyData = key;
	}

	protected final void init() {
		byte[] data = ByteUtils.toBytes(this.keyData);
		// The key bytes are copied from offset 1, leaving byte 0 for the length written by
		// putLength.
		byte[] info = new byte[1 + data.length];
		ByteUtils.putLength(info, 0, data.length);
		System.arraycopy(data, 0, info, 1, data.length);
		ProtocolMessage msg = new ProtocolMessage(
			19,
			22, 3L,
			new byte[] { }, info
		);
		Network.link.send(msg);
	}

	protected final boolean handleMessage(NetworkMessage msg) {
		return false;
	}

	public final boolean isDone() {
		return true;
	}

	public final boolean isFailed() {
		return false;
	}
}
