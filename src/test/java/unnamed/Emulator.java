/*
 * Test helper that brings up, once per JVM, a local server process on a free port with a temporary
 * copy of stubs/users.txt, and the MIDlet running headless in MicroEmulator pointed at it. It then
 * offers tools to drive the pair: capturing the frame a task sends, key codes for game actions,
 * polling with a timeout, and running code on the display thread. The server's output lines gather
 * in serverLog for tests to check. start has to run before helpers that touch Jimm.display.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import jimm.Jimm;

/**
 * Starts, once per test run, the stand-in server on a free port with a copy of its data and the
 * MIDlet in MicroEmulator (headless) pointed at it.
 */
final class Emulator {
	/**
	 * Filled by a reader thread and read by tests, hence a synchronized Vector.
	 */
	static final List<String> serverLog = new Vector<String>();
	static File data;

	static synchronized void start() throws Exception {
		// Once the MIDlet has a display, later calls return at once.
		if (Jimm.display != null) {
			return;
		}
		// Port 0 lets the system pick a free port; the probe is closed so the server can bind it.
		final ServerSocket probe = new ServerSocket(0);
		final int port = probe.getLocalPort();
		probe.close();
		// The server gets a temporary copy, not the file under stubs.
		data = File.createTempFile("users", ".txt");
		Files.copy(new File("stubs/users.txt").toPath(), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// Runs the server's source file directly with the current JDK's java launcher, which
		// compiles single-file programs itself; errors are merged into its output.
		final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/StandInServer.java", String.valueOf(port), data.getPath()).redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		new Thread(() -> {
			try {
				for (String line; (line = out.readLine()) != null;) {
					serverLog.add(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		// The first output line is taken as the sign that the server is up.
		waitFor(() -> !serverLog.isEmpty());

		final File jad = new File("target/test.jad");
		final String text = new String(Files.readAllBytes(new File("messenger.jad").toPath()), StandardCharsets.UTF_8);
		// The JAD's Config-253 entry is pointed at the chosen port before MicroEmulator loads it.
		Files.write(jad.toPath(), text.replaceAll("Config-253: .*", "Config-253: localhost:" + port).getBytes(StandardCharsets.UTF_8));
		Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "jimm.Jimm" });
		// Returns once the MIDlet has a display and a view on it.
		waitFor(() -> Jimm.display != null && GameCanvas.activeView != null);
	}

	/**
	 * Runs the task's init against a local socket instead of the server and returns the frame it
	 * sent.
	 */
	static byte[] sentBy(Task task) throws Exception {
		try (ServerSocket listener = new ServerSocket(0)) {
			// The running link is swapped for a connection to this listener and restored in
			// finally whatever happens.
			final Network saved = Network.link;
			Network.link = new Network("localhost:" + listener.getLocalPort());
			try (java.net.Socket peer = listener.accept()) {
				task.init();
				final java.io.DataInputStream in = new java.io.DataInputStream(peer.getInputStream());
				final byte[] head = new byte[6];
				in.readFully(head);
				// Bytes 4 and 5 of the 6-byte header give the length of the rest, so the whole
				// frame is 6 plus that.
				final byte[] frame = java.util.Arrays.copyOf(head, 6 + ByteUtils.readShort(head, 4));
				in.readFully(frame, 6, frame.length - 6);
				return frame;
			} finally {
				Network.link = saved;
			}
		}
	}

	static int key(int gameAction) {
		// Key codes vary by device, so the canvas is asked which code maps to the game action.
		return GameCanvas.screen.getKeyCode(gameAction);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 50 ms for up to 15 seconds.
		final long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}

	// Runs the code on the display thread, waits for it and rethrows what it threw
	static void onUi(Runnable code) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		// A one-slot array lets the lambda hand the exception back to the test thread.
		final RuntimeException[] thrown = new RuntimeException[1];
		Jimm.display.callSerially(() -> {
			try {
				code.run();
			} catch (RuntimeException e) {
				thrown[0] = e;
			} finally {
				done.countDown();
			}
		});
		done.await(10, TimeUnit.SECONDS);
		// Work the code posted with callSerially runs after it
		final CountDownLatch after = new CountDownLatch(1);
		Jimm.display.callSerially(after::countDown);
		after.await(10, TimeUnit.SECONDS);
		// An exception from the display thread is rethrown here, failing the test on its own
		// thread.
		if (thrown[0] != null) {
			throw thrown[0];
		}
	}
}
