// Stand-in for the vendor's remote-support server: the main class, its settings, folder, record and control calls.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rss.message.SessionMessage;

/**
 * A plain stand-in for the remote-support server, enough for the Gatekeeper, ScApp and QuickConnect to run against.
 * <p>
 * {@code java -cp ... standin.StandInServer DIR [settings file]} runs it until stopped; a test makes one with
 * {@link #StandInServer(File, Properties)} and calls {@link #start()} and {@link #stop()}. Settings (a port of 0 takes a
 * free one): sshPort (22), scPort (7890), registerPort (7892), connectionManagerPort (7894), udpPort (7899), httpPort (80),
 * httpsPort (443), apiPort (7880), rssHost (127.0.0.1, where the RSS, UDP and API ports listen), version (118),
 * productName, companyName; and what every INIT reply carries when set: serverComponentVersion, componentList,
 * NAMEComponentVersion, NAMEComponentFile, newServerHost, clientNonce. refuseNewHttpTunnel=true answers the new HTTP
 * tunnel method's requests with 403.
 */
public class StandInServer {
    private static final Logger LOG = LoggerFactory.getLogger(StandInServer.class);

    private final File dir;
    private final Properties settings = new Properties();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin");
        t.setDaemon(true);
        return t;
    });
    private final List<String[]> received = new ArrayList<>();
    private Keys keys;
    private SshService ssh;
    private RssService rss;
    private HttpService http;
    private Writer receivedLog;

    public StandInServer(File dir, Properties settings) {
        this.dir = dir;
        this.settings.setProperty("sshPort", "22");
        this.settings.setProperty("scPort", "7890");
        this.settings.setProperty("registerPort", "7892");
        this.settings.setProperty("connectionManagerPort", "7894");
        this.settings.setProperty("udpPort", "7899");
        this.settings.setProperty("httpPort", "80");
        this.settings.setProperty("httpsPort", "443");
        this.settings.setProperty("apiPort", "7880");
        this.settings.setProperty("rssHost", "127.0.0.1");
        this.settings.setProperty("version", "118");
        this.settings.setProperty("productName", "SecureLink");
        this.settings.setProperty("companyName", "Examplesoft");
        if (settings != null) {
            this.settings.putAll(settings);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("Usage: java -cp ... standin.StandInServer DIR [settings file]");
            System.exit(2);
        }
        Properties settings = new Properties();
        if (args.length > 1) {
            try (InputStream in = new FileInputStream(args[1])) {
                settings.load(in);
            }
        }
        Logger root = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        if (root instanceof ch.qos.logback.classic.Logger) {
            ((ch.qos.logback.classic.Logger) root).setLevel(ch.qos.logback.classic.Level.INFO);
        }
        StandInServer server = new StandInServer(new File(args[0]), settings);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        server.start();
        Thread.currentThread().join();
    }

    public synchronized void start() throws Exception {
        getFilesDir().mkdirs();
        for (String port : new String[] { "sshPort", "scPort", "registerPort", "connectionManagerPort", "udpPort", "httpPort", "httpsPort", "apiPort" }) {
            if (port(port) == 0) {
                try (ServerSocket s = new ServerSocket(0)) {
                    settings.setProperty(port, String.valueOf(s.getLocalPort()));
                }
            }
        }
        keys = new Keys(new File(dir, "keys.json"));
        receivedLog = new FileWriter(new File(dir, "received.log"), true);
        ssh = new SshService(this, new File(dir, "hostkey").toPath(), port("sshPort"));
        ssh.start();
        rss = new RssService(this, pool);
        String rssHost = setting("rssHost");
        rss.listen(rssHost, port("scPort"));
        rss.listen(rssHost, port("registerPort"));
        rss.listen(rssHost, port("connectionManagerPort"));
        rss.listenUdp(rssHost, port("udpPort"));
        http = new HttpService(this);
        http.start(port("httpPort"), port("httpsPort"), rssHost, port("apiPort"), port("sshPort"), new File(dir, "https.p12"), pool);
        LOG.info("Remote-support server stand-in on SSH {}, RSS {}/{}/{}, UDP {}, HTTP {}, HTTPS {}, API {}; folder {}",
                port("sshPort"), port("scPort"), port("registerPort"), port("connectionManagerPort"), port("udpPort"),
                port("httpPort"), port("httpsPort"), port("apiPort"), dir.getAbsolutePath());
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop();
        }
        if (rss != null) {
            rss.stop();
        }
        if (ssh != null) {
            ssh.stop();
        }
        try {
            if (receivedLog != null) {
                receivedLog.close();
            }
        } catch (IOException ignored) {
            // stopping anyway
        }
        http = null;
        rss = null;
        ssh = null;
        receivedLog = null;
    }

    // ---- control, also reached over the API port (HttpService)

    /** Adds a key of the kind sc (quick-connect, application), registration or gateway; answers key, kind and for registrations rk (the .rk private key). */
    public Map<String, Object> addKey(String kind, String key, int flags, String hostname, String keywords) {
        return keys.add(kind, key, flags, port("sshPort"), hostname, keywords);
    }

    /** Sends a raw RSS message line (command TAB name=value ...) to the latest client logged in with the key (on the port, when above zero). */
    public boolean send(String key, String line, int port) {
        String[] fields = line.replaceAll("[\r\n]+$", "").split("\t");
        SessionMessage message = new SessionMessage(fields[0].trim());
        for (int i = 1; i < fields.length; i++) {
            int eq = fields[i].indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("Not name=value: " + fields[i]);
            }
            message.put(fields[i].substring(0, eq), fields[i].substring(eq + 1));
        }
        RssService.Session session = rss.find(key, port);
        if (session == null || !session.endpoint.send(message)) {
            return false;
        }
        String permKey = message.get("permKey");
        if ((message.isCommand("APPCREATE") || message.isCommand("CONNECT")) && permKey != null && keys.get(permKey) == null) {
            keys.add(Keys.SC, permKey, 0, 0, null, null);
        } else if (message.isCommand("UNREGISTER") && keys.get(session.key) != null) {
            keys.unregister(keys.get(session.key));
        }
        return true;
    }

    /** What clients sent, in order: for one key (null: all, each line led by its key and a TAB), optionally of one command. */
    public List<String> received(String key, String command) {
        Keys.Entry e = key == null ? null : keys.get(key);
        String k = e != null ? e.key : key == null ? null : key.trim().toLowerCase();
        List<String> lines = new ArrayList<>();
        synchronized (received) {
            for (String[] r : received) {
                if ((k == null || k.equals(r[0])) && (command == null || r[1].equals(command) || r[1].startsWith(command + "\t"))) {
                    lines.add(k == null ? r[0] + "\t" + r[1] : r[1]);
                }
            }
        }
        return lines;
    }

    /** The live RSS sessions: key TAB port TAB INIT status. */
    public List<String> sessions() {
        List<String> lines = new ArrayList<>();
        for (RssService.Session s : rss.getSessions()) {
            lines.add(s.key + "\t" + s.port + "\t" + s.status);
        }
        return lines;
    }

    /** Sets (or, with a null or empty value, removes) a setting: those the INIT reply carries take effect at once. */
    public void setSetting(String name, String value) {
        if (value == null || value.isEmpty()) {
            settings.remove(name);
        } else {
            settings.setProperty(name, value);
        }
    }

    /** The answer to the next QuickConnect reconnect request of the key: connect or cancel. */
    public void setQcReconnectAction(String key, String action) {
        http.setQcAction(key, action);
    }

    public String getHostKey() {
        return ssh.getHostKey();
    }

    public int getSshPort() {
        return port("sshPort");
    }

    public int getScPort() {
        return port("scPort");
    }

    public int getRegisterPort() {
        return port("registerPort");
    }

    public int getConnectionManagerPort() {
        return port("connectionManagerPort");
    }

    public int getUdpPort() {
        return port("udpPort");
    }

    public int getHttpPort() {
        return port("httpPort");
    }

    public int getHttpsPort() {
        return port("httpsPort");
    }

    public int getApiPort() {
        return port("apiPort");
    }

    public File getFilesDir() {
        return new File(dir, "files");
    }

    // ---- for the services

    Keys keys() {
        return keys;
    }

    String setting(String name) {
        return settings.getProperty(name);
    }

    private int port(String name) {
        return Integer.parseInt(settings.getProperty(name).trim());
    }

    /** The settings every INIT reply carries. */
    Properties initExtras() {
        Properties extras = new Properties();
        for (String name : settings.stringPropertyNames()) {
            if (name.equals("serverComponentVersion") || name.equals("componentList") || name.endsWith("ComponentVersion")
                    || name.endsWith("ComponentFile") || name.equals("newServerHost") || name.equals("clientNonce")) {
                extras.setProperty(name, settings.getProperty(name));
            }
        }
        return extras;
    }

    void record(String key, SessionMessage message) {
        record(key, message.getCommandAsString());
    }

    void record(String key, String line) {
        Keys.Entry e = keys.get(key);
        String k = e != null ? e.key : key == null || key.isEmpty() ? "-" : key.trim().toLowerCase();
        synchronized (received) {
            received.add(new String[] { k, line });
            try {
                receivedLog.write(k + "\t" + line + "\n");
                receivedLog.flush();
            } catch (IOException | RuntimeException ex) {
                LOG.warn("Cannot write received.log: {}", ex.toString());
            }
        }
        LOG.info("Received [{}] {}", k, line.length() > 300 ? line.substring(0, 300) + "..." : line);
    }
}
