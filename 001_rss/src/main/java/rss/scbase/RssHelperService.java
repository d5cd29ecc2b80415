/*
 * Registers a user with the server's rss-helper SSH subsystem. register opens a subsystem channel
 * on the secure connection's session, writes the user id as one line, reads one reply, logs it and
 * disconnects in a finally block. connect, readFromServer and disconnect share the channel, reader
 * and writer through fields, and each register call replaces them with a fresh channel.
 */
package rss.scbase;

import com.dalderio.jsch.ChannelSubsystem;
import com.dalderio.jsch.JSchException;
import com.dalderio.util.RssLogger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import rss.utils.LogUtils;

public class RssHelperService {
    private ChannelSubsystem channel;
    private InputStreamReader reader;
    private OutputStreamWriter writer;
    private boolean initialized = false;
    private final int BUFFER_SIZE = 256;
    private final char[] buffer = new char[BUFFER_SIZE];

    public void register(RssScBase.SecureConnection session, String userId, RssLogger rssLogger) throws JSchException, IOException {
        if (userId == null) {
            LogUtils.logDebug(rssLogger, "Skip register user against rss-monitor: user is null");
            return;
        }
        connect(session);
        try {
            writer.write(String.format("%s\n", userId));
            writer.flush();
            String response = readFromServer();
            LogUtils.logDebug(rssLogger, "RssHelper: " + response);
        } finally {
            // Runs even when writing or reading throws, so the channel is released while the
            // exception still propagates.
            disconnect(rssLogger);
        }
    }

    private void connect(RssScBase.SecureConnection session) throws IOException, JSchException {
        channel = (ChannelSubsystem) session.getSession().openChannel("subsystem");
        channel.setSubsystem("rss-helper");
        // The streams are wrapped before the channel connects, and text is UTF-8 in both
        // directions.
        reader = new InputStreamReader(channel.getInputStream(), StandardCharsets.UTF_8);
        writer = new OutputStreamWriter(channel.getOutputStream(), StandardCharsets.UTF_8);
        channel.connect();
        initialized = true;
    }

    private void disconnect(RssLogger rssLogger) {
        // Skips cleanup when connect never completed or the channel is already closed.
        if (!initialized || !isOpened()) return;
        try {
            reader.close();
        } catch (IOException e) {
            LogUtils.logError(rssLogger, "Error closing channel reader");
        }
        try {
            writer.close();
        } catch (IOException e) {
            LogUtils.logError(rssLogger, "Error closing channel writer");
        }
        channel.disconnect();
    }


    /**
     * Makes a single read, so it returns what that one read delivers, at most 256 chars; end of
     * stream gives an empty string.
     */
    private String readFromServer() throws IOException {
        int bytesRead = 0;
        bytesRead = reader.read(buffer, 0, BUFFER_SIZE);
        if (bytesRead < 0) {
            return "";
        }
        return new String(buffer, 0, bytesRead);
    }

    private boolean isOpened() {
        return channel.isConnected() && !channel.isClosed();
    }
}
