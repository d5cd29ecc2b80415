package rss.sc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalderio.util.RssUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInFixture;
import standin.StandInServer;

/** ScApp's secure connection (RssSc built as ScApp builds it) against the stand-in server. */
class ScAppTest {
    /**
     * One server serves every test in the class. Each test uses keys of its own.
     */
    private static StandInServer server;

    @TempDir
    File dir;

    @BeforeAll
    static void startServer() throws Exception {
        server = StandInFixture.server();
    }

    @Test
    void quickConnectKeyServesTheSessionUntilEos() throws Exception {
        String key = newKey("sc");
        RssSc sc = scApp(key);
        Thread run = start(sc);
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int remotePort = freePort();
            // Resent until the server can deliver it, because the client may not have connected
            // yet.
            await(() -> server.send(key, "FORWARDR\tlocalPort=" + device.getLocalPort() + "\tremotePort=" + remotePort, 0));
            assertTrue(server.send(key, "READY\tuserId=alice", 0));
            await(() -> !server.received(key, "READY").isEmpty());
            // The user connects to remotePort, which the client forwards to the device's listening
            // port.
            try (Socket user = new Socket(InetAddress.getLoopbackAddress(), remotePort); Socket at = device.accept()) {
                user.getOutputStream().write("ping\n".getBytes(StandardCharsets.UTF_8));
                assertEquals("ping", new BufferedReader(new InputStreamReader(at.getInputStream(), StandardCharsets.UTF_8)).readLine());
            }
        }

        // a service that ends by itself is reported with its exit status; SVCSTOP runs the stop command of a running one
        server.send(key, "SVCSTART\tservice=quick\tcmdStart=sh -c \"exit 3\"", 0);
        // The service's "exit 3" shows up as status=3.
        await(() -> server.received(key, "SVCSTOP").stream().anyMatch(l -> l.contains("service=quick") && l.contains("status=3")));
        File stopped = new File(dir, "stopped");
        String service = "service=long\tcmdStart=sleep 30\tcmdStop=touch " + stopped;
        server.send(key, "SVCSTART\t" + service, 0);
        // Stop only once the service is found running, so that its cmdStop has a process to act
        // on.
        await(() -> Service.findService("long", "sleep 30") != null);
        server.send(key, "SVCSTOP\t" + service, 0);
        // The stop command creates the "stopped" file, and the service is gone afterwards.
        await(() -> stopped.exists() && Service.findService("long", "sleep 30") == null);

        // without the Windows library the directory lookup answers with its error
        server.send(key, "ADLOOKUP\tdomain=example.com\tusername=bob\tpassword=" + RssUtil.mangle("secret") + "\tcredId=7", 0);
        await(() -> server.received(key, "ADLOOKUP_RESPONSE").stream()
                .anyMatch(l -> l.contains("credId=7") && l.contains("errorMessage=Unable to lookup DN due to an error")));

        server.send(key, "EOS", 0);
        // The join is bounded to 20 s; isAlive then shows whether EOS really ended run.
        run.join(20000);
        assertFalse(run.isAlive());
    }

    @Test
    void keyTheServerRefusesEndsWithInvalidKey() throws Exception {
        // the stand-in's SSH login takes any key it knows; its SC port refuses one that is no connection key
        RssSc sc = scApp(newKey("registration"));
        // Runs on the test thread; run returns once the key is refused.
        sc.run();
        // A refused key shows as -3 in both the poll status and the login status.
        assertEquals(-3, sc.getLastPollStatus());
        assertEquals(-3, sc.getRssLogin().getStatus());
    }

    @Test
    void pollModeWaitsInTheQueueThenTakesTheSession() throws Exception {
        String key = newKey("sc");
        RssSc sc = scApp(key);
        sc.setPollConnectRequest(true);
        sc.setPollInterval(1);
        Thread run = start(sc);
        await(sc::isInPollingQueue);
        // Status 1 while waiting in the polling queue.
        assertEquals(1, sc.getLastPollStatus());
        assertTrue(server.received(key, "INIT").get(0).contains("pollConnect=true"));

        assertTrue(server.send(key, "READY\tuserId=bob", 0));
        await(() -> !server.received(key, "READY").isEmpty() && sc.isConnected());
        sc.shutdown();
        run.join(20000);
        assertFalse(run.isAlive());
    }

    @Test
    void usageErrors() {
        String noFile = new File(dir, "none.properties").getPath();
        assertFalse(runValues("-f", noFile, "-k", "0123"), "no host");
        assertFalse(runValues("-f", noFile, "host"), "no key");
        assertFalse(runValues("-f", noFile, "host", "-k"), "-k without its value");
        // "-x" is unknown and is only logged. "-d" sets debugFlag and "-l" sets logFile, as
        // checked below.
        assertTrue(runValues("-f", noFile, "host", "-x", "-d", "-k", "0123", "-l", "my.log"), "an unknown switch is only logged");
        assertEquals("true", ScApp.props.getProperty("debugFlag"));
        assertEquals("my.log", ScApp.props.getProperty("logFile"));
    }

    private static boolean runValues(String... args) {
        // ScApp.props is static, so it is reset on each call; otherwise one call's values would
        // carry over into the next.
        ScApp.props = new Properties();
        return ScApp.setRunValues(args);
    }

    /** The RssSc ScApp.main makes from HOST -k KEY -f FILE -l FILE, the file pointing it at the stand-in's ports. */
    private RssSc scApp(String key) throws Exception {
        File props = new File(dir, "RssSc.properties");
        // Points the client at the server's SSH and SC ports instead of its defaults.
        Files.write(props.toPath(), List.of("securePort=" + server.getSshPort(), "serverPort=" + server.getScPort()));
        assertTrue(runValues("127.0.0.1", "-k", key, "-f", props.getPath(), "-l", new File(dir, "rsslog.txt").getPath()));
        return new RssSc(ScApp.props);
    }

    private static String newKey(String kind) {
        return (String) server.addKey(kind, null, 0, null, null).get("key");
    }

    private static Thread start(RssSc sc) {
        Thread run = new Thread(sc::run, "ScApp");
        run.start();
        return run;
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * 20 s limit, polling every 50 ms.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }
}
