/*
 * Sends HTTP POST requests, either a JSON text body or a single file as multipart form data,
 * optionally through an HTTP proxy with credentials, and reports the status code and body through
 * PostResponse. Each POST goes through setUpConnection for proxy, headers and timeouts, writes its
 * body, then calls setResponseContents to record the status and, only for 200, the body text. The
 * notification helpers build a small JSON object from Properties values and post it through
 * apiPost. Other static helpers build log zip archives with LogArchiver, write a proxy credentials
 * file, and route messages to an RssLogger by numeric level.
 */
package com.dalderio.util.classic;

import com.dalderio.util.RssUtil;

import com.dalderio.util.exception.InvalidFileForUploadException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ScUtil.class);

    /**
     * Milliseconds, applied to both the connect and the read timeout, so a silent server fails
     * each phase after about three seconds.
     */
    private static final int TIMEOUT = 3000;
    private static final String CONTENT_TYPE = "application/json";
    private static final String CONTENT_TYPE_MULTIPART_BOUNDARY = "multipart/form-data; boundary=";
    /**
     * Multipart framing lines must end in CRLF regardless of the platform line separator.
     */
    private static final String LINE_SEPARATOR = "\r\n";

    static {
        // Runs once when the class is loaded, so the properties are already set before any
        // connection this class opens.
        clearDisabledProxySchemes();
    }

    public static void clearDisabledProxySchemes() {
        // An empty list leaves no authentication scheme, Basic included, disabled for proxy
        // tunneling or proxying, so the credentials supplied through buildProxy can be used.
        System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
        System.setProperty("jdk.http.auth.proxying.disabledSchemes", "");
    }

    private ScUtil() {
    }

    /**
     * Yields -1 when the endpoint is empty or no status was received, otherwise the HTTP status
     * code.
     */
    public static int apiPost(String endpoint, String paramsStr, RssLogger log) {
        PostResponse response = apiPostFullResponse(endpoint, paramsStr, log, null, null);
        return response.getResponseCode();
    }

    /**
     * Empty string unless the status was 200 and the body was read without error.
     */
    public static String apiPostAndGetResponse(String endpoint, String paramsStr, RssLogger log) {
        PostResponse response = apiPostFullResponse(endpoint, paramsStr, log, null, null);
        return response.getResponseString();
    }

    /**
     * responseCode stays -1 until a status arrives; the outer class appends to response directly
     * and is the only caller of the private setter.
     */
    public static class PostResponse {

        private final StringBuilder response;
        private int responseCode;

        public PostResponse() {
            response = new StringBuilder();
            responseCode = -1;
        }

        public String getResponseString() {
            return response.toString();
        }

        public int getResponseCode() {
            return responseCode;
        }

        private void setResponseCode(int responseCode) {
            this.responseCode = responseCode;
        }
    }

    /**
     * The five inputs follow apiPostFullResponse's parameter order, so ScUtil::apiPostFullResponse
     * or a substitute can be passed to apiPostResponse.
     */
    public interface GenericResponseMethod<UrlParameterType, BodyParameterType, LoggerParameterType, HttpProxyParameterType, ProxyUserParameterType, ResponseParameterType> {
        ResponseParameterType apply(UrlParameterType endpoint, BodyParameterType requestBody, LoggerParameterType log, HttpProxyParameterType httpProxy, ProxyUserParameterType proxyUser);
    }

    /**
     * Both strings are split on ":", e.g. "proxyhost:8080" gives host "proxyhost" and port 8080;
     * for credentials only the first two parts are used, so "user:a:b" yields password "a". The
     * Authenticator is installed JVM-wide, so it also answers later authentication requests
     * elsewhere in the process.
     */
    private static Proxy buildProxy(final String httpProxy, final String proxyUser) {
        String[] urlAndPort = httpProxy.split(":");
        if (proxyUser != null) {
            final String[] userAndPass = proxyUser.split(":");
            Authenticator authenticator = new Authenticator() {
                @Override
                public PasswordAuthentication getPasswordAuthentication() {
                    return (new PasswordAuthentication(userAndPass[0], userAndPass[1].toCharArray()));
                }
            };
            Authenticator.setDefault(authenticator);
        }
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(urlAndPort[0], RssUtil.str2int(urlAndPort[1])));
    }

    public static String apiPostResponse(GenericResponseMethod<String, String, RssLogger, String, String, PostResponse> genericResponseMethod, String endpoint, String requestBody, RssLogger log, String httpProxy, String proxyUser) {
        PostResponse response = (proxyUser == null && httpProxy == null) ?
                genericResponseMethod.apply(endpoint, requestBody, log, null, null) :
                genericResponseMethod.apply(endpoint, requestBody, log, httpProxy, proxyUser);

        // Any status other than 200, including -1 from a failed request and success codes such as
        // 204, is logged as an error and returned as null, so callers treat null as failure.
        if (response.getResponseCode() != HttpURLConnection.HTTP_OK) {
            logMsg(log, 1, String.format("Error accessing url: %s , responseCode: %s", endpoint, response.getResponseCode()));
            return null;
        }
        return response.getResponseString();
    }

    public static String encodeUrlParam(final String urlParam) {
        try {
            // A null parameter stays null; the catch hands back the unencoded value.
            return urlParam != null ? URLEncoder.encode(urlParam, "UTF-8") : null;
        } catch (final UnsupportedEncodingException exception) {
            return urlParam;
        }
    }

    /**
     * An empty endpoint returns a response with code -1 without connecting, and every exception is
     * logged rather than thrown, so callers learn of failure only through the code.
     */
    public static PostResponse apiPostFullResponse(String endpoint, String paramsStr, RssLogger log, String httpProxy, String proxyUser) {
        PostResponse response = new PostResponse();
        if (RssUtil.isEmptyString(endpoint)) {
            return response;
        }
        if (null == paramsStr) {
            paramsStr = "";
        }
        HttpURLConnection conn = null;
        try {
            conn = ScUtil.setUpConnection(endpoint, "POST", CONTENT_TYPE, httpProxy, proxyUser);
            conn.setRequestProperty("Accept", CONTENT_TYPE);
            // Length counts UTF-8 bytes, not characters: a body containing "é" counts two bytes
            // for it.
            conn.setRequestProperty("Content-Length", String.valueOf(paramsStr.getBytes(StandardCharsets.UTF_8).length));
            logMsg(log, 0, String.format("Posting to %s the following: '%s' , proxy=%s", conn.getURL().getPath(), paramsStr, httpProxy));
            // An empty body opens no output stream and sends only the headers.
            if (RssUtil.isNotEmptyString(paramsStr)) {
                try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream())) {
                    wr.write(paramsStr.getBytes(StandardCharsets.UTF_8));
                    wr.flush();
                }
            }
            setResponseContents(response, conn);
        } catch (Exception e) {
            logMsg(log, 1, String.format("Cannot post '%s' to %s : %s", paramsStr, endpoint, e.getMessage()));
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
        return response;
    }

    /**
     * A null or missing file throws InvalidFileForUploadException before the endpoint is checked;
     * an empty endpoint then returns code -1 without connecting.
     */
    public static PostResponse apiPostResponseMultipartFile(String endpoint, String logsFile, RssLogger log, String httpProxy, String proxyUser) {
        Path logsFilePath = logsFile != null ? Paths.get(logsFile) : Paths.get("");

        PostResponse response = new PostResponse();
        if ((logsFile == null) || (!logsFilePath.toFile().exists())) {
            throw new InvalidFileForUploadException(logsFile);
        }
        HttpURLConnection conn = null;

        if (RssUtil.isEmptyString(endpoint)) {
            return response;
        }
        try {
            // A fresh random boundary per request appears in the Content-Type header and frames
            // the single part.
            String boundary = UUID.randomUUID().toString();

            conn = ScUtil.setUpConnection(endpoint, "POST", CONTENT_TYPE_MULTIPART_BOUNDARY + boundary, httpProxy, proxyUser);
            logMsg(log, 0, String.format("Posting to %s the following: '%s' , proxy=%s", conn.getURL().getPath(), logsFilePath.getFileName(), httpProxy));
            addMultipartFileToResponse(conn, "file", logsFilePath, boundary);
            setResponseContents(response, conn);
        } catch (Exception e) {
            logMsg(log, 1, String.format("Cannot post '%s' to %s : %s", logsFilePath.getFileName().toString(), endpoint, e.getMessage()));
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
        return response;
    }

    private static int postNotification(String endpoint, String idParamName, String idParamValue, String hostId, int status, RssLogger log) {
        if (null == idParamValue) {
            idParamValue = "";
        }
        if (null == hostId) {
            hostId = "";
        }
        // Escape backslashes and quotes so the values stay JSON strings
        idParamValue = "\"" + idParamValue.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        hostId = "\"" + hostId.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        // Status is sent as a quoted string, e.g. userId u1, host h, status 2 gives
        // {"userId":"u1","hostAddress":"h","status":"2"}.
        String paramsStr = "{\"" + idParamName + "\":" + idParamValue + ",\"hostAddress\":" + hostId + ",\"status\":\"" + status + "\"}";
        return ScUtil.apiPost(endpoint, paramsStr, log);
    }

    public static int postScmNotification(Properties props, int status, RssLogger log) {
        if (null != props) {
            // Posts to the scmApiEndpoint property; if it is absent, apiPost returns -1 without
            // connecting.
            return postNotification(props.getProperty("scmApiEndpoint"), "userId", props.getProperty("userId"), props.getProperty("hostId"), status, log);
        }
        return (-1);
    }

    public static int postQcNotification(Properties props, String key, int status, RssLogger log) {
        if (null != props) {
            // Same endpoint property as postScmNotification, but the id field is named "key" and
            // carries the given key.
            return postNotification(props.getProperty("scmApiEndpoint"), "key", key, props.getProperty("hostId"), status, log);
        }
        return (-1);
    }

    public static void logMsg(RssLogger log, int msgLevel, String msgText) {
        if (null == log) {
            return;
        }
        // 0 is info, 1 error, 2 debug; any other level, like a null logger, drops the message.
        switch (msgLevel) {
            case 0:
                log.info(msgText);
                break;
            case 1:
                log.error(msgText);
                break;
            case (2):
                log.debug(msgText);
                break;
        }
    }

    public static void createLogArchive(String diagLogFile, String[] fileList) {
        try {
            // LogArchiver appends ".zip" when missing; every failure, including a null fileList,
            // is logged instead of thrown, so callers cannot tell whether the zip was written.
            LogArchiver archiver = new LogArchiver(diagLogFile);
            archiver.addLog(fileList);
            // Save and finish generating the zip file
            archiver.createZipFile();
        } catch (Throwable t) {
            // Exception ....
            LOG.error("Caught Exception collecting Diagnostic Logs", t);
        }
    }

    /**
     * Adds the given logs to the archiver and writes the archive into the stream
     */
    public static void writeLogArchiveToOutputStream (LogArchiver archiver, String[] fileList, OutputStream outputStream)
            throws IOException
    {
        try {
            // Adds to any patterns already on the archiver; writeZipFileIntoOutputStream closes
            // the caller's stream, and the rethrown IOException keeps only the message.
            archiver.addLog(fileList);
            // Save and finish generating the zip file
            archiver.writeZipFileIntoOutputStream(outputStream);
        } catch (IOException exception) {
            throw new IOException("Unable to write log archive to output stream: " + exception.getMessage());
        }
    }

    public static void saveProxyFile(String scProxyFile, String proxyUser, String proxyPassword) {
        // Nothing is written without a file or user; otherwise any existing file is overwritten
        // with the user on line one and RssUtil.mangle's result on line two, left blank when it
        // returns null.
        if (scProxyFile == null || proxyUser == null) {
            return;
        }
        // Write the file
        try (BufferedWriter out = new BufferedWriter(new FileWriter(scProxyFile))) {
            // Write proxyUser
            out.write(proxyUser, 0, proxyUser.length());
            out.newLine();
            // Write Mangled password
            String pword = RssUtil.mangle(proxyPassword);
            if (pword != null) {
                out.write(pword, 0, pword.length());
            }
            out.newLine();
            out.flush();
        } catch (Throwable e) {
            // Exception
            LOG.error("Error saving proxy file", e);
        }
    }

    private static void setResponseContents(PostResponse response, HttpURLConnection connection) throws IOException {
        // The body is read only for 200; lines are joined without separators, so "a\nb" becomes
        // "ab", and a read failure resets the code to -1 so the caller sees a failed request.
        response.setResponseCode(connection.getResponseCode());

        if (response.getResponseCode() == HttpURLConnection.HTTP_OK) {
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    response.response.append(line);
                }
            } catch (IOException exception) {
                LOG.error(exception.getMessage());
                response.setResponseCode(-1);
            }
        }
    }

    private static void addMultipartFileToResponse(HttpURLConnection connection, String fieldName, Path filePath, String boundary) throws IOException {
        // Resources close in reverse order, so the writer's close flushes the final boundary
        // before the connection stream is closed.
        try (
                OutputStream outputStream = connection.getOutputStream();
                PrintWriter writer =  new PrintWriter(outputStream, true);
                FileInputStream inputStream = new FileInputStream(filePath.toString())
        ) {
            writer.append("--" + boundary).append(LINE_SEPARATOR);
            writer.append(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"", fieldName, filePath.getFileName().toString())).append(LINE_SEPARATOR);
            writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(filePath.getFileName().toString())).append(LINE_SEPARATOR);
            writer.append("Content-Transfer-Encoding: binary").append(LINE_SEPARATOR);
            writer.append(LINE_SEPARATOR);
            // Headers share outputStream with the raw file bytes, so they must be flushed first to
            // precede the content.
            writer.flush();

            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();

            writer.append(LINE_SEPARATOR);
            writer.flush();

            writer.append("--" + boundary + "--").append(LINE_SEPARATOR);
        }
    }

    private static HttpURLConnection setUpConnection(String endpoint, String type, String contentType, String httpProxy, String proxyUser) throws IOException{
        // proxyUser only matters when httpProxy is non-null; otherwise the connection is direct.
        HttpURLConnection connection = (httpProxy == null)?
                (HttpURLConnection) new URL(endpoint).openConnection():
                (HttpURLConnection) new URL(endpoint).openConnection(buildProxy(httpProxy, proxyUser));

        connection.setDoInput(true);
        // Output is enabled for every request so a body can be written.
        connection.setDoOutput(true);
        connection.setRequestMethod(type);
        connection.setRequestProperty("Content-Type", contentType);
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);

        return connection;
    }
}
