/*
 * Runs a connect-and-receive loop for a connection manager, either on the calling thread or on a
 * new named thread, and leaves the server handshake and message handling to subclasses.
 * startConnectionManager clears the stop flag and enters run. Each pass of run calls connect,
 * which reuses an open connection or calls connectToServer and then doPostConnectInit. It then
 * sends a keep-alive, waits up to 30 seconds for a message and hands it to processMessage. The
 * volatile status and stop fields are shared between the loop thread and callers of stop,
 * disconnect and isConnected.
 */
package rss.scbase;

import com.dalderio.util.RssLogger;
import com.dalderio.util.RssUtil;

import java.util.Properties;

import org.slf4j.Logger;

import rss.message.RssLogin;
import rss.message.SessionMessage;
import rss.web.servlet.ConnectionManagerConstants;

public abstract class BaseConnectionManager extends RssScBase implements Runnable, ConnectionManagerConstants {
    protected int serverPort = RssLogin.CONNECTMGR_PORT;
    protected String serverPortHost = null;
    protected int serverLPort = RssLogin.CONNECTMGR_PORT;
    protected int externalCommandPort = RssLogin.SERVER_PORT;
    // 0 = connecting/disconnected, 1 = connected, 2 = stopped
    protected volatile int status = 2;
    protected int reconnectTimeSeconds = 30;
    private Thread runThread = null;
    /**
     * Starts true so that only a stopped manager can be started; it also ends the run loop once
     * set.
     */
    private volatile boolean stop = true;
    /**
     * Zero means no pending connect failure; run sets it on the first failure, and connect
     * measures the quiet logging window from it.
     */
    private long lastConnectErrorTime = 0;
    protected boolean logConnectionErrors = true;

    public BaseConnectionManager(Properties props, String logFile) {
        super(props, logFile);
    }

    public BaseConnectionManager(Properties props, Logger logger) {
        super(props, logger);
    }

    protected boolean startConnectionManager(String name, boolean wait) {

        // Acts as a start guard: a second call before stop() returns false and changes nothing.
        if (stop) {
            stop = false;
        }
        else {
            return false;
        }

        // stop() puts the flag back to true and sets status 2, so a later start call can try
        // again.
        if (!baseInit()) {
            stop();
            return false;
        }

        log.info("Starting up: "+name);
        status = 0;

        // With wait true the loop blocks the caller until stop(); otherwise runThread keeps the
        // thread so that disconnect can interrupt it.
        if (wait) {
            run();
        }
        else {
            runThread = new Thread(this, name);
            runThread.start();
        }

        return true;
    }

    @Override
    public void run() {
        while (!stop) {
            if (!connect()) {
                if (!stop) {
                    // Only the first failure in a run of failures is recorded, so the 30-minute
                    // window in connect counts from it.
                    if (lastConnectErrorTime == 0) lastConnectErrorTime = System.currentTimeMillis();
                    // With the default of 30, this waits 30000 ms between attempts.
                    RssUtil.sleep(reconnectTimeSeconds * 1000);
                }
                else {
                    log.info("Stopping reconnection attempts. Connection Manager is stopped.");
                }
            }
            else {
                sendKeepAlive();
                // disconnect sets status to 0, so continue sends the loop back into a full
                // reconnect.
                if (isKeepAliveStale()) {
                    log.info("Connection Disconnected due to stale keep-alive.");
                    disconnect();
                    continue;
                }

                // A null result after 30000 ms just starts a new pass, so a keep-alive is sent
                // again.
                SessionMessage message = rssLogin.getSessionLogin().recv(30000, false);
                if (message == null) {
                    continue;
                }

                if (message.isCommand("EOS")) {
                    log.info(message.get("reason", "unknown").equals("disconnect") ? "Disconnect received from server." : "Received logout.");
                    disconnect();
                    continue;
                }

                // A reply carrying both __syncId and status is only logged; any other unhandled
                // command drops the connection.
                if (!processMessage(message)) {
                    if (message.get("__syncId") != null && message.get("status") != null) {
                        log.error("Unexpected synchronous reply: " + message.getCommand() + ", syncId: " + message.get("__syncId") + ", status: " + message.get("status"));
                    }
                    else {
                        log.error("Invalid Command: " + message.getCommand());
                        disconnect();
                    }
                }
            }
        }

    }

    protected abstract boolean processMessage(SessionMessage message);

    private boolean connect() {
        if (status == 1) {
            return true;
        }

        baseInit();

        // Connection errors are only logged once per 30 minute window.
        if (logConnectionErrors = ((System.currentTimeMillis() - lastConnectErrorTime) > 1800000L)) {
            log.info("Connecting to Server: "+cmdSession.getServerHost());
            lastConnectErrorTime = 0;
        }

        if (!connectToServer()) {
            return false;
        }

        // Success clears the failure window, so the next failure is logged at once.
        status = 1;
        logConnectionErrors = true;
        lastConnectErrorTime = 0;
        log.info("Connected to Server: "+cmdSession.getServerHost()+", Version: "+rssLogin.getServerVersion());
        doPostConnectInit();

        return true;
    }

    protected abstract boolean connectToServer();
    protected abstract boolean doPostConnectInit();

    protected boolean makeTunnel(String userId, String keyFile) {
        return makeTunnel(userId, keyFile, null);
    }

    protected boolean makeTunnel(String userId, String keyFile, byte[] privKey) {
        if (!cmdSession.makeTunnel(userId, keyFile, privKey)) {
            if (logConnectionErrors) {
                log.error((authFailed ? "Proxy Authorization Failed." : "Failed to Connect to Server."));
            }
            return false;
        }

        return true;
    }

    protected boolean rssConnect(String clientName) {
        return rssConnect(clientName, serverPort);
    }

    protected boolean rssConnect(String clientName, int remotePort) {
        if (!rssConnect(clientName, serverLPort, serverPortHost, remotePort)) {
            if (logConnectionErrors) {
                log.error("Failed to Connect to Services.");
            }
            return false;
        }
        
        rssLogin.setKnownHostsFile(props.getProperty("knownHostsFile"));
        
        return true;
    }

    protected boolean sendInit(int version) {
        if (!rssLogin.sendInit(version, 101, connectTimeout)) {
            return false;
        }
        // Versions below 101 are rejected even when sendInit succeeded.
        if (rssLogin.getServerVersion() < 101) {
            log.error("Failed to Negotiate a Proper Version: " + rssLogin.getServerVersion());
            return false;
        }
        return true;
    }

    protected boolean sendLogUser(String method, String object, String key, String extra, String userId) {
        return rssLogin.sendLogUser(method, object, key, extra, userId);
    }

    protected boolean sendLogSystem(String msgLevel, String msgClass, String msgKey, String message) {
        return rssLogin.sendLogSystem(msgLevel, msgClass, msgKey, message);
    }

    /**
     * Sets status to 0 unless it is negative, so the next connect() does a full reconnect; it then
     * interrupts the loop thread and calls shutdown.
     */
    protected synchronized void disconnect() {
        if (status >= 0) {
            status = 0;
        }
        if (logConnectionErrors) {
            log.info("Disconnecting.");
        }
        RssUtil.interruptThread(runThread);
        runThread = null;
        shutdown();
    }

    @Override
    protected boolean processNonBaseRequest(String command, SessionMessage message) {
        return true;
    }

    public int getLocalHttpPort() {
        // Returns -1 when not connected or when the command session mode is 1.
        if (!isConnected() || (cmdSession.getMode() == 1)) {
            return -1;
        }
        return cmdSession.getLocalHttpPort();
    }

    /**
     * Repeated calls do nothing. disconnect leaves status at 0, which is then raised to 2.
     */
    public void stop() {
        if (stop) {
            return;
        }

        log.info("Shutting down.");
        stop = true;
        disconnect();
        if (status >= 0) {
            status = 2;
        }
    }

    @Override
    public boolean isConnected() {
        return status == 1;
    }

    public int getStatus() {
        return status;
    }


    @Override
    public ScStatus getScStatus() {

        // A started manager reports reconnection or polling as active; registering is always false
        // here.
        return ScStatus.newScStatus(this, !stop, false, isConnected());
    }

    public int getExternalCommandPort() {
        return externalCommandPort;
    }

    public void setLogger(RssLogger logger) {
        log = logger;
    }

}
