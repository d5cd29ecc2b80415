/*
 * Wraps one socket as a line-based message session: each message travels as one UTF-8 text line of
 * a command followed by tab-separated name=value fields. Sends run on a private single-thread
 * executor so a stalled write can be abandoned after a timeout, while receives read on the
 * caller's thread. A sendSync caller registers a MessageSync under a fresh syncId and blocks; the
 * thread looping in recv hands back the matching reply by syncId and wakes it. close() nulls the
 * socket, wakes every waiter and shuts the executor, after which send and recv return false or
 * null.
 */
package rss.message;

import com.dalderio.util.RssUtil;
import com.dalderio.util.SanitizeUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionLogin implements RssEndpoint {

    /**
     * Its trace level only decides whether logDbg prints dropped characters as unicode escapes.
     */
    private static final Logger SESSION_LOGIN_VERBOSE_LOGGER = LoggerFactory.getLogger("SESSION_VERBOSE_LOGGING"); // special logger for this class only
    public static final int DEFAULT_SEND_MESSAGE_TIMEOUT_SECONDS = 60;
    private final ExecutorService sendExecutor;

    public static final String LOGOUT_MESSAGE = "logout";
    public static final String CMD_END_OF_SESSION = "EOS";
    public static final String CMD_NOP = "NOP";


    /**
     * Shared by all instances and pre-incremented, so the first session gets id 1; it is used as
     * the prefix of each debug line.
     */
    private static int nextLoginId = 0;
    private final SessionInit sessionInit;
    private final long createdTime;

    private final int loginId;

    /**
     * When debug is on this holds the sanitized full line, otherwise only the command name; NOP
     * messages never replace it.
     */
    private final AtomicReference<TimestampedMessage> lastMessageSent = new AtomicReference<>();
    private final AtomicReference<TimestampedMessage> lastMessageReceived = new AtomicReference<>();

    private Socket socket = null;
    private String hostName = null;
    private String hostIP   = null;
    private BufferedReader reader = null;
    private BufferedWriter writer = null;
    /**
     * Checked and set by recv(boolean) so a second receive on the same session returns null
     * instead of reading interleaved lines.
     */
    private boolean inRecv = false; // Guard against recursive receives

    private final AtomicInteger nextMsgSyncId = new AtomicInteger();
    /**
     * Pending synchronous requests keyed by syncId; entries are removed by recv when a reply
     * arrives, by sendSync on timeout, or all at once by close.
     */
    private final Hashtable<Integer, SessionLogin.MessageSync> msgSyncList = new Hashtable<>();

    public SessionLogin(SessionInit pSessionInit) {
        sessionInit = pSessionInit;
        createdTime = System.currentTimeMillis();
        // Reads and increments the shared static counter.
        loginId = ++nextLoginId;
        sendExecutor = Executors.newSingleThreadExecutor();
    }

    public SessionLogin(SessionInit pSessionInit, Socket pSocket) throws IOException {
        this(pSessionInit);
        socket = pSocket;
        hostIP   = socket.getInetAddress().getHostAddress();
        // Local addresses keep the raw IP as host name; other addresses go through getHostName,
        // which may do a reverse lookup.
        hostName = RssUtil.isLocalAddress(hostIP) ? hostIP : socket.getInetAddress().getHostName();

        logDbg("Creating new Session to: " + hostName + " - " + hostIP);

        try {
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }
        catch (IOException ioe) {
            sessionInit.logErr("Failed to create socket Reader/Writer.");
            ioe.printStackTrace();
            // Closing here releases the socket before the exception reaches the caller, so a
            // half-built session holds no connection.
            close();
            throw ioe;
        }
    }

    /**
     * Sends with the default timeout; closes the session if the send times out
     */
    @Override
    public synchronized boolean send(SessionMessage pMessage) {
        // A timeout here, unlike in the two-argument overload, also closes the session, so later
        // sends return false at once.
        try {
            return send(pMessage, DEFAULT_SEND_MESSAGE_TIMEOUT_SECONDS);
        } catch (TimeoutException e) {
            sessionInit.logErr("Timed out while sending " + pMessage);
            close();
            return false;
        }
    }

    /**
     * Sends synchronously: tries to send the message but times out within {@code timeoutSeconds}
     */
    @Override
    public synchronized boolean send(SessionMessage pMessage, int timeoutSeconds) throws TimeoutException {
        // A closed or never-connected session reports failure without touching the executor.
        if (socket == null) {
            return false;
        } else if (timeoutSeconds <= 0) { // sanity check
            throw new IllegalArgumentException("timeout must be a positive number");
        }

        // The write runs on the single executor thread, so writes from several callers reach the
        // stream one whole line at a time and in submission order.
        Future<Boolean> sendResult = sendExecutor.submit(() -> {
            String sanitizedMessage = null;
            try {
                String commandAsString = pMessage.getCommandAsString();
                writer.write(commandAsString);
                writer.newLine();
                writer.flush();

                Instant flushTimestamp = Instant.now();

                // NOP messages are still written but never become the last sent message.
                if (!pMessage.isCommand(CMD_NOP)) {
                    if (getSessionInit().isDebugEnabled()) {
                        sanitizedMessage = SanitizeUtils.sanitizeForLogging(commandAsString);
                        lastMessageSent.set(new TimestampedMessage(flushTimestamp, sanitizedMessage));
                        logDbg("Sent: " + sanitizedMessage);
                    }
                    else {
                        lastMessageSent.set(new TimestampedMessage(flushTimestamp, pMessage.getCommand()));
                    }
                }
            }
            catch (Throwable t) {
                if (sanitizedMessage == null) {
                    sanitizedMessage = SanitizeUtils.sanitizeForLogging(pMessage.getCommandAsString());
                }
                sessionInit.logErr("Failed to send: " + sanitizedMessage + " (" + t + ")");
                // Any write failure closes the whole session, not just this message.
                close();
                return false;
            }

            // Sending EOS ends the session right after the line is flushed, so the caller needs no
            // separate close.
            if (pMessage.isCommand(CMD_END_OF_SESSION)) {
                close();
            }
            return true;
        });

        try {
            // A TimeoutException from this get is not caught here; it reaches the caller, and the
            // one-argument send closes the session on it.
            return sendResult.get(timeoutSeconds, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            sendResult.cancel(false);
            sessionInit.logErr("Failed to send: " + pMessage);
            e.getCause().printStackTrace();
            return false;
        } catch (InterruptedException e) {
            sendResult.cancel(true);
            sessionInit.logErr("Interrupted while sending: " + pMessage);
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public SessionMessage sendSync(SessionMessage pMessage) {
        return sendSync(pMessage, 0); // wait indefinitely
    }

    @Override
    public SessionMessage sendSync(SessionMessage pMessage, int pTimeout) {
        // Each MessageSync takes the next id from this session's counter, starting at 0.
        MessageSync messageSync = new MessageSync(pMessage);
        synchronized (msgSyncList) {
            // Registering before sending means a reply that comes back quickly already finds its
            // waiter in the list.
            msgSyncList.put(messageSync.syncId, messageSync);
        }

        // Holding this lock across send and wait makes the receiving thread block on the same lock
        // before notify, so a fast reply cannot be signalled before wait starts.
        synchronized (messageSync) {
            // The peer must echo __syncId together with a status field; recv only matches replies
            // that carry both.
            pMessage.put("__syncId", messageSync.syncId);
            if (send(pMessage)) {
                // A timeout of 0 makes wait(0) block until notified, which is the indefinite wait
                // used by the one-argument sendSync; otherwise seconds become milliseconds.
                try { messageSync.wait(pTimeout*1000); } catch (InterruptedException pExc) { Thread.currentThread().interrupt(); }

                // close() also wakes waiters but leaves replyReceived false, so a closed session
                // falls through and returns null.
                if (messageSync.replyReceived) {
                    return messageSync.message;
                }
            }
        }

        synchronized (msgSyncList) {
            // Removing the entry on timeout means a late reply is logged as unexpected by recv
            // instead of being delivered.
            msgSyncList.remove(messageSync.syncId);
        }

        // No error is logged when the wake-up came from close(), because close has already set the
        // socket to null.
        if (socket != null) {
            sessionInit.logErr("Timed out waiting for synchronous reply: " + pMessage.getCommand() + ", syncId: " + messageSync.syncId);
        }
        return null;
    }

    @Override
    public SessionMessage recv(int timeout) {
        return recv(timeout, true);
    }

    @Override
    public SessionMessage recv(int timeout, boolean failOnTimeout) {
        SessionMessage message = null;

        // A local copy is used because close() can set the field to null while this method is
        // running.
        Socket s = socket;
        if (s == null) {
            return null;
        }

        try {
            try {
                // The timeout is in milliseconds and only applies to this call; the finally block
                // puts the socket back to blocking reads (0).
                s.setSoTimeout(timeout);
                message = recv(failOnTimeout);
            }
            catch (Throwable t) {
                logDbg("Exception caught while receiving: " + t);
            }
        }
        finally {
            try {
                if (!s.isClosed()) {
                    s.setSoTimeout(0);
                }
            }
            catch (SocketException sockErr) {
                logDbg("Could not reset socket timeout: " + sockErr);
            }
        }
        return message;
    }

    @Override
    public SessionMessage recv() {
        return recv(true);
    }

    @Override
    public SessionMessage recv(boolean failOnTimeout) {
        if (inRecv) {
            sessionInit.logErr("Already in Receive for Login");
            return null;
        }

        inRecv = true;
        try {
            do {
                // Each message is exactly one line; the read blocks unless a socket timeout is
                // set.
                String request = reader.readLine();
                // End of stream is turned into an EOS message that is echoed back, which closes
                // the session through send, and is also returned so the caller sees the session
                // end.
                if (request == null) {
                    logDbg("Received disconnect.");
                    SessionMessage message = new SessionMessage(CMD_END_OF_SESSION);
                    message.put("reason", "disconnect");
                    send(message);
                    return message;
                }

                Instant receivedTimestamp = Instant.now();

                // Example: the line "LOGIN\tuser=bob\tlevel=2" becomes command LOGIN with params
                // user=bob and level=2.
                String[] fields = request.split("\t");
                SessionMessage message = new SessionMessage(fields[0]);
                for (int i = 1; i < fields.length; ++i) {
                    int idx = fields[i].indexOf('=');
                    // A field with no '=' or with an empty name stops parsing and returns null
                    // without closing the session.
                    if (idx <= 0) {
                        sessionInit.logErr("Failed to Parse Parameter in Message '" + fields[0] + "'.");
                        return null;
                    }
                    // Escaped tab, newline and carriage-return sequences in the value are turned
                    // back into the real characters, reversing the escaping done by SessionMessage
                    // before sending.
                    message.put(fields[i].substring(0, idx),
                            RssUtil.replaceAll(
                                    RssUtil.replaceAll( RssUtil.replaceAll(fields[i].substring(idx+1),
                                            "\\\\\\t", "\t"),
                                            "\\\\\\n", "\n"),
                                    "\\\\\\r", "\r"));
                }

                if (!message.isCommand(CMD_NOP)) {
                    if (sessionInit.isDebugEnabled()) {
                        String sanitizedMessage = SanitizeUtils.sanitizeForLogging(request);
                        lastMessageReceived.set(new TimestampedMessage(receivedTimestamp, sanitizedMessage));
                        logDbg("Received: " + sanitizedMessage);
                    }
                    else {
                        lastMessageReceived.set(new TimestampedMessage(receivedTimestamp, message.getCommand()));
                    }
                }

                // A received EOS is answered with an EOS of its own, and sending it closes this
                // session; the received message is still returned to the caller.
                if (message.isCommand(CMD_END_OF_SESSION)) {
                    SessionMessage msg = new SessionMessage(CMD_END_OF_SESSION);
                    msg.put("reason", "eof");
                    send(msg);
                }

                // Check to see if anyone is waiting for a Synchronous Response
                if ((msgSyncList.size() > 0) && (message.get("__syncId") != null) && (message.get("status") != null)) {
                    SessionLogin.MessageSync messageSync;
                    synchronized (msgSyncList) {
                        // An unparseable syncId falls back to -1, which never matches since ids
                        // start at 0, so such a reply is logged as unexpected.
                        messageSync = msgSyncList.remove(message.get("__syncId", -1));
                    }

                    if (messageSync != null) {
                        logDbg("Received synchronous reply for syncId: " + message.get("__syncId"));
                        synchronized (messageSync) {
                            messageSync.message = message;
                            messageSync.replyReceived = true;
                            messageSync.notify();
                        }
                        // The matched reply goes to the waiting sendSync caller and the loop reads
                        // the next line, so callers of recv never see synchronous replies.
                        continue;
                    }

                    sessionInit.logErr("Unexpected synchronized reply: " + message.getCommand() + ", syncId: " + message.get("__syncId"));
                    continue;
                }

                return message;

            } while (true);
        }
        catch (SocketTimeoutException toe) {
            // With failOnTimeout false a timeout returns null but keeps the session open, so the
            // caller can poll again.
            if (failOnTimeout) {
                logDbg("Read timed out: " + toe);
                close();
            }
        }
        catch (IOException ioe) {
            logDbg("Exception Receiving Message: " + ioe);
            close();
        }
        catch (Throwable t) {
            t.printStackTrace();
            close();
        }
        finally {
            inRecv = false;
        }
        return null;
    }

    @Override
    public void logout() {
        SessionMessage message = new SessionMessage(CMD_END_OF_SESSION);
        message.put("reason", LOGOUT_MESSAGE);
        send(message);
    }

    @Override
    public void close() {
        logDbg("Closing Down Session.");
        // Setting the socket to null is what isConnected, send and recv treat as the closed state.
        RssUtil.close(socket);
        socket = null;

        synchronized (msgSyncList) {
            Iterator<SessionLogin.MessageSync> it = msgSyncList.values().iterator();
            while (it.hasNext()) {
                SessionLogin.MessageSync messageSync = it.next();
                it.remove();
                // Waiters are woken with replyReceived still false, so each blocked sendSync
                // returns null instead of waiting out its timeout.
                synchronized (messageSync) {
                    messageSync.notify();
                }
            }
        }

        // Shutting down lets any write already queued finish, but later submits are rejected.
        sendExecutor.shutdown();
    }

    @Override
    public TimestampedMessage getLastMessageSent() {
        return lastMessageSent.get();
    }

    @Override
    public TimestampedMessage getLastMessageReceived() {
        return lastMessageReceived.get();
    }

    @Override
    public boolean isConnected() {
        return socket != null;
    }

    private void logDbg(String logMsg) {
        logDbg(logMsg, SESSION_LOGIN_VERBOSE_LOGGER.isTraceEnabled());
    }

    private void logDbg(String logMsg, boolean printControlChars) {
        // Each debug line is prefixed with the login id, e.g. "[3] Sent: ...".
        StringBuilder fixedString = new StringBuilder("[" + getLoginId() + "] ");
        sanitizeTabSeparatedCommandString(fixedString, logMsg, printControlChars);
        sessionInit.logDbg(fixedString.toString());
    }

    /**
     * Appends the message to {@code fixedString}, dropping control and non-ASCII characters
     * (tabs are kept). If {@code printControlChars} is set, dropped characters are written
     * as unicode escapes instead.
     */
    static void sanitizeTabSeparatedCommandString(StringBuilder fixedString, String logMsg, boolean printControlChars) {
        for (int i = 0; i < logMsg.length(); i++) {
            char ch = logMsg.charAt(i);
            // Newlines and carriage returns are control characters, so a multi-line value cannot
            // split one log entry into several lines.
            if (ch != '\t' && // tab separates the fields, so allow unimpeded
                    (Character.isISOControl(ch) || ch > 127)) { // trim the garbage
                if (printControlChars) {
                    // replace any control character with the unicode version like \u0456
                    String hex = Integer.toHexString(ch);

                    // replace any char with the unicode hex code
                    fixedString.append("\\u")
                            .append("000", 0, 4 - hex.length())
                            .append(hex);
                }
            }
            else {
                fixedString.append(ch);
            }
        }
    }

    @Override
    public boolean isInRecv() {
        return inRecv;
    }

    @Override
    public SessionInit getSessionInit() {
        return sessionInit;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        validateSocketNotNull();
        // Hands out the raw socket streams; data written or read through them bypasses the reader
        // and writer buffers this class keeps.
        return socket.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        validateSocketNotNull();
        return socket.getOutputStream();
    }

    private void validateSocketNotNull() {
        if (!isConnected()) {
            throw new IllegalStateException("Not connected, Endpoint is likely closed");
        }
    }

    /** Get the time this instance was created */
    public long getCreatedTime() {
        return createdTime;
    }

    /**
     * This method exist only to track sessions within this implementation scope.
     * Other than that it carries no meaning to Endpoint calls in general.
     * Avoid calling this method in application level code.
     * @return A unique login id
     */
    @Override
    public int getLoginId() {
        return loginId;
    }

    public String getHostName() {
        return hostName;
    }

    public String getHostIP() {
        return hostIP;
    }

    /**
     * Class to be used for managing synchronous messages
     */
    private class MessageSync {
        /**
         * Read by recv as the map key and echoed by the peer in the reply's __syncId field.
         */
        public int syncId;
        public SessionMessage message;
        /**
         * Separates a real reply from a wake-up by close() or a timed-out wait, since message
         * starts out as the request itself.
         */
        public boolean replyReceived = false;

        public MessageSync(SessionMessage pMessage) {
            message = pMessage;
            syncId = nextMsgSyncId.getAndIncrement();
        }
    }
}
