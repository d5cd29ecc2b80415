package com.dalderio.gatekeeper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.xpath;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import com.dalderio.gatekeeper.web.service.StatisticsSender;
import com.dalderio.util.RssUtil;

import rss.sc.RssKey;
import standin.StandInServer;

/**
 * The Gatekeeper's jobs with the server (the stand-in): a Gatekeeper of its own, started on a context folder (made by
 * {@link GatekeeperTestBase#makeContextDir}) holding auto_install.properties and disableKeyRotation=false, so that the
 * first test finds it auto-registering; every later test starts and ends unregistered. A restart is the bean's own
 * shutdown and init; where a maintenance step would be waited for long, the test runs that step itself.
 */
@SpringBootTest(classes = GatekeeperApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@ExtendWith(OutputCaptureExtension.class)
class ServerJobsTest {
    private static final StandInServer SERVER = GatekeeperTestBase.SERVER;
    private static final File DIR;
    /**
     * This is the registration key that auto_install.properties hands to the Gatekeeper. Test 1
     * later uses it again to show the server still holds it.
     */
    private static final String AUTO_KEY;
    private static final String WHO = "{\"name\":\"Ann\",\"email\":\"ann@example.com\"}";
    /**
     * access() sends this as the bearer token. Test 2 asserts that it never shows up in the log
     * output.
     */
    private static final String TOKEN = "0123456789abcdef";

    static {
        // This runs at class load, before the Spring context starts, so the folder and both files
        // exist when the Gatekeeper first starts. Without them, test 1 would find nothing to
        // auto-register with.
        try {
            DIR = GatekeeperTestBase.makeContextDir(SERVER);
            // The line is appended so the properties makeContextDir wrote are kept. Key rotation
            // must be on for test 6.
            Files.writeString(new File(DIR, GatekeeperConstants.RSSSC_PROPS).toPath(), "disableKeyRotation=false\n", StandardOpenOption.APPEND);
            AUTO_KEY = newKey("registration");
            Files.writeString(new File(DIR, "auto_install.properties").toPath(), "autoRegCode=" + AUTO_KEY + "\n");
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions. Failing here stops the class
            // from loading, so every test errors instead of running on a half-made folder.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Autowired
    MockMvc mvc;
    @Autowired
    Gatekeeper gatekeeper;
    @Autowired
    PermkeyProperties permkeyProperties;
    @Autowired
    RssScProperties rssScProperties;
    @Autowired
    ScStatusMonitor scStatusMonitor;
    @Autowired
    StatisticsSender statisticsSender;

    /**
     * Spring reads this before building the context. It works only because the static block has
     * already set DIR.
     */
    @DynamicPropertySource
    static void contextDir(DynamicPropertyRegistry registry) {
        registry.add("contextDir", DIR::getPath);
    }

    @Test
    @Order(1)
    void autoRegistersThenUnregistersByRequest() throws Exception {
        // The maintenance task deletes auto_install.properties once it has used the code. Waiting
        // for both means the file was consumed, not just that some registration happened.
        await("auto-registration by the maintenance task", 60, () -> gatekeeper.isRegistered() && !new File(DIR, "auto_install.properties").exists());
        assertKeys(true);
        await("in the server's queue", 20, () -> gatekeeper.isPollConnected());
        statusIs(true, true);

        access("/unregister");
        statusIs(false, false);
        assertKeys(false);
        await("the audit of unregister", 10, () -> received(AUTO_KEY, "LOGSYSTEM").contains("Unregistered by Ann<ann@example.com>"));

        // the server still holds the key (-4); a key it never handed out is unknown (-3)
        register(AUTO_KEY).andExpect(status().isBadRequest()).andExpect(status().reason("The key is already in use."));
        // This keeps the key's length but swaps characters 2 to 5, so it always differs from
        // AUTO_KEY. For example, "a1b2c3d4e5" becomes "a1ffffd4e5". If those characters were
        // already "ffff", they become "0000".
        String unknown = AUTO_KEY.substring(0, 2) + (AUTO_KEY.startsWith("ffff", 2) ? "0000" : "ffff") + AUTO_KEY.substring(6);
        register(unknown).andExpect(status().isBadRequest()).andExpect(status().reason("The key is not valid."));
        statusIs(false, false);
    }

    @Test
    @Order(2)
    void anytimeAccessSessionThenUnregisterByTheServer(CapturedOutput output) throws Exception {
        String key = registered("registration");
        // This socket plays the device behind the forward. Port 0 takes any free port, and it
        // listens on loopback only.
        try (ServerSocket device = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            int remotePort = GatekeeperTestBase.freePort();
            assertTrue(SERVER.send(key, "FORWARDR\tlocalPort=" + device.getLocalPort() + "\tremotePort=" + remotePort, 0));
            assertTrue(SERVER.send(key, "READY\tuserId=alice", 0));
            await("the session", 20, gatekeeper::isConnected);
            await("the forward", 20, () -> canConnect(remotePort));
            // accept fails after 10 s instead of hanging the test if nothing is forwarded.
            device.setSoTimeout(10000);
            try (Socket user = new Socket("127.0.0.1", remotePort)) {
                user.getOutputStream().write("hello\n".getBytes());
                String line = null;
                while (line == null) { // the probe's connection may come first
                    try (Socket atDevice = device.accept()) {
                        // readLine returns null when a connection closes without sending a line,
                        // so the loop then accepts the next connection.
                        line = new BufferedReader(new InputStreamReader(atDevice.getInputStream())).readLine();
                    }
                }
                assertEquals("hello", line);
            }
            // the server's properties come back filled in with the site's; its site code is kept
            assertTrue(SERVER.send(key, "PROP\tsite=1", 0));
            assertTrue(SERVER.send(key, "SCODE\tsiteCode=site-42", 0));
            await("the site properties", 20, () -> received(key, "PROP").contains("property=securePort=" + SERVER.getSshPort()));
            // a request without properties of its own is filled in too
            long answers = SERVER.received(key, "PROP").stream().filter(p -> p.contains("property=securePort=")).count();
            assertTrue(SERVER.send(key, "PROP", 0));
            await("the site properties again", 20,
                    () -> SERVER.received(key, "PROP").stream().filter(p -> p.contains("property=securePort=")).count() > answers);
            // The site code sent by SCODE ends up in the sitecode file.
            await("the site code", 20, () -> "site-42".equals(RssUtil.readTextFile(new File(DIR, "sitecode").getPath())));
            await("READY and the port status at the server", 20, () -> !received(key, "READY").isEmpty()
                    && received(key, "PORTSTATUSUPDATE").contains(remotePort + "=true"));

            access("/disable");
            statusIs(true, false);
            await("the end of the session", 20, () -> !received(key, "EOS").isEmpty() && !gatekeeper.isRunning());
            assertTrue(received(key, "LOGSYSTEM").contains("Disabled by Ann<ann@example.com>"));
        }
        // The INIT count is taken before enabling, so one more INIT proves a fresh login after the
        // disable.
        int inits = SERVER.received(key, "INIT").size();
        access("/enable");
        statusIs(true, true);
        await("polling again", 20, () -> SERVER.received(key, "INIT").size() > inits && gatekeeper.isPollConnected());
        await("the audit of enable", 20, () -> received(key, "LOGSYSTEM").contains("Enabled by Ann<ann@example.com>"));
        assertTrue(output.getAll().contains("Access was enabled via web request"), "the request is logged");
        assertFalse(output.getAll().contains(TOKEN), "but not its token");

        assertTrue(SERVER.send(key, "UNREGISTER", 0));
        // Unregistering by the server also deletes .ck.
        await("unregistered by the server", 20, () -> !gatekeeper.isRegistered() && !new File(DIR, ".ck").exists());
        assertKeys(false);
        statusIs(false, false);
    }

    @Test
    @Order(3)
    void anExpiryEndsAnytimeAccess() throws Exception {
        String key = registered("registration");
        // The expiry is 5 s ahead. That is short enough for the 20 s wait below to see the
        // connection end.
        long expiry = System.currentTimeMillis() + 5000;
        // The expiry is set between shutdown and init, so the next INIT carries it as
        // pollExpireSeconds.
        restart(() -> permkeyProperties.setAnytimeExpiry(expiry));
        await("polling until the expiry", 20, () -> lastInit(key).contains("pollExpireSeconds=") && gatekeeper.isPollConnected());
        statusIs(true, true);
        // the server ends the queued connection at the expiry it was told
        await("the end of the connection", 20, () -> !gatekeeper.isRunning());
        statusIs(true, false);
    }

    @Test
    @Order(4)
    void registersOverSshWithTheRegistrationKeyFile() throws Exception {
        Map<String, Object> key = SERVER.addKey("registration", null, 0, null, null);
        // The .rk file is written before registering. The INIT then shows isRegistering=true.
        Files.writeString(new File(DIR, ".rk").toPath(), (String) key.get("rk"));
        register((String) key.get("key")).andExpect(status().isOk()).andExpect(jsonPath("$.registered").value(true));
        assertKeys(true);
        assertTrue(received((String) key.get("key"), "INIT").contains("isRegistering=true"));
        await("in the server's queue", 20, gatekeeper::isPollConnected);
    }

    @Test
    @Order(5)
    void upgradesComponentsOnceNoSessionIsActive() throws Exception {
        File files = new File(SERVER.getFilesDir(), "universal-gatekeeper");
        for (String file : new String[] { "upgrade/securelink.war", "upgrade/upgrade.jar", "platforms/agent.zip" }) {
            new File(files, file).getParentFile().mkdirs();
            Files.writeString(new File(files, file).toPath(), file + " contents");
        }
        String key = registered("registration");
        assertTrue(SERVER.send(key, "READY", 0));
        await("the session", 20, gatekeeper::isConnected);
        assertTrue(SERVER.send(key, "UPGRADE\tserverComponentVersion=99.0.0\tcomponentList=agent\tagentComponentVersion=2.0\tagentComponentFile=agent.zip", 0));
        File upgrade = new File(DIR, "upgrade");
        // the maintenance task's step (every 10 s), run at once
        await("the downloads", 30, () -> upgraded(new File(upgrade, "componentVersions/agent.pending")));
        assertEquals("platforms/agent.zip contents", Files.readString(new File(upgrade, "agent.zip").toPath()));
        assertEquals("upgrade/securelink.war contents", Files.readString(new File(upgrade, "securelink.war").toPath()));
        assertEquals("upgrade/upgrade.jar contents", Files.readString(new File(upgrade, "upgrade.jar").toPath()));
        assertEquals("2.0", Files.readString(new File(upgrade, "componentVersions/agent.pending").toPath()).trim());
        assertFalse(new File(upgrade, "doUpgrade").exists(), "queued while the session is active");

        // Ending the session is what lets the pending upgrade be queued as doUpgrade.
        assertTrue(SERVER.send(key, "EOS", 0));
        await("the upgrade queued", 30, () -> upgraded(new File(upgrade, "doUpgrade")));
    }

    @Test
    @Order(6)
    void rotatesTheConnectKeyByCommandScheduleAndOnStartup() throws Exception {
        String key = registered("registration");
        // The key is read again before each trigger, so awaitRotation compares against the key
        // just before that rotation.
        String ck = ck();
        assertTrue(SERVER.send(key, "ROTATECONNECTKEY", 0));
        awaitRotation(key, ck);

        ck = ck();
        keyRotation(24, false);
        // The key was last rotated 25 h ago, against a 24 h period, so the step is due. 24 is also
        // the lowest period the settings accept.
        rssScProperties.setConnectKeyLastRotated(ZonedDateTime.now().minusHours(25));
        // the maintenance task's step, run now rather than at its next round (just after the one that rotated)
        ReflectionTestUtils.invokeMethod(gatekeeper, "rotateConnectKey");
        awaitRotation(key, ck);

        ck = ck();
        keyRotation(720, true);
        restart(() -> { });
        awaitRotation(key, ck);
        // This turns rotation on startup off again, so later restarts do not rotate.
        keyRotation(720, false);
    }

    @Test
    @Order(7)
    void siteAlertsAndStatisticsGoThroughTheServer() throws Exception {
        String key = registered("registration");
        // k1 is sent as JSON and k2 through the GET form, which answers in XML. Deleting k1
        // archives it at the server.
        mvc.perform(post("/alert").contentType(MediaType.APPLICATION_JSON)
                .content("{\"summary\":\"s\",\"category\":\"disk\",\"priority\":1,\"key\":\"k1\",\"info\":\"i\"}"))
                .andExpect(jsonPath("$.status").value(0)).andExpect(jsonPath("$.statusMessage").value("Alert received"));
        mvc.perform(get("/alert.action").param("priority", "1").param("summary", "s").param("category", "disk").param("key", "k2").param("info", "i"))
                .andExpect(xpath("/serverResponse/status").string("0"));
        mvc.perform(delete("/alert/disk/k1")).andExpect(jsonPath("$.status").value(0));
        assertEquals(Map.of("open", Set.of("disk/k2"), "archived", Set.of("disk/k1")), serverAlerts());

        // This calls the sender's step directly instead of waiting for its schedule. The
        // statistics reach the server as a PROP with a JSON value.
        ReflectionTestUtils.invokeMethod(statisticsSender, "sendGatheredStatistics");
        await("the statistics", 10, () -> received(key, "PROP").contains("property={"));

        access("/disable");
        await("the end of the connection", 20, () -> !gatekeeper.isRunning());
        // Access is disabled here, so archiving the alert needs a connection of its own. It is
        // marked isSiteAlert=true and ends again afterwards.
        mvc.perform(get("/archivealert.action").param("category", "disk").param("key", "k2"))
                .andExpect(xpath("/serverResponse/status").string("0"));
        assertEquals(Map.of("open", Set.of(), "archived", Set.of("disk/k1", "disk/k2")), serverAlerts());
        assertTrue(lastInit(key).contains("isSiteAlert=true"), "connected for the alert");
        await("the alert's connection to end", 20, () -> !gatekeeper.isRunning());
        statusIs(true, false);
    }

    @Test
    @Order(8)
    void reconnectsWhenTheStatusMonitorFindsNoActivity() throws Exception {
        String key = registered("registration");
        gatekeeper.stopSc(); // the connection dies
        await("the end of the connection", 20, () -> !gatekeeper.isRunning());
        int inits = SERVER.received(key, "INIT").size();
        // This makes the last activity 120 s old, so the maintenance task treats the connection as
        // dead. The 45 s wait covers one of its rounds.
        scStatusMonitor.setStatus(false, false, Instant.now().minusSeconds(120));
        await("the maintenance task to reconnect", 45, () -> SERVER.received(key, "INIT").size() > inits && gatekeeper.isPollConnected());
    }

    @Test
    @Order(9)
    void gatewayRunsOneConnectionPerApplication() throws Exception {
        // A gateway key skips the wait for the poll queue in registered(), because that wait
        // applies only to registration keys.
        String gateway = registered("gateway");
        // Commands for the gateway go to this port. Everywhere else, send is given 0.
        int port = SERVER.getConnectionManagerPort();
        mvc.perform(get("/status")).andExpect(jsonPath("$.gateway").value(true)).andExpect(jsonPath("$.accessEnabled").value(true));
        await("the connection manager", 20, () -> !received(gateway, "KEYLIST").isEmpty());

        String app = (String) SERVER.addKey("sc", null, 0x10, null, null).get("key");
        assertTrue(SERVER.send(gateway, "APPCREATE\tappName=my app\tsiteId=7\tpermKey=" + app, port));
        // The name comes from appName "my app" and siteId 7: the space becomes "_", and "-7" is
        // appended.
        File appDir = new File(DIR, "apps/my_app-7");
        await("the application", 10, () -> { // its permkey.properties is created before the key is written into it
            try {
                return Files.readString(new File(appDir, "permkey.properties").toPath()).contains("permKey=" + app);
            } catch (IOException e) {
                // Until the file exists it cannot be read, and that counts as not yet.
                return false;
            }
        });

        // The application's connection shows up as a server session under the application's key.
        assertTrue(SERVER.send(gateway, "CONNECT\tpermKey=" + app + "\tserverLocalInterface=127.0.0.1", port));
        await("the application's connection", 20, () -> !session(app).isEmpty());
        assertTrue(SERVER.send(gateway, "APPDELETE\tpermKey=" + app, port));
        await("the application's removal", 20, () -> !appDir.exists() && session(app).isEmpty());

        assertTrue(SERVER.send(gateway, "UNREGISTER", port));
        await("unregistered by the server", 20, () -> !gatekeeper.isRegistered() && !new File(DIR, ".ck").exists());
        await("the connection manager to stop", 20, () -> session(gateway).isEmpty());
        statusIs(false, false);
    }

    @Test
    @Order(10)
    void movesToTheNewHostTheServerNames() throws Exception {
        SERVER.setSetting("newServerHost", "localhost");
        try {
            registered("registration");
            await("the move after a connect test", 60, () -> "localhost".equals(rssScProperties.getServerHost()));
        } finally {
            SERVER.setSetting("newServerHost", "");
            rssScProperties.setServerHost("127.0.0.1");
        }
    }

    /**
     * Every test starts unregistered and without a connection. Test 1's own unregister leaves
     * nothing to do here.
     */
    @AfterEach
    void unregister() throws Exception {
        if (gatekeeper.isRegistered()) {
            access("/unregister");
        }
        await("the connection to end", 20, () -> !gatekeeper.isRunning());
    }

    // ---- helpers

    /** A new key of the kind, registered through POST /register (v2): keys written, the Gatekeeper in the server's queue. */
    private String registered(String kind) throws Exception {
        String key = newKey(kind);
        register(key).andExpect(status().isOk()).andExpect(jsonPath("$.registered").value(true));
        assertKeys(true);
        // Only registration keys are waited on. The wait is for the server's session line for the
        // key to end in status 1.
        if (kind.equals("registration")) {
            statusIs(true, true);
            await("in the server's queue", 20, () -> gatekeeper.isPollConnected() && session(key).endsWith("\t1"));
        }
        return key;
    }

    private void access(String path) throws Exception {
        mvc.perform(post(path).contentType(MediaType.APPLICATION_JSON).content(WHO).header("Authorization", "Bearer " + TOKEN))
                .andExpect(status().isOk());
    }

    private static boolean canConnect(int port) {
        // Each successful check opens and closes a real connection to the port.
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * This is static because the static initializer calls it before any instance exists.
     */
    private static String newKey(String kind) {
        return (String) SERVER.addKey(kind, null, 0, "127.0.0.1", "site").get("key");
    }

    private ResultActions register(String key) throws Exception {
        return mvc.perform(post("/register").contentType(MediaType.APPLICATION_JSON)
                .content("{\"regKey\":\"" + key + "\",\"trustAllSsl\":true}"));
    }

    private void statusIs(boolean registered, boolean accessEnabled) throws Exception {
        mvc.perform(get("/status"))
                .andExpect(jsonPath("$.registered").value(registered))
                .andExpect(jsonPath("$.accessEnabled").value(accessEnabled));
    }

    private void assertKeys(boolean present) {
        for (String name : new String[] { ".ck", ".khf" }) {
            // .ck and .khf are expected together, and either both exist or neither does. The
            // permkey follows the same rule.
            assertEquals(present, new File(DIR, name).isFile(), name);
        }
        assertEquals(present, gatekeeper.getPermKey() != null);
    }

    private void restart(Runnable whileStopped) throws InterruptedException {
        gatekeeper.shutdown();
        // The wait for the stop comes first, so whatever whileStopped changes is in place before
        // init reads it.
        await("the connection to stop", 20, () -> !gatekeeper.isRunning());
        whileStopped.run();
        gatekeeper.init();
    }

    private boolean upgraded(File file) {
        // The upgrade step runs on every call, so each 200 ms check by await drives it once.
        gatekeeper.tryToUpgrade();
        return file.isFile();
    }

    private String ck() throws IOException {
        return Files.readString(new File(DIR, ".ck").toPath());
    }

    /** A new .ck, the one before it kept as .ck.bak, and a login with it into the server's queue. */
    private void awaitRotation(String key, String oldCk) throws Exception {
        await("the key rotation", 45, () -> {
            try {
                // Both the new .ck and .ck.bak are required. The backup must differ from the new
                // key, and some INIT must have carried cpk= while the latest did not.
                return !ck().equals(oldCk) && new File(DIR, ".ck.bak").isFile() && !ck().equals(Files.readString(new File(DIR, ".ck.bak").toPath()))
                        && received(key, "INIT").contains("cpk=") && !lastInit(key).contains("cpk=") && gatekeeper.isPollConnected();
            } catch (IOException e) {
                // This covers reading .ck while it is being rewritten, and it counts as not yet.
                return false;
            }
        });
    }

    private void keyRotation(int hours, boolean onStartup) throws Exception {
        mvc.perform(post("/settings/keyrotation").contentType(MediaType.APPLICATION_JSON)
                .content("{\"connectKeyRotationHours\":" + hours + ",\"rotateKeyOnStartup\":" + onStartup + "}"))
                .andExpect(status().isOk());
    }

    /** The server's open and archived alerts (category/key). */
    private Map<String, Set<String>> serverAlerts() throws Exception {
        String json = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + SERVER.getApiPort()
                + SiteAlertService.ALERT_PATH)).build(), HttpResponse.BodyHandlers.ofString()).body();
        Map<String, Map<String, Object>> alerts = new ObjectMapper().readValue(json, new TypeReference<Map<String, Map<String, Object>>>() { });
        return Map.of("open", alerts.get("open").keySet(), "archived", alerts.get("archived").keySet());
    }

    /** The server's live session of the key (key TAB port TAB status), or "". */
    private static String session(String key) {
        RssKey rssKey = new RssKey(key);
        // A key that parses is matched by its version-one form; any other key is matched as given.
        String prefix = (rssKey.parse() ? rssKey.getVersionOneRssKey() : key) + "\t";
        // If there are several sessions for the key, the last one listed wins.
        return SERVER.sessions().stream().filter(s -> s.startsWith(prefix)).reduce((a, b) -> b).orElse("");
    }

    private static String lastInit(String key) {
        List<String> inits = SERVER.received(key, "INIT");
        return inits.isEmpty() ? "" : inits.get(inits.size() - 1);
    }

    private static String received(String key, String command) {
        return String.join("\n", SERVER.received(key, command));
    }

    private static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        // The condition is tested first and failure is checked only after that, with 200 ms sleeps
        // between tests. A 20 s wait therefore checks about 100 times.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.getAsBoolean(); Thread.sleep(200)) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
        }
    }
}
