package unnamed;

/**
 * A frame that travels to or from the server.
 */
public abstract class NetworkMessage {
	public abstract byte[] toBytes();
}
