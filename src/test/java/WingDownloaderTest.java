/*
 * Tests drive WingDownloader while it is hosted by a RecordingPage, which logs every page call and
 * eval into one shared list. Each test opens the applet through the stub page's show and presses
 * buttons on the event thread. It then polls the log or the file system with waitFor until the
 * background worker has acted. Downloads come either from temp files through file URLs or from a
 * one-shot loopback HTTP server that trickles data, so a download stays in progress long enough to
 * pause or stop.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the applet through its buttons, hosted by the page of stubs/ as the program hosts it. */
public class WingDownloaderTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/** The page of stubs/, recording each call; closeDownloadWindow leaves the test JVM running. */
	static class RecordingPage extends AppletPage {
		/**
		 * The event thread and the download worker append while the test thread reads, so a
		 * copy-on-write list avoids concurrent-modification failures during iteration.
		 */
		final List<String> calls = new CopyOnWriteArrayList<String>();

		RecordingPage(String savePath, String... queue) {
			super(savePath, queue);
		}

		public Object call(String method, Object... args) {
			calls.add(method + Arrays.toString(args));
			// The call is still logged, but it does not reach the stub page, whose handler would
			// dispose the frame and call System.exit.
			return method.equals("closeDownloadWindow") ? null : super.call(method, args);
		}

		public Object eval(String script) {
			calls.add(script);
			return super.eval(script);
		}

		/**
		 * Calls are logged as name plus Arrays.toString of the arguments, so a prefix like
		 * "stopDownload" matches "stopDownload[]", while eval scripts such as "popDownloadFile()"
		 * match as written.
		 */
		int count(String prefix) {
			int n = 0;
			for (String call : calls)
				if (call.startsWith(prefix)) n++;
			return n;
		}
	}

	private static WingDownloader open(RecordingPage page) {
		WingDownloader applet = new WingDownloader();
		page.show(applet);
		return applet;
	}

	private static void click(final JButton button) throws Exception {
		// invokeAndWait returns only after the click's listeners have run, so assertions see the
		// resulting button state.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls at most 100 times at 50 ms, about 5 seconds, then asserts once more so that a
		// timeout fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(condition.getAsBoolean());
	}

	private String fileURL(String name, int size) throws Exception {
		File file = temp.newFile(name);
		byte[] data = new byte[size];
		// The pattern i * 7 (truncated to a byte) gives varied content, so comparing bytes after a
		// download catches reordering or truncation.
		for (int i = 0; i < size; i++) data[i] = (byte) (i * 7);
		Files.write(file.toPath(), data);
		return file.toURI().toString();
	}

	/** Serves one download of 20 chunks of 64 KB over HTTP on loopback, one chunk every 100 ms. */
	private static String slowURL() throws Exception {
		// Port 0 lets the system pick a free port, bound to loopback only with a backlog of one.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// Both sockets close after the single connection, so each URL can be fetched once.
			try (ServerSocket s = server; Socket socket = s.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				// Request headers are read and discarded up to the blank line that ends them.
				while (!request.readLine().isEmpty()) {}
				OutputStream out = socket.getOutputStream();
				// The declared length is 20 * 65536 = 1,310,720 bytes, and with a 100 ms pause per
				// chunk the body takes about 2 seconds to send.
				out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + 20 * 65536 + "\r\n\r\n").getBytes());
				for (int i = 0; i < 20; i++) {
					out.write(new byte[65536]);
					out.flush();
					Thread.sleep(100);
				}
			} catch (Exception e) {
			}
		}).start();
		return "http://127.0.0.1:" + server.getLocalPort() + "/slow.bin";
	}

	@Test
	public void startUpTakesThePageLabelsAndSavePath() throws Exception {
		WingDownloader applet = open(new RecordingPage("/tmp/saves"));
		assertEquals("Save Into...", applet.button_choose.getText());
		assertEquals("Quit", applet.button_close.getText());
		assertEquals("/tmp/saves", applet.m_chooser_path);
		assertTrue(applet.button_start.isEnabled());

		// A save path of "none" leaves the start button disabled.
		assertFalse(open(new RecordingPage("none")).button_start.isEnabled());

		// No page is registered for this applet, so JSObject.getWindow returns null and init must
		// fall back to its own labels.
		WingDownloader withoutPage = new WingDownloader();
		withoutPage.init();
		assertEquals("Choose Directory", withoutPage.button_choose.getText());
		assertFalse(withoutPage.button_start.isEnabled());
	}

	@Test
	public void chooseDirectoryTellsThePageAndEnablesStart() throws Exception {
		RecordingPage page = new RecordingPage("none");
		WingDownloader applet = open(page);
		File folder = temp.newFolder("chosen");
		// invokeLater is used because the chooser dialog is modal and would block an invokeAndWait
		// until it closed.
		SwingUtilities.invokeLater(applet.button_choose::doClick);
		waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof JDialog && w.isShowing()));
		for (Window window : Window.getWindows())
			if (window instanceof JDialog && window.isShowing()) {
				final JFileChooser chooser = (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
				SwingUtilities.invokeAndWait(() -> {
					chooser.setSelectedFile(folder);
					chooser.approveSelection();
				});
			}
		// The expected entry follows the log format, so the chosen path appears inside brackets.
		waitFor(() -> page.calls.contains("setSavePath[" + folder.getPath() + "]"));
		assertTrue(applet.button_start.isEnabled());
	}

	@Test
	public void startSavesTheQueueAndResetsWhenItRunsOut() throws Exception {
		File saves = temp.newFolder("saves");
		RecordingPage page = new RecordingPage(saves.getPath(),
			"big.bin", fileURL("big.bin", 70000), "small.txt", fileURL("small.txt", 10));
		WingDownloader applet = open(page);
		click(applet.button_start);
		waitFor(() -> page.count("stopDownload") == 1);
		for (String name : new String[] {"big.bin", "small.txt"})
			assertArrayEquals(Files.readAllBytes(new File(temp.getRoot(), name).toPath()),
				Files.readAllBytes(new File(saves, name).toPath()));
		assertEquals(1, page.count("startDownload"));
		assertEquals(1, page.count("showDownloadProgress"));
		// The queue is popped once per entry; the run ends with a single stopDownload when the
		// page then answers "none".
		assertEquals(2, page.count("popDownloadFile()"));
		assertTrue(applet.button_start.isEnabled() && applet.button_choose.isEnabled());
		assertFalse(applet.button_stop.isEnabled() || applet.button_suspend.isEnabled());
	}

	@Test
	public void suspendHoldsTheWorkerAndResumeLetsItGoOn() throws Exception {
		RecordingPage page = new RecordingPage(temp.newFolder("saves").getPath(), "slow.bin", slowURL());
		WingDownloader applet = open(page);
		click(applet.button_start);
		waitFor(() -> page.count("showDownloadProgress") > 0);
		// The short pause lets the worker get past its first progress report before the pause
		// click.
		Thread.sleep(50);
		click(applet.button_suspend);
		assertEquals("button_resume", applet.button_suspend.getName());
		assertEquals("Continue", applet.button_suspend.getText());
		assertFalse(applet.button_stop.isEnabled());
		int progress = page.count("showDownloadProgress");
		// About five chunks would arrive in 500 ms, so an unchanged count shows that the worker is
		// held.
		Thread.sleep(500);
		assertEquals(progress, page.count("showDownloadProgress"));

		click(applet.button_suspend);
		assertEquals("button_suspend", applet.button_suspend.getName());
		assertEquals("Pause", applet.button_suspend.getText());
		assertTrue(applet.button_stop.isEnabled());
		waitFor(() -> page.count("showDownloadProgress") > progress);
	}

	@Test
	public void stopEndsTheWorkerAndResetsTheButtons() throws Exception {
		RecordingPage page = new RecordingPage(temp.newFolder("saves").getPath(), "slow.bin", slowURL());
		WingDownloader applet = open(page);
		click(applet.button_start);
		// The thread is kept so the test can join that same worker after the stop click.
		Thread worker = applet.m_workthread;
		waitFor(() -> page.count("showDownloadProgress") > 0);
		click(applet.button_stop);
		worker.join(1000);
		assertFalse(worker.isAlive());
		assertTrue(applet.button_start.isEnabled() && applet.button_close.isEnabled());
		assertFalse(applet.button_stop.isEnabled() || applet.button_suspend.isEnabled());
		assertEquals(1, page.count("stopDownload"));
	}

	@Test
	public void closeTellsThePage() throws Exception {
		RecordingPage page = new RecordingPage("none");
		click(open(page).button_close);
		assertTrue(page.calls.contains("closeDownloadWindow[]"));
	}

	@Test
	public void skippedAndRefusedEntriesWriteNothingAndTheNextComes() throws Exception {
		File saves = temp.newFolder("saves");
		String outside = new File(temp.getRoot(), "outside.txt").getPath();
		// The entries are an empty file, which the page's checkDownloadError answers with "0", a
		// relative name that climbs out of saves, an absolute path outside saves, and an ordinary
		// file.
		RecordingPage page = new RecordingPage(saves.getPath(), "empty.txt", fileURL("empty.txt", 0),
			"../x", fileURL("x", 5), outside, fileURL("y", 5), "last.txt", fileURL("last.txt", 5));
		click(open(page).button_start);
		waitFor(() -> page.count("stopDownload") == 1);
		assertEquals(4, page.count("popDownloadFile()"));
		assertFalse(new File(saves, "empty.txt").exists() || new File(outside).exists());
		// The source file x, which "../x" would resolve to, must keep its 5 bytes.
		assertEquals(5, new File(temp.getRoot(), "x").length());
		assertArrayEquals(new String[] {"last.txt"}, saves.list());
	}
}
