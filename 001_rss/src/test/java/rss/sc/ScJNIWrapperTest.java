package rss.sc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rss.SwingTestUtil.assumeDisplay;
import static rss.SwingTestUtil.await;
import static rss.SwingTestUtil.awaitWindow;
import static rss.SwingTestUtil.close;
import static rss.SwingTestUtil.components;
import static rss.SwingTestUtil.text;

import com.dalderio.util.RssUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInFixture;
import standin.StandInServer;

/**
 * QuickConnect's wrapper driven as the native client drives it, against the stand-in; in user.home and user.dir
 * (the client's SLINKSW folder) of their own. The key and log dialogs need a display (CI runs Xvfb).
 */
@Timeout(90)
class ScJNIWrapperTest {
    /**
     * Static, so one directory is shared by all tests in the class. home and sw live inside it.
     */
    @TempDir
    static Path tmp;
    private static StandInServer server;
    private static File home, sw;
    private static String savedHome, savedDir;

    @BeforeAll
    static void setUp() throws Exception {
        server = StandInFixture.server();
        home = Files.createDirectories(tmp.resolve("home")).toFile();
        sw = Files.createDirectories(tmp.resolve("slinksw")).toFile();
        // The previous values are kept and restored in tearDown, since these properties are
        // JVM-wide. The wrapper takes its files from user.home and user.dir.
        savedHome = System.setProperty("user.home", home.getPath());
        savedDir = System.setProperty("user.dir", sw.getPath());
        // Set before any AWT use, for the same reason as in assumeDisplay.
        if (System.getenv("DISPLAY") != null) {
            System.setProperty("java.awt.headless", "false");
        }
    }

    @AfterAll
    static void tearDown() {
        System.setProperty("user.home", savedHome);
        System.setProperty("user.dir", savedDir);
    }

    @Test
    void runAsksAgainOnAnInvalidKeyShowsTheLogsAndDisconnects() throws Exception {
        assumeDisplay();
        String key = newKey("sc");
        File audit = new File(home, "ScAudit.log");
        Files.writeString(audit.toPath(), "APORTOPEN mappedPort=5900\n");
        // The registration key is refused. Run still returns true, and the wrapper then asks for
        // another key in a dialog.
        assertTrue(ScJNIWrapper.Run("127.0.0.1", newKey("registration"), null, 0, params("auditFile", audit.getPath())));

        JDialog dialog = awaitWindow(w -> w instanceof JDialog && "Quick Connect Key".equals(((JDialog) w).getTitle()));
        SwingUtilities.invokeAndWait(() -> {
            components(dialog, JTextField.class).get(0).setText(key);
            // The OK button is found by the look and feel's own localized label.
            components(dialog, JButton.class).stream()
                    .filter(b -> b.getText().equals(UIManager.getString("OptionPane.okButtonText", dialog.getLocale())))
                    .findFirst().get().doClick();
        });
        // Resent until the new key's session can take it.
        await(() -> server.send(key, "READY\tuserId=carol", 0));
        await(() -> !server.received(key, "READY").isEmpty());

        ScJNIWrapper.OpenDiagnosticsDialog();
        ScJNIWrapper.OpenAuditDialog();
        FileFrame log = ScJNIWrapper.m_frameLog;
        await(() -> text(log).contains("Connected to Server"));
        await(() -> text(ScJNIWrapper.m_frameAudit).contains("APORTOPEN mappedPort=5900"));
        // A second call while the frame is open must keep the same m_frameLog.
        ScJNIWrapper.OpenDiagnosticsDialog();
        assertSame(log, ScJNIWrapper.m_frameLog, "an open dialog is brought back, not opened twice");
        close(log);
        close(ScJNIWrapper.m_frameAudit);
        assertFalse(log.isActive());

        ScJNIWrapper.Disconnect();
        await(() -> !server.received(key, "EOS").isEmpty());
        // The wrapper has ended only when no thread still has runSc on its stack.
        await(() -> !wrapperRunning());
        assertEquals("Connection Closed.", ScJNIWrapper.m_statusStr);
    }

    @Test
    void lostSessionReconnectsThroughQcreconnect() throws Exception {
        String key = newKey("sc");
        assertTrue(ScJNIWrapper.Run("127.0.0.1", key, null, 0, params()));
        await(() -> server.send(key, "READY\tuserId=dave", 0));
        await(() -> !server.received(key, "READY").isEmpty());
        RssSc first = ScJNIWrapper.m_rssSc;

        // the server ends the session: the client asks qcreconnect until told to connect, with a new connect key
        server.send(key, "EOS", 0);
        // After EOS the client asks qcreconnect over HTTP. It reconnects only once the server
        // answers "connect".
        await(() -> server.received(key, "HTTP").stream().anyMatch(l -> l.contains("qcreconnect")));
        server.setQcReconnectAction(key, "connect");
        // A reconnect makes a new RssSc. Poll status 0 means its connection is made.
        await(() -> ScJNIWrapper.m_rssSc != first && ScJNIWrapper.m_rssSc.getLastPollStatus() == 0);
        // The new connect key logs in over SSH by public key.
        assertTrue(server.received(key, "SSH").stream().anyMatch(l -> l.contains("method=publickey\taccepted=true")));
        assertTrue(server.send(key, "READY\tuserId=dave", 0));
        // A second READY shows that the session was served again after the reconnect.
        await(() -> server.received(key, "READY").size() == 2);

        // Disconnect ends the new session and with it the retry and the first one, asking no more
        ScJNIWrapper.Disconnect();
        await(() -> !server.received(key, "EOS").isEmpty());
        await(() -> !wrapperRunning());
        assertEquals("Connection Closed.", ScJNIWrapper.m_statusStr);
    }

    @Test
    void downloadComponentsFetchesANewServerVersionOnly() throws Exception {
        File qc = new File(server.getFilesDir(), "qc");
        Files.createDirectories(qc.toPath().resolve("qc-clients"));
        Files.writeString(qc.toPath().resolve("VERSION.TXT"), "7.1.0");
        Files.writeString(qc.toPath().resolve("qc-clients/tool.sh"), "#!/bin/sh\necho tool\n");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(qc, "qc-clients/pack.zip")))) {
            zip.putNextEntry(new ZipEntry("lib/readme.txt"));
            zip.write("readme".getBytes());
        }
        // SSL certificate errors are ignored for the server's certificate. xfer.tools are copied
        // into sw; xtract.libs are unpacked there.
        String[] params = params("scm.ignoreSSLCertificateErrors", "true", "xfer.tools", "tool.sh", "xtract.libs", "pack.zip");

        assertTrue(ScJNIWrapper.downloadComponents("127.0.0.1", newKey("sc"), params));
        // Copied tools are made executable.
        assertTrue(new File(sw, "tool.sh").canExecute());
        assertEquals("readme", Files.readString(sw.toPath().resolve("lib/readme.txt")));
        // ver/VERSION.TXT records the installed version, 7.1.0. The next download compares against
        // it.
        assertEquals("7.1.0", RssUtil.readTextFile(new File(sw, "ver/VERSION.TXT").getPath()));

        new File(sw, "tool.sh").delete();
        // With the same server version the call still returns true, but fetches nothing: the
        // deleted tool stays absent.
        assertTrue(ScJNIWrapper.downloadComponents("127.0.0.1", newKey("sc"), params));
        assertFalse(new File(sw, "tool.sh").exists(), "the same version is not fetched again");

        Files.writeString(qc.toPath().resolve("qc-clients/pack.zip"), "not a zip");
        Files.writeString(qc.toPath().resolve("VERSION.TXT"), "7.2.0");
        // A newer version whose zip cannot be unpacked makes the call return false.
        assertFalse(ScJNIWrapper.downloadComponents("127.0.0.1", newKey("sc"), params));
        assertEquals("7.1.0", RssUtil.readTextFile(new File(sw, "ver/VERSION.TXT").getPath()), "a failed update keeps the old version");
    }

    @Test
    void logArchiveHoldsTheQuickConnectLogs() throws Exception {
        Files.writeString(home.toPath().resolve("ScApplet.log"), "log");
        Files.writeString(home.toPath().resolve("rsswinlog.txt"), "winlog");
        Files.writeString(sw.toPath().resolve("sitecode"), "site");
        // Given without ".zip"; the archive is written with ".zip" appended.
        ScJNIWrapper.createLogArchive(new File(sw, "QCWIN-diag").getPath());
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(new File(sw, "QCWIN-diag.zip"))) {
            zip.stream().forEach(e -> entries.add(e.getName()));
        }
        // containsAll, since the archive may hold further entries.
        assertTrue(entries.containsAll(List.of("ScApplet.log", "rsswinlog.txt", "sitecode")), entries.toString());
    }

    @Test
    void proxyFileHoldsTheUserAndMangledPassword() throws Exception {
        File proxyFile = new File(home, "scProxy.log");
        // An empty user still returns true, but writes no file.
        assertTrue(ScJNIWrapper.saveProxyHost(proxyFile.getPath(), "", "pw"));
        assertFalse(proxyFile.exists(), "no user, no file");
        assertTrue(ScJNIWrapper.saveProxyHost(proxyFile.getPath(), "corp\\bob", "pw"));
        // Line one is the user as given and line two the mangled password.
        List<String> lines = Files.readAllLines(proxyFile.toPath());
        assertEquals("corp\\bob", lines.get(0));
        assertEquals("pw", RssUtil.demangle(lines.get(1)));
    }

    /** The params the native client passes, pointing the wrapper at the stand-in's SSH and SC ports. */
    private static String[] params(String... more) {
        // Alternating name and value, as the native client passes them.
        List<String> params = new ArrayList<>(List.of("securePort", String.valueOf(server.getSshPort()), "serverPort", String.valueOf(server.getScPort())));
        params.addAll(List.of(more));
        return params.toArray(new String[0]);
    }

    private static String newKey(String kind) {
        return (String) server.addKey(kind, null, 0, null, null).get("key");
    }

    /** Whether the thread Run started is still in runSc. */
    private static boolean wrapperRunning() {
        // Scans every live thread's stack for a frame named runSc.
        return Thread.getAllStackTraces().values().stream()
                .anyMatch(stack -> Arrays.stream(stack).anyMatch(e -> e.getMethodName().equals("runSc")));
    }
}
