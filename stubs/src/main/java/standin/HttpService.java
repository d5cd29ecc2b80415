// Stand-in for the vendor's remote-support server: its HTTP (80), HTTPS (443, self-signed) and API ports, with the control.
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.dalderio.util.RssUtil;

import rss.message.SessionMessage;

class HttpService {
    static final String REGISTER = "/rss-servlet/api/v2/register", QC_RECONNECT = "/rss-servlet/api/v2/qcreconnect",
            FILES = "/rss-servlet/api/localhost/files/", ALERTS = "/rss-servlet/api/localhost/sitealert",
            QC_COMPONENTS = "api/v2/clientcomponent/qc/";
    private static final String STORE_PASSWORD = "standin";

    private final StandInServer server;
    private final ObjectMapper mapper = new ObjectMapper();
    private final List<HttpServer> servers = new ArrayList<>();
    private final Map<String, Object> openAlerts = new ConcurrentHashMap<>(), archivedAlerts = new ConcurrentHashMap<>();
    private final Map<String, String> qcActions = new ConcurrentHashMap<>();

    HttpService(StandInServer server) {
        this.server = server;
    }

    void start(int httpPort, int httpsPort, String apiHost, int apiPort, int sshPort, File keyStore, ExecutorService pool) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress(httpPort), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore)));
        HttpServer api = HttpServer.create(new InetSocketAddress(InetAddress.getByName(apiHost), apiPort), 50);
        for (HttpServer s : List.of(http, https)) {
            TunnelHandler newMethod = new TunnelHandler("127.0.0.1", sshPort);
            s.createContext("/tunnelhttp/tunnel", x -> { // refuseNewHttpTunnel=true: a network that lets only the old method through
                if (Boolean.parseBoolean(server.setting("refuseNewHttpTunnel"))) {
                    x.sendResponseHeaders(403, -1);
                    x.close();
                } else {
                    newMethod.handle(x);
                }
            });
            s.createContext("/httptunnel/tunnel", new TunnelHandler("127.0.0.1", sshPort));
        }
        api.createContext("/control/", this::control);
        for (HttpServer s : List.of(http, https, api)) {
            s.createContext("/", this::serve);
            s.setExecutor(pool);
            s.start();
            servers.add(s);
        }
    }

    void stop() {
        servers.forEach(s -> s.stop(0));
    }

    /** The answer the next qcreconnect for this key gets (connect or cancel); with none set, a known key is told to wait. */
    void setQcAction(String key, String action) {
        qcActions.put(key.trim().toLowerCase(), action);
    }

    private static SSLContext sslContext(File keyStore) throws Exception {
        if (!keyStore.isFile()) {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keyStore.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + keyStore);
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void serve(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = params(x.getRequestURI().getRawQuery());
            if ("application/x-www-form-urlencoded".equals(x.getRequestHeaders().getFirst("Content-Type"))) {
                params.putAll(params(body));
            }
            Map<?, ?> json = body.trim().startsWith("{") ? mapper.readValue(body, Map.class) : null;
            String key = json == null ? null : (String) (json.get("regKey") != null ? json.get("regKey") : json.get("siteKey"));
            key = key != null ? key : params.get("key") != null ? params.get("key") : params.get("rssKey");
            SessionMessage request = new SessionMessage("HTTP");
            request.put("method", x.getRequestMethod());
            request.put("path", path);
            request.put("body", body.isEmpty() ? null : body);
            server.record(key, request);

            int qc = path.indexOf(QC_COMPONENTS);
            if (path.equals(REGISTER) && json != null) {
                register(x, json);
            } else if (path.equals(REGISTER)) {
                reply(x, 400, Map.of("reason", "a JSON registration request is required"));
            } else if (path.equals(QC_RECONNECT)) {
                qcReconnect(x, key);
            } else if (path.equals(ALERTS) || path.startsWith(ALERTS + "/")) {
                alert(x, path.substring(ALERTS.length()), json);
            } else if (path.startsWith(FILES)) {
                String rest = path.substring(FILES.length());
                rest = rest.startsWith("file/") ? rest.substring(5) : rest;
                file(x, rest.startsWith("checksum/") ? rest.substring(9) : rest, rest.startsWith("checksum/"));
            } else if (qc >= 0 && path.startsWith("file/", qc + QC_COMPONENTS.length())) {
                file(x, "qc/" + path.substring(qc + QC_COMPONENTS.length() + 5), false);
            } else if (qc >= 0 && path.startsWith("checksum/", qc + QC_COMPONENTS.length())) {
                file(x, "qc/" + path.substring(qc + QC_COMPONENTS.length() + 9), true);
            } else if (path.equals("/rss-servlet/") || path.equals("/rss-servlet")) {
                reply(x, 200, "text/plain", "Remote-support server stand-in\n");
            } else {
                reply(x, 404, "text/plain", "Not found\n");
            }
        } catch (Exception ex) {
            reply(x, 400, Map.of("reason", String.valueOf(ex.getMessage())));
        } finally {
            x.close();
        }
    }

    /** v2 registration: RegisterRequest in, RegisterResponse out. */
    private void register(HttpExchange x, Map<?, ?> request) throws IOException {
        Object regKey = request.get("regKey"), publicKey = request.get("connectPublicKey");
        if (!(regKey instanceof String) || !(publicKey instanceof String)) {
            reply(x, 400, Map.of("reason", "regKey and connectPublicKey are required"));
            return;
        }
        Keys.Entry e = server.keys().get((String) regKey);
        int status;
        if (e == null || Keys.SC.equals(e.kind)) {
            status = -3;
        } else if (e.registered) {
            status = -4;
        } else {
            server.keys().register(e, (String) publicKey);
            status = 0;
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("registrationStatus", status);
        response.put("gateway", e != null && Keys.GATEWAY.equals(e.kind));
        response.put("knownHostsFile", server.getHostKey());
        response.put("productName", server.setting("productName"));
        response.put("companyName", server.setting("companyName"));
        reply(x, 200, response);
    }

    /** QuickConnect's retry: connect (with a new connect key), cancel, or wait. */
    private void qcReconnect(HttpExchange x, String key) throws IOException {
        Keys.Entry e = server.keys().get(key);
        String action = e == null ? "cancel" : qcActions.getOrDefault(e.key, "wait");
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("action", action);
        if (e != null && qcActions.remove(e.key) != null && action.equals("connect")) {
            String[] pair = Keys.newKeyPair();
            server.keys().register(e, pair[1]);
            response.put("private_key", RssUtil.mangle(pair[0]));
            response.put("mapped_interface", "127.0.0.1");
        }
        reply(x, 200, response);
    }

    /** Site alerts: POST one (JSON), DELETE /{category}/{key} archives it, GET lists them. */
    private void alert(HttpExchange x, String rest, Map<?, ?> alert) throws IOException {
        String method = x.getRequestMethod();
        if (method.equals("GET")) {
            reply(x, 200, Map.of("open", openAlerts, "archived", archivedAlerts));
        } else if (method.equals("POST") && alert != null && alert.get("category") != null && alert.get("key") != null) {
            openAlerts.put(alert.get("category") + "/" + alert.get("key"), alert);
            reply(x, 200, Map.of("status", 0, "statusMessage", "Alert received"));
        } else if (method.equals("DELETE") && rest.length() > 1) {
            Object archived = openAlerts.remove(rest.substring(1));
            if (archived != null) {
                archivedAlerts.put(rest.substring(1), archived);
            }
            reply(x, 200, archived != null ? Map.of("status", 0, "statusMessage", "Alert archived")
                    : Map.of("status", -1, "statusMessage", "No such alert"));
        } else {
            reply(x, 400, Map.of("reason", "POST an alert with category and key, or DELETE " + ALERTS + "/{category}/{key}"));
        }
    }

    /** A file from the files folder, or its MD5 (hex). */
    private void file(HttpExchange x, String relative, boolean checksum) throws Exception {
        Path root = server.getFilesDir().toPath().toAbsolutePath().normalize();
        Path file = root.resolve(relative).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            reply(x, 404, "text/plain", "No such file: " + relative + "\n");
        } else if (checksum) {
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file))) {
                md5.append(String.format("%02x", b));
            }
            reply(x, 200, "text/plain", md5.toString());
        } else {
            x.getResponseHeaders().set("Content-Type", "application/octet-stream");
            x.sendResponseHeaders(200, Files.size(file));
            Files.copy(file, x.getResponseBody());
        }
    }

    /** The control, for a person with curl or a test: see README. */
    private void control(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            Map<String, String> p = params(x.getRequestURI().getRawQuery());
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            switch (path) {
                case "/control/send":
                    boolean sent = server.send(p.get("key"), p.getOrDefault("line", body), Integer.parseInt(p.getOrDefault("port", "0")));
                    reply(x, sent ? 200 : 404, "text/plain", sent ? "sent\n" : "no session for key " + p.get("key") + "\n");
                    break;
                case "/control/key":
                    reply(x, 200, server.addKey(p.getOrDefault("kind", Keys.SC), p.get("key"), Integer.parseInt(p.getOrDefault("flags", "0"), 16),
                            p.get("hostname"), p.get("keywords")));
                    break;
                case "/control/received":
                    reply(x, 200, "text/plain", lines(server.received(p.get("key"), p.get("command"))));
                    break;
                case "/control/sessions":
                    reply(x, 200, "text/plain", lines(server.sessions()));
                    break;
                case "/control/setting":
                    server.setSetting(p.get("name"), p.get("value"));
                    reply(x, 200, "text/plain", "set\n");
                    break;
                case "/control/qcreconnect":
                    setQcAction(p.get("key"), p.getOrDefault("action", "connect"));
                    reply(x, 200, "text/plain", "set\n");
                    break;
                case "/control/hostkey":
                    reply(x, 200, "text/plain", server.getHostKey());
                    break;
                default:
                    reply(x, 404, "text/plain", "Not found\n");
            }
        } catch (RuntimeException ex) {
            reply(x, 400, "text/plain", ex + "\n");
        } finally {
            x.close();
        }
    }

    private static String lines(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        lines.forEach(l -> sb.append(l).append('\n'));
        return sb.toString();
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private void reply(HttpExchange x, int code, Object json) throws IOException {
        reply(x, code, "application/json", mapper.writeValueAsString(json));
    }

    private static void reply(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        x.getResponseBody().write(bytes);
    }
}
