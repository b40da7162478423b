package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class StreamedEntry extends BaseEntry {
	public String title;
	public String description;
	public InputStream source;
	public int  totalSize;

	public StreamedEntry(String path, ContactItem parent, int position, String title, String description, InputStream source, int totalSize) {
		super(0L, null, path, position);
		this.parent = parent;
		this.title = title;
		this.description = description;
		this.source = source;
		this.totalSize = totalSize;
		// The owner must be non-null, since it receives a back-reference to this entry.
		this.parent.streamedEntry = this;
	}

	// Data is sent in chunks of 2048 bytes; the last one holds the remainder.
	public final boolean hasChunk(int chunk) {
		// For 5000 bytes this allows chunks 0 to 2, and chunk 2 holds 904 bytes.
		return chunk <= totalSize / 2048;
	}

	// Each chunk carries one leading header byte before its data.
	public final byte [] readChunk(int chunk) {
		byte [] bytes = new byte[chunk < totalSize / 2048 ? 2048 + 1 : (totalSize % 2048) + 1];
		ByteUtils.writeByte(bytes, 0, 6);
		try {
			new DataInputStream(source).readFully(bytes, 1, bytes.length - 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}
}
