/*
 * Decodes a GIF stream into a Vector of Frame objects, each a canvas-sized RGB image with its
 * delay. load opens a resource and readStream resets the counters, then readHeader reads the
 * screen size and global palette, and readFrames walks the blocks. Graphic control extensions set
 * disposal, delay and transparency for the next image, and each image descriptor is LZW-decoded
 * and composited by buildFrame onto what the previous frame left. The prev fields, disposeColor
 * and the static previousFrame carry that state between frames, and a nonzero status (1 bad or
 * short data, 2 no stream or an exception) stops reading.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Decodes a GIF resource, including animated ones, into a list of frames.
 */
final class GifDecoder {
	private DataInputStream input;
	private int status;
	private int width;
	private int height;
	private boolean hasGlobalTable;
	private int globalTableSize;
	private int[] globalColorTable;
	private int bgIndex;
	private int bgColor;
	private int disposeColor;
	private boolean hasLocalTable;
	private boolean interlaced;
	private int localTableSize;
	private int frameX;
	private int frameY;
	private int frameWidth;
	private int frameHeight;
	/**
	 * Rectangle of the last stored frame, cleared by buildFrame when that frame's disposal method
	 * is 2.
	 */
	private int prevX;
	private int prevY;
	private int prevWidth;
	private int prevHeight;
	/**
	 * Static, so shared by every GifDecoder instance; previousFrame is the backdrop buildFrame
	 * copies.
	 */
	private static Image currentFrame;
	private static Image previousFrame;
	private byte[] blockBuffer;
	private int blockSize;
	private int disposalMethod;
	private int prevDisposal;
	private boolean hasTransparent;
	private int delay;
	private int transparentIndex;
	/**
	 * LZW dictionary of up to 4096 codes, holding each code's prefix code and last byte; stack
	 * holds one decoded string in reverse and is one slot larger than the table.
	 */
	private short[] prefixes;
	private byte[] suffixes;
	private byte[] stack;
	private int[] pixels;
	Vector frames;
	int frameCount;
	
	GifDecoder() {
		blockBuffer = new byte[256];
		blockSize = 0;
		disposalMethod = 0;
		prevDisposal = 0;
		hasTransparent = false;
		delay = 0;
	}
	
	/**
	 * Builds a canvas-sized image rather than a frame-sized one. Every pixel starts as Config
	 * colour 102, the previous frame's disposal sets the backdrop, and this frame's indices are
	 * painted at frameX, frameY, with transparent indices leaving the backdrop visible.
	 */
	private Image buildFrame(byte[] indexBuffer, int[] colorTable) {
		final int transpColor = Config.getColor(102);
		pixels = new int[this.width * this.height];
		int bufferIndex = 0;
		// i is the interlace pass (1 to 4) and stepSize its row step; pass 1 takes every 8th row
		// from row 0.
		int i = 1;
		int stepSize = 8;
		for (int n = 0; n < pixels.length; n++) {
			pixels[n] = transpColor;
		}
		// Apply the disposal method of the previous frame
		if (prevDisposal > 0) {
			// Disposal 3 restores the frame before the previous one. frameCount already counts the
			// frame being built, so for the fourth frame prevIndex is 2 and frame index 1 is the
			// backdrop; for the second frame prevIndex is 0 and the plain fill stays.
			if (prevDisposal == 3) {
				int prevIndex;
				if ((prevIndex = frameCount - 2) > 0) {
					previousFrame = getFrame(prevIndex - 1);
				} else {
					previousFrame = null;
				}
			}
			// For disposal 1 or 2 this copies the whole previous image; if getRGB throws, the
			// plain fill stays.
			if (previousFrame != null) {
				try {
					previousFrame.getRGB(pixels, 0, width, 0, 0, width, height);
				} catch (Exception exc) {
				
				}
			}
			if (prevDisposal == 2) {
				int fillColor;
				// hasTransparent belongs to the frame being built, while disposeColor is the
				// background colour saved when the previous frame was stored.
				if (hasTransparent) {
					fillColor = transpColor;
				} else {
					fillColor = disposeColor;
				}
				// Clipped to the canvas like the drawing below.
				for (int y = 0; y < prevHeight && y + prevY < height; y++) {
					int startIndex;
					for (int endIndex = Math.min((startIndex = (y + prevY) * width + prevX) + prevWidth, (y + prevY + 1) * width), x = startIndex;
							x < endIndex; x++) {
						pixels[x] = fillColor;
					}
				}
			}
		}
		for (int j = 0; j < frameHeight; j++) {
			int currentLine = j;
			if (interlaced) {
				// Interlaced rows come in four passes
				if (bufferIndex >= frameHeight) {
					// A pass that runs past the last row moves to the next one: start 4 step 8,
					// then start 2 step 4, then start 1 step 2. For 10 rows the order is 0, 8, 4,
					// 2, 6, 1, 3, 5, 7, 9.
					switch (++i) {
						case 2:
							bufferIndex = 4;
							break;
						case 3:
							bufferIndex = 2;
							stepSize = 4;
							break;
						case 4:
							bufferIndex = 1;
							stepSize = 2;
							break;
						default:
							break;
					}
				}
				currentLine = bufferIndex;
				bufferIndex += stepSize;
			}
			// Rows below the canvas are dropped, and the check below caps the row end so a wide
			// frame does not wrap into the next canvas row.
			if ((currentLine += frameY) < height) {
				int rowStart;
				int startIndex;
				int endIndex2 = (startIndex = (rowStart = currentLine * width) + frameX) + frameWidth;
				if (rowStart + width < endIndex2) {
					endIndex2 = rowStart + width;
				}
				// The source offset uses the decode-order row j, while the destination uses the
				// interlaced currentLine.
				int pixelIndex = j * frameWidth;
				for (int k = startIndex; k < endIndex2; k++) {
					final int colorCode = indexBuffer[pixelIndex++] & 0xFF;
					if (!hasTransparent || colorCode != transparentIndex) {
						pixels[k] = colorTable[colorCode];
					}
				}
			}
		}
		// The true argument makes createRGBImage honour each pixel's alpha byte.
		return Image.createRGBImage(pixels, width, height, true);
	}
	
	public final Image getFrame(int n) {
		if (n >= 0 && n < frameCount) {
			return ((Frame) frames.elementAt(n)).image;
		}
		return null;
	}
	
	/**
	 * Resets the frame list, counters and global palette before parsing; a null stream gives
	 * status 2.
	 */
	private int readStream(InputStream inputStream) {
		status = 0;
		frameCount = 0;
		frames = new Vector();
		globalColorTable = null;
		if (inputStream != null) {
			if (!(inputStream instanceof DataInputStream)) {
				input = new DataInputStream(inputStream);
			}
			readHeader();
			if (!hasError()) {
				readFrames();
				if (frameCount < 0) {
					status = 1;
				}
			}
		} else {
			status = 2;
		}
		try {
			inputStream.close();
		} catch (IOException ioe) {
		
		}
		return status;
	}
	
	/**
	 * Any exception escaping readStream becomes status 2.
	 */
	public final int load(String fileName) {
		status = 0;
		try {
			status = readStream(getClass().getResourceAsStream(fileName));
		} catch (Exception exc) {
			status = 2;
		}
		return status;
	}
	
	private boolean hasError() {
		return status != 0;
	}
	
	/**
	 * On IOException this sets status 1 and returns 0; at end of stream the -1 from read is passed
	 * on.
	 */
	private int readByte() {
		int value = 0;
		try {
			value = input.read();
		} catch (IOException exc) {
			status = 1;
		}
		return value;
	}
	
	/**
	 * Reads one length-prefixed sub-block into blockBuffer; a length of 0 marks the end of a
	 * chain, and at most 255 bytes fit. A short read sets status 1, and the count actually read is
	 * returned.
	 */
	private int readBlock() {
		blockSize = readByte();
		int totalRead = 0;
		if (blockSize > 0) {
			try {
				int bytesRead;
				while (totalRead < blockSize) {
					if ((bytesRead = input.read(blockBuffer, totalRead, blockSize - totalRead)) == -1) {
						break;
					}
					totalRead += bytesRead;
				}
			} catch (IOException ex) {
				
			}
			if (totalRead < blockSize) {
				status = 1;
			}
		}
		return totalRead;
	}
	
	/**
	 * Packs numColors RGB triples into opaque ARGB, so bytes FF 80 00 give 0xFFFF8000. The array
	 * always has 256 slots, so any byte index is in range, and unused slots are 0. If the data
	 * runs out, it returns null and sets status 1.
	 */
	private int[] readColorTable(int numColors) {
		int i = 0;
		int[] colorTable = null;
		final int byteCount = numColors * 3;
		final byte[] rgbBytes = new byte[byteCount];
		int totalRead = 0;
		try {
			while (totalRead < byteCount) {
				rgbBytes[totalRead] = input.readByte();
				++totalRead;
			}
		} catch (IOException ioe) {
		
		}
		if (totalRead < byteCount) {
			status = 1;
		} else {
			colorTable = new int[256];
			int offset = 0;
			while (i < numColors) {
				final int red = rgbBytes[offset++] & 0xFF;
				final int green = rgbBytes[offset++] & 0xFF;
				final int blue = rgbBytes[offset++] & 0xFF;
				colorTable[i++] = (0xFF000000 | red << 16 | green << 8 | blue);
			}
		}
		return colorTable;
	}
	
	private void readFrames() {
		boolean end = false;
		while (!end && !hasError()) {
			// Block introducers: 0x21 is an extension, 0x2C an image descriptor and 0x3B the
			// trailer. Stray zero bytes are skipped, and any other byte is an error.
			switch (readByte()) {
				case 0: {
					continue;
				}
				case 33: {
					switch (readByte()) {
						// Graphic control extension: size byte, packed flags, 2-byte delay,
						// transparent index and terminator. Disposal comes from bits 2 to 4, and 0
						// is treated as 1 so the next frame keeps this one.
						case 249: {
							readByte();
							final int dispInfo = readByte();
							disposalMethod = (dispInfo & 0x1C) >> 2;
							if (disposalMethod == 0) {
								disposalMethod = 1;
							}
							hasTransparent = ((dispInfo & 0x1) != 0x0);
							// GIF delays are in hundredths of a second, stored here in ms: a raw 5
							// becomes 50.
							delay = readShort() * 10;
							transparentIndex = readByte();
							readByte();
							continue;
						}
						// Application extension: the NETSCAPE2.0 data and any other identifier's
						// data are both skipped to their terminator.
						case 255: {
							readBlock();
							String identifier = "";
							for (int i = 0; i < 11; i++) {
								identifier = identifier + (char) blockBuffer[i];
							}
							if (identifier.equals("NETSCAPE2.0")) {
								skipSubBlocks();
								continue;
							}
							skipExtension();
							continue;
						}
						default: {
							skipExtension();
							continue;
						}
					}
				}
				case 44: {
					frameX = readShort();
					frameY = readShort();
					frameWidth = readShort();
					frameHeight = readShort();
					final int flags = readByte();
					hasLocalTable = ((flags & 0x80) != 0x0);
					interlaced = ((flags & 0x40) != 0x0);
					// Two shifted by the size bits gives 2 to 256 colours; bits 7 give 256.
					localTableSize = 2 << (flags & 0x7);
					int[] currentColorTable;
					if (hasLocalTable) {
						currentColorTable = readColorTable(localTableSize);
					} else {
						currentColorTable = globalColorTable;
					}
					// A background index equal to the transparent index gives Config colour 102.
					// Without any palette, status becomes 1 and the loop ends.
					if (bgIndex == transparentIndex) {
						bgColor = Config.getColor(102);
					} else if (currentColorTable != null) {
						bgColor = currentColorTable[bgIndex];
					}
					if (currentColorTable == null) {
						status = 1;
					}
					if (hasError()) {
						continue;
					}
					// LZW decoding of the image data
					final byte[] indexBuffer = new byte[frameWidth * frameHeight];
					if (prefixes == null) {
						prefixes = new short[4096];
					}
					if (suffixes == null) {
						suffixes = new byte[4096];
					}
					if (stack == null) {
						stack = new byte[4097];
					}
					// For a minimum code size of 8, the clear code is 256, the end code 257 and
					// the first free code 258, and codes start 9 bits wide with mask 511.
					final int initCodeSize = readByte();
					final int clearCode = 1 << initCodeSize;
					final int eofCode = clearCode + 1;
					int availableCode = clearCode + 2;
					int oldCode = -1;
					int codeSize = initCodeSize + 1;
					int codeMask = (1 << codeSize) - 1;
					// Root codes map to themselves; entries above them are rebuilt for every
					// frame.
					for (int n = 0; n < clearCode; ++n) {
						prefixes[n] = 0;
						suffixes[n] = (byte) n;
					}
					int bits = 0;
					int datum = 0;
					int count = 0;
					int first = 0;
					int stackPointer = 0;
					int bufferPointer = 0;
					int indexPointer = 0;
					int pixelCount = 0;
				decode:
					while (pixelCount < indexBuffer.length) {
						if (stackPointer == 0) {
							// Bytes from the sub-blocks are added to datum low-first until a whole
							// code is held; a zero-length block ends decoding.
							while (bits < codeSize) {
								if (count == 0) {
									if ((count = readBlock()) <= 0) {
										break decode;
									}
									bufferPointer = 0;
								}
								datum += (blockBuffer[bufferPointer] & 0xFF) << bits;
								bits += 8;
								++bufferPointer;
								--count;
							}
							int code = datum & codeMask;
							datum >>= codeSize;
							bits -= codeSize;
							// A code past the next free slot, or the end code, stops decoding; the
							// pixels not yet filled are padded below.
							if (code > availableCode || code == eofCode) {
								break;
							}
							if (code == clearCode) {
								codeSize = initCodeSize + 1;
								codeMask = (1 << codeSize) - 1;
								availableCode = clearCode + 2;
								oldCode = -1;
								continue;
							}
							// The first code after a clear is a root and is emitted as is.
							if (oldCode == -1) {
								stack[stackPointer++] = suffixes[code];
								oldCode = code;
								first = code;
								continue;
							}
							final int inCode = code;
							// A code not yet in the table stands for the old code's string plus
							// that string's first byte.
							if (code == availableCode) {
								stack[stackPointer++] = (byte) first;
								code = oldCode;
							}
							while (code > clearCode) {
								stack[stackPointer++] = suffixes[code];
								code = prefixes[code];
							}
							first = (suffixes[code] & 0xFF);
							// Once 4096 codes exist, decoding stops instead of adding an entry.
							if (availableCode >= 4096) {
								break;
							}
							stack[stackPointer++] = (byte) first;
							prefixes[availableCode] = (short) oldCode;
							suffixes[availableCode] = (byte) first;
							++availableCode;
							// Width grows when the next free code reaches a power of two: at 512
							// with mask 511, codeSize becomes 10 and the mask 1023, never past 12
							// bits.
							if ((availableCode & codeMask) == 0x0 && availableCode < 4096) {
								++codeSize;
								codeMask += availableCode;
							}
							oldCode = inCode;
						}
						// One byte is popped per pixel; popping undoes the reversed push order.
						--stackPointer;
						++pixelCount;
						indexBuffer[indexPointer++] = stack[stackPointer];
					}
					// Pixels not decoded get the transparent index, which shows the backdrop only
					// when this frame has transparency.
					while (pixelCount < indexBuffer.length) {
						indexBuffer[pixelCount] = (byte) transparentIndex;
						++pixelCount;
					}
					// Consumes the image's remaining sub-blocks through the terminator.
					skipExtension();
					if (!hasError()) {
						// frameCount is raised before buildFrame, which relies on it for disposal
						// 3.
						++frameCount;
						currentFrame = buildFrame(indexBuffer, currentColorTable);
						frames.addElement(new Frame(currentFrame, delay));
						// Saves this frame's disposal, rectangle, image and background colour for
						// the next buildFrame.
						prevDisposal = disposalMethod;
						prevX = frameX;
						prevY = frameY;
						prevWidth = frameWidth;
						prevHeight = frameHeight;
						previousFrame = currentFrame;
						disposeColor = bgColor;
						continue;
					}
					continue;
				}
				case 59: {
					end = true;
					continue;
				}
				default: {
					status = 1;
					continue;
				}
			}
		}
	}
	
	private void readHeader() {
		String signature = "";
		for (int i = 0; i < 6; ++i) {
			signature += (char) readByte();
		}
		// Only the GIF prefix is checked, and the version is ignored; after the screen size and
		// packed byte, the background index is read and the aspect byte skipped.
		if (!signature.startsWith("GIF")) {
			status = 1;
			return;
		}
		width = readShort();
		height = readShort();
		final int packed = readByte();
		hasGlobalTable = ((packed & 0x80) != 0x0);
		globalTableSize = 2 << (packed & 0x7);
		bgIndex = readByte();
		readByte();
		if (hasGlobalTable && !hasError()) {
			globalColorTable = readColorTable(globalTableSize);
			if (globalColorTable != null) {
				bgColor = globalColorTable[bgIndex];
			}
		}
	}
	
	/**
	 * Reads sub-blocks until a zero-length terminator or an error, as skipExtension also does.
	 */
	private void skipSubBlocks() {
		do {
			readBlock();
		} while (blockSize > 0 && !hasError());
	}
	
	/**
	 * Little-endian: bytes 0x40, 0x01 give 320.
	 */
	private int readShort() {
		return readByte() | readByte() << 8;
	}
	
	private void skipExtension() {
		do {
			readBlock();
		} while (blockSize > 0 && !hasError());
	}
}
