/*
 * Downloads component files and a version marker from a server into the directory given by
 * RssUtil.getSlinkSwDir, and checks each file against a checksum endpoint through
 * RssUtil.downloadAndVerifyFile. shouldUpdateComponents fetches the server's VERSION.TXT and
 * compares it with the copy kept under the ver subdirectory. After the components are downloaded,
 * updateComponentsVersion records the fetched version there. That call depends on
 * shouldUpdateComponents having set newVersion first. Failures are reported through the optional
 * logger and returned as false rather than thrown.
 */
package rss.sc;

import com.dalderio.util.RssLogger;
import com.dalderio.util.RssUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ComponentDownloader {

    private final String serverHost;
    private final String key;
    private final String endpoint;
    private final String checksumEndpoint;
    private final String hostId;
    private final boolean ignoreSSLCertificates;

    /**
     * Holds the version text fetched by the last shouldUpdateComponents call; it stays null until
     * that call runs.
     */
    private String newVersion;
    /**
     * Optional; while it is null, logError drops messages.
     */
    private RssLogger log;

    private static final String COMPONENT_PATH = "qc-clients";

    public ComponentDownloader(String serverHost, String key, String endpoint, String checksumEndpoint, String hostId, boolean ignoreSSLCertificates) {
        this.endpoint = endpoint;
        this.checksumEndpoint = checksumEndpoint;
        this.serverHost = serverHost;
        this.key = key;
        this.hostId = hostId;
        this.ignoreSSLCertificates = ignoreSSLCertificates;
    }

    public void setLog(RssLogger log) {
        this.log = log;
    }

    public boolean shouldUpdateComponents() {
        newVersion = getNewComponentsVersion();
        String versionDir = RssUtil.appendFileSeparator(RssUtil.getSlinkSwDir() + "ver");
        String currentVersion = RssUtil.readTextFile(versionDir + "VERSION.TXT");
        // The local version file is compared with the copy just fetched from the server. A missing
        // local file counts as needing an update, and so does any difference in the text.
        return (currentVersion == null || !currentVersion.equals(newVersion));
    }

    private String getNewComponentsVersion() {
        // An empty remote location fetches the marker from the endpoint root rather than from the
        // component path.
        transferFile(serverHost, "", "VERSION.TXT", RssUtil.getSlinkSwDir());
        return RssUtil.readTextFile(RssUtil.getSlinkSwDir() + "VERSION.TXT");
    }

    /**
     * With extract set, the jar is unpacked into the software directory; without it, the file is
     * marked executable. Returns false if either the download or the extraction fails.
     */
    public boolean download(String component, boolean extract) {
        if (transferFile(serverHost, COMPONENT_PATH, component, RssUtil.getSlinkSwDir())) {
            if (extract) {
                try {
                    RssUtil.extractJar(RssUtil.getSlinkSwDir() + component, RssUtil.getSlinkSwDir());
                } catch (IOException exception) {
                    logError("Could not extract file: " + RssUtil.getSlinkSwDir() + component);
                    logError(exception.getMessage());
                    return false;
                }
            } else {
                RssUtil.setFileAsExecutable(RssUtil.getSlinkSwDir() + component);
            }

            return true;
        }

        return false;
    }

    public void updateComponentsVersion() {
        String versionDir = RssUtil.appendFileSeparator(RssUtil.getSlinkSwDir() + "ver");
        // Creates the ver directory on first use and deletes the old file before the newVersion
        // text is written.
        new File(versionDir).mkdir();
        RssUtil.deleteFile(versionDir + "VERSION.TXT");

        RssUtil.writeTextFile(versionDir + "VERSION.TXT", newVersion);

    }

    private String buildUrl(String hostName, String remoteLocation, String endpoint) {
        StringBuilder sb = new StringBuilder();

        if (!hostName.startsWith("http")) {
            sb.append("https://");
        }

        sb.append(appendUrlSeparator(hostName));
        sb.append(appendUrlSeparator(endpoint));
        if (!RssUtil.isEmptyString(remoteLocation)) {
            sb.append(appendUrlSeparator(remoteLocation));
        }

        return sb.toString();
    }

    private boolean transferFile(String hostName, String remoteLocation, String filename, String localDir) {
        String downloadUrl = buildUrl(hostName, remoteLocation, endpoint);
        String checksumUrl = buildUrl(hostName, remoteLocation, checksumEndpoint);

        // The same query string, holding the URL-encoded key and the host id, goes with both the
        // file request and its checksum request.
        String queryParams = getQueryParams();

        if (!RssUtil.downloadAndVerifyFile(filename, downloadUrl, checksumUrl, localDir, false, queryParams, ignoreSSLCertificates)) {
            logError("Failed to download file: " + remoteLocation + "/" + filename);
            return false;
        }

        return true;
    }

    private static String appendUrlSeparator(String value) {
        if (!value.endsWith("/")) {
            return value.concat("/");
        } else {
            return value;
        }
    }

    private String getQueryParams() {
        try {
            return "?rssKey=" + URLEncoder.encode(key, "UTF-8") + "&hostAddress=" + hostId;
        } catch (UnsupportedEncodingException exception) {
            logError("Failed to set up Query Parameters, file downloads may fail");
            return "";
        }
    }

    private void logError(String message) {
        if (log != null) {
            log.error(message);
        }
    }
}
