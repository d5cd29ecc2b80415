package com.dalderio.util;

import com.dalderio.util.classic.ScUtil;
import com.dalderio.util.exception.InvalidFileForUploadException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Static helpers shared by the SC, the Gatekeeper and the message protocol.
 */
public final class RssUtil {

    private static final String MANGLE_PREFIX = "~";
    private static final byte[] MANGLE_KEY = "Examplesoft".getBytes(StandardCharsets.UTF_8);
    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)");
    private static final Pattern ARG = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private static String productName = null;

    private RssUtil() {
    }

    /** A port with an optional host, written "port@host" in the settings. */
    public static class HostPort {
        public final String host;
        public final int port;

        public HostPort(String host, int port) {
            this.host = host;
            this.port = port;
        }

        /** Parses "port" or "port@host"; the port is -1 when it is not a number. */
        public static HostPort parsePort(String value) {
            String str = defaultString(value).trim();
            int at = str.indexOf('@');
            return (at < 0) ? new HostPort(null, str2int(str, -1))
                    : new HostPort(str.substring(at + 1), str2int(str.substring(0, at), -1));
        }

        @Override
        public String toString() {
            return (host == null) ? String.valueOf(port) : port + "@" + host;
        }
    }

    /** Parses "port@host" (as {@link HostPort#parsePort}) or "host:port". */
    public static HostPort parseHostPort(String value) {
        String str = defaultString(value).trim();
        int colon = str.lastIndexOf(':');
        if (str.indexOf('@') < 0 && colon > 0) {
            return new HostPort(str.substring(0, colon), str2int(str.substring(colon + 1), -1));
        }
        return HostPort.parsePort(str);
    }

    // ---- strings

    public static boolean isEmptyString(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmptyString(String s) {
        return !isEmptyString(s);
    }

    public static String defaultString(String s) {
        return (s == null) ? "" : s;
    }

    public static String defaultString(String s, String defaultValue) {
        return isEmptyString(s) ? defaultValue : s;
    }

    /** Replaces every occurrence of the literal text {@code find} (not a regular expression). */
    public static String replaceAll(String text, String find, String replacement) {
        return (text == null || isEmptyString(find)) ? text : text.replace(find, replacement);
    }

    public static int str2int(String s) {
        return str2int(s, -1);
    }

    public static int str2int(String s, int defaultValue) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static int parseInt(String s, int defaultValue) {
        return str2int(s, defaultValue);
    }

    public static long str2long(String s, long defaultValue) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static float str2float(String s, float defaultValue) {
        try {
            return Float.parseFloat(s.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public static boolean str2bool(String s, boolean defaultValue) {
        String str = defaultString(s).trim();
        if (str.equalsIgnoreCase("true")) {
            return true;
        }
        return !str.equalsIgnoreCase("false") && defaultValue;
    }

    /** Splits a comma separated string into its trimmed, non-empty items (an empty list for null). */
    public static ArrayList<String> str2list(String s) {
        ArrayList<String> list = new ArrayList<>();
        for (String item : defaultString(s).split(",")) {
            if (!item.trim().isEmpty()) {
                list.add(item.trim());
            }
        }
        return list;
    }

    public static String[] str2array(String s) {
        return str2list(s).toArray(new String[0]);
    }

    /** Joins the items with ", ". */
    public static String list2str(Collection<?> list) {
        return (list == null) ? "" : list.stream().map(String::valueOf).collect(Collectors.joining(", "));
    }

    /** Compares dotted versions part by part, numerically where the parts are numbers; null is the lowest. */
    public static int compareVersions(String v1, String v2) {
        if (v1 == null || v2 == null) {
            return (v1 == null) ? ((v2 == null) ? 0 : -1) : 1;
        }
        String[] p1 = v1.trim().split("\\.");
        String[] p2 = v2.trim().split("\\.");
        for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
            String a = (i < p1.length) ? p1[i] : "0";
            String b = (i < p2.length) ? p2[i] : "0";
            int rc = Long.compare(leadingNumber(a), leadingNumber(b));
            if (rc == 0) {
                rc = a.compareTo(b);
            }
            if (rc != 0) {
                return rc;
            }
        }
        return 0;
    }

    private static long leadingNumber(String s) {
        Matcher m = Pattern.compile("^\\d+").matcher(s);
        return m.find() ? Long.parseLong(m.group()) : 0;
    }

    /** Obfuscates a value (such as a proxy password) for storing; {@link #demangle} reverses it. */
    public static String mangle(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(MANGLE_PREFIX);
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            sb.append(String.format("%02x", (bytes[i] ^ MANGLE_KEY[i % MANGLE_KEY.length]) & 0xff));
        }
        return sb.toString();
    }

    /** Reverses {@link #mangle}; a value that is not mangled is returned as it is. */
    public static String demangle(String s) {
        if (!isMangled(s)) {
            return s;
        }
        byte[] bytes = new byte[(s.length() - MANGLE_PREFIX.length()) / 2];
        for (int i = 0; i < bytes.length; i++) {
            int pos = MANGLE_PREFIX.length() + 2 * i;
            bytes[i] = (byte) (Integer.parseInt(s.substring(pos, pos + 2), 16) ^ MANGLE_KEY[i % MANGLE_KEY.length]);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static boolean isMangled(String s) {
        return s != null && s.startsWith(MANGLE_PREFIX) && s.substring(MANGLE_PREFIX.length()).matches("([0-9a-f]{2})*");
    }

    // ---- product and platform

    public static void setProductName(String name) {
        productName = name;
    }

    public static String getProductName() {
        return productName;
    }

    /** True unless the product has been named as something other than SecureLink. */
    public static boolean getIsSecureLink() {
        return productName == null || productName.equalsIgnoreCase("SecureLink");
    }

    public static String getOsName() {
        return System.getProperty("os.name");
    }

    public static String getOsVersion() {
        return System.getProperty("os.version");
    }

    public static String getOsArchitecture() {
        return System.getProperty("os.arch");
    }

    public static boolean isWindows() {
        return getOsName().toLowerCase().startsWith("windows");
    }

    public static boolean isMac() {
        return getOsName().toLowerCase().contains("mac");
    }

    public static void initializeBouncyCastle() {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    // ---- threads and processes

    /** Sleeps; answers false when the sleep was interrupted. */
    public static boolean sleep(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    public static void interruptThread(Thread thread) {
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
        }
    }

    /** Starts a command line (arguments split on blanks, "quoted" ones kept whole) in the given folder. */
    public static Process launchProcessWithArgs(String command, String workDir) throws IOException {
        List<String> args = new ArrayList<>();
        Matcher m = ARG.matcher(command);
        while (m.find()) {
            args.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return new ProcessBuilder(args).directory(isEmptyString(workDir) ? null : new File(workDir)).start();
    }

    // ---- files and folders

    public static String appendFileSeparator(String path) {
        if (isEmptyString(path) || path.endsWith("/") || path.endsWith(File.separator)) {
            return defaultString(path);
        }
        return path + File.separator;
    }

    /** Turns the / and \ of a path into this platform's separator. */
    public static String convertPath(String path) {
        return (path == null) ? null : path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    /** The folder of the installed SecureLink software: the working folder. */
    public static String getSlinkSwDir() {
        return appendFileSeparator(System.getProperty("user.dir"));
    }

    public static String getUserHomeDir() {
        return appendFileSeparator(System.getProperty("user.home"));
    }

    public static String getJavaHomeDir() {
        return appendFileSeparator(System.getProperty("java.home"));
    }

    public static String getTempDir() {
        return appendFileSeparator(System.getProperty("java.io.tmpdir"));
    }

    /** The number of threads (processes) this user may run, from /proc/self/limits; -1 when unlimited or unknown. */
    public static int getThreadLimit() {
        String limits = readTextFile("/proc/self/limits");
        Matcher m = Pattern.compile("Max processes\\s+(\\d+)").matcher(defaultString(limits));
        return m.find() ? str2int(m.group(1)) : -1;
    }

    /** Returns the file's text without surrounding white space, or null if it can't be read. */
    public static String readTextFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static boolean writeTextFile(String path, String text) {
        try {
            Files.write(new File(path).toPath(), defaultString(text).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }

    public static boolean setFileAsExecutable(String path) {
        File file = new File(path);
        return file.exists() && file.setExecutable(true);
    }

    public static boolean loadProperties(Properties props, String path) {
        if (path == null || !new File(path).isFile()) {
            return false;
        }
        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean storeProperties(Properties props, String path, String comment) {
        try (OutputStream out = new FileOutputStream(path)) {
            props.store(out, comment);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Extracts every entry of a jar (or zip) into the folder. */
    public static void extractJar(String jarPath, String destDir) throws IOException {
        try (ZipFile zip = new ZipFile(jarPath)) {
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                ZipEntry entry = entries.nextElement();
                File file = new File(destDir, entry.getName());
                if (!file.getCanonicalFile().toPath().startsWith(new File(destDir).getCanonicalFile().toPath())) {
                    throw new IOException("Entry outside of " + destDir + ": " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** The MD5 of the file as lower-case hex, or null if it can't be read. */
    public static String getFileMD5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static void close(AutoCloseable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            // nothing to do
        }
    }

    public static void closeStream(AutoCloseable stream) {
        close(stream);
    }

    // ---- network

    /** True for a loopback address (or a name that resolves to one). */
    public static boolean isLocalAddress(String address) {
        try {
            return address != null && InetAddress.getByName(address).isLoopbackAddress();
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean isLocalHost(String host) {
        return isLocalAddress(host);
    }

    public static boolean isIPAddress(String s) {
        if (s == null) {
            return false;
        }
        if (s.contains(":")) {
            try {
                return InetAddress.getByName(s) != null;
            } catch (IOException e) {
                return false;
            }
        }
        return IPV4.matcher(s).matches();
    }

    /** A host name or IP address as written (nothing is looked up). */
    public static boolean isValidHost(String host) {
        return host != null && host.matches("[A-Za-z0-9._:\\[\\]-]+");
    }

    /** True if {@code ip} is in the network {@code network}/{@code mask}. */
    public static boolean isValidNetworkIP(String ip, String network, String mask) throws IOException {
        byte[] a = InetAddress.getByName(ip).getAddress();
        byte[] n = InetAddress.getByName(network).getAddress();
        byte[] m = InetAddress.getByName(mask).getAddress();
        if (a.length != n.length || a.length != m.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if ((a[i] & m[i]) != (n[i] & m[i])) {
                return false;
            }
        }
        return true;
    }

    /** A free local TCP port, or -1 if none can be had. */
    public static int findLocalPort() {
        try (ServerSocket ss = new ServerSocket(0)) {
            return ss.getLocalPort();
        } catch (IOException e) {
            return -1;
        }
    }

    private static HttpURLConnection openConnection(String url, boolean ignoreCerts) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(60000);
        if (ignoreCerts && conn instanceof HttpsURLConnection) {
            try {
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, new TrustManager[] { new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) { }
                    public void checkServerTrusted(X509Certificate[] chain, String authType) { }
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                } }, null);
                ((HttpsURLConnection) conn).setSSLSocketFactory(ctx.getSocketFactory());
                ((HttpsURLConnection) conn).setHostnameVerifier((h, s) -> true);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        return conn;
    }

    private static byte[] readResponse(HttpURLConnection conn) throws IOException {
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + conn.getResponseCode() + " from " + conn.getURL());
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** GETs url + filename (+ query) and returns its trimmed text, or null on failure. */
    public static String fetchPlainText(String filename, String url, String query, boolean ignoreCerts) {
        try {
            return new String(readResponse(openConnection(url + filename + defaultString(query), ignoreCerts)), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Fetches url + filename (+ query) into dir/filename and checks it against the MD5 hex served at
     * checksumUrl + filename (+ query). On a mismatch nothing is left in dir. {@code unused}: every caller passes false.
     */
    public static boolean downloadAndVerifyFile(String filename, String url, String checksumUrl, String dir,
            boolean unused, String query, boolean ignoreCerts) {
        File target = new File(appendFileSeparator(dir) + filename);
        File tmp = new File(target.getPath() + ".download");
        try {
            String checksum = fetchPlainText(filename, checksumUrl, query, ignoreCerts);
            if (checksum == null) {
                return false;
            }
            Files.write(tmp.toPath(), readResponse(openConnection(url + filename + defaultString(query), ignoreCerts)));
            if (!checksum.split("\\s+")[0].equalsIgnoreCase(getFileMD5(tmp.getPath()))) {
                return false;
            }
            Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            tmp.delete();
        }
    }

    /** POSTs the parameters form-encoded and returns the response text, or null on failure. */
    public static String httpPOST(String url, Map<String, Object> params, boolean ignoreCerts) {
        try {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, Object> e : params.entrySet()) {
                body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
            }
            HttpURLConnection conn = openConnection(url, ignoreCerts);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return new String(readResponse(conn), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Uploads each file as multipart form data to the upload action, with the session id as a query parameter. */
    public static void uploadFilesToUploadAction(URL uploadUrl, List<File> files, String sessionId) throws IOException {
        String url = uploadUrl.toString();
        if (sessionId != null) {
            url += ((uploadUrl.getQuery() == null) ? "?" : "&") + "sessionId=" + URLEncoder.encode(sessionId, "UTF-8");
        }
        for (File file : files) {
            if (!file.isFile()) {
                throw new InvalidFileForUploadException(file.getPath());
            }
            ScUtil.PostResponse response = ScUtil.apiPostResponseMultipartFile(url, file.getPath(), null, null, null);
            if (response.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Upload of " + file + " failed: HTTP " + response.getResponseCode());
            }
        }
    }
}
