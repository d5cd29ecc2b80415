package rss.scbase;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rss.SwingTestUtil.assumeDisplay;
import static rss.SwingTestUtil.await;
import static rss.SwingTestUtil.awaitWindow;
import static rss.SwingTestUtil.close;
import static rss.SwingTestUtil.components;
import static rss.SwingTestUtil.text;

import com.dalderio.util.classic.RssLogger;
import com.sun.net.httpserver.HttpServer;

import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** The log buttons clicked as their user does, the save dialog answered from the test (needs a display). */
@Timeout(60)
class LogButtonsTest {
	@TempDir
	Path tmp;

	@Test
	void logButtonShowsTheGrowingLogAndBringsItsWindowBack() throws Exception {
		assumeDisplay();
		Path logFile = Files.writeString(tmp.resolve("sc.log"), "Connected to Server\n");
		// The listener opens a FileFrame on the given log file.
		LogButtonActionListener button = new LogButtonActionListener(logFile.toString(), new RssLogger());
		// Run on the event thread, with no event, as a click would.
		SwingUtilities.invokeAndWait(() -> button.actionPerformed(null));
		FileFrame frame = awaitWindow(w -> w instanceof FileFrame);
		await(() -> text(frame).contains("Connected to Server"));
		// The open frame follows the file as it grows.
		Files.writeString(logFile, "Session ended\n", StandardOpenOption.APPEND);
		await(() -> text(frame).contains("Session ended"));

		// A second click while the frame shows must not open a second one.
		SwingUtilities.invokeAndWait(() -> button.actionPerformed(null));
		assertEquals(List.of(frame), logWindows(), "an open log is brought back, not opened twice");
		close(frame);
		// Once the frame is closed, a click opens a new frame.
		SwingUtilities.invokeAndWait(() -> button.actionPerformed(null));
		FileFrame reopened = awaitWindow(w -> w instanceof FileFrame);
		assertTrue(reopened != frame && !frame.isShowing());
		close(reopened);
	}

	@Test
	void diagnosticButtonZipsTheLogsWhereTheUserSaysAndUploadsTheZip() throws Exception {
		assumeDisplay();
		Files.writeString(tmp.resolve("sc.log"), "Connected to Server\n");
		BlockingQueue<String> uploads = new LinkedBlockingQueue<>();
		// Port 0 takes any free port on loopback.
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/upload", exchange -> {
			// Read as ISO-8859-1 so that each byte maps to one char and the zip bytes can be
			// compared as text.
			String upload = exchange.getRequestURI().getQuery() + "\n" + new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
			// -1 sends no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			uploads.add(upload);
		});
		http.start();
		try {
			URL uploadUrl = new URL("http://127.0.0.1:" + http.getAddress().getPort() + "/upload");
			DiagnosticLogButtonActionListener button = new DiagnosticLogButtonActionListener(new RssLogger(),
					new String[] { tmp + "/*.log" }, "gatekeeper_logs", "session-1", uploadUrl);
			// invokeLater, because the save dialog is modal and the click's call would not return
			// until the dialog is answered.
			SwingUtilities.invokeLater(() -> button.actionPerformed(null));

			JDialog dialog = awaitWindow(w -> w instanceof JDialog && !components((JDialog) w, JFileChooser.class).isEmpty());
			JFileChooser chooser = components(dialog, JFileChooser.class).get(0);
			String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
			// The suggested name is the label given above, then today's date, then ".zip".
			assertEquals("gatekeeper_logs_" + today + ".zip", chooser.getSelectedFile().getName());
			File zip = new File(tmp.toFile(), "saved/diag.zip");
			SwingUtilities.invokeAndWait(() -> {
				chooser.setSelectedFile(zip);
				chooser.approveSelection();
			});

			// null if no upload came within 20 s, which the next assertion reports.
			String upload = uploads.poll(20, TimeUnit.SECONDS);
			assertNotNull(upload, "the zip is uploaded");
			List<String> entries = new ArrayList<>();
			try (ZipFile saved = new ZipFile(zip)) {
				saved.stream().forEach(e -> entries.add(e.getName()));
			}
			// Entries in this order: the matched log first, then jvm.properties.
			assertEquals(List.of("sc.log", "jvm.properties"), entries);
			assertTrue(upload.startsWith("sessionId=session-1\n"), upload);
			// The request body holds the saved zip's bytes, among whatever else the upload adds.
			assertTrue(upload.contains(new String(Files.readAllBytes(zip.toPath()), ISO_8859_1)), "the upload carries the zip");
		} finally {
			http.stop(0);
		}
	}

	private static List<Window> logWindows() {
		return Arrays.stream(Window.getWindows()).filter(w -> w instanceof FileFrame && w.isShowing()).toList();
	}
}
