/*
 * Holds an immutable snapshot of a secure connector's state: the data and command session
 * statuses, local host, proxy, last keep-alive result, last sent and received messages, and three
 * flags. newScStatus builds a snapshot from an RssScBase and checks the sessions and login for
 * null. As a result, a partly set-up connector gives null fields rather than an exception.
 * emptyScStatus gives a snapshot with every reference null and every flag false.
 */
package rss.scbase;

import rss.message.TimestampedMessage;
import rss.utils.KeepAliveResult;

public class ScStatus {

    private final SecureConnectionStatus dataSessionStatus;
    private final SecureConnectionStatus cmdSessionStatus;
    private final String localHost;
    private final String proxy;
    private final KeepAliveResult lastKeepAliveResult;
    private final TimestampedMessage lastMessageSent;
    private final TimestampedMessage lastMessageReceived;
    /**
     * BaseConnectionManager fills this with the inverse of its stop flag, so it is true from start
     * until stop().
     */
    private final boolean reconnectionOrPollingActive;
    private final boolean registering;
    private final boolean connected;

    /**
     * Values are stored as given, with no null checks, so callers of the getters must allow any
     * reference field to be null.
     */
    public ScStatus(
            SecureConnectionStatus dataSessionConnectionInfo,
            SecureConnectionStatus cmdSessionConnectionInfo,
            String localHost, String proxy, KeepAliveResult lastKeepAliveResult,
            TimestampedMessage lastMessageSent,
            TimestampedMessage lastMessageReceived,
            boolean reconnectionOrPollingActive,
            boolean registering,
            boolean connected) {
        this.dataSessionStatus = dataSessionConnectionInfo;
        this.cmdSessionStatus = cmdSessionConnectionInfo;
        this.localHost = localHost;
        this.proxy = proxy;
        this.lastKeepAliveResult = lastKeepAliveResult;
        this.lastMessageSent = lastMessageSent;
        this.lastMessageReceived = lastMessageReceived;
        this.reconnectionOrPollingActive = reconnectionOrPollingActive;
        this.registering = registering;
        this.connected = connected;
    }


    public SecureConnectionStatus getDataSessionStatus() {
        return dataSessionStatus;
    }

    public SecureConnectionStatus getCmdSessionStatus() {
        return cmdSessionStatus;
    }


    public String getLocalHost() {
        return localHost;
    }

    public String getProxy() {
        return proxy;
    }

    public KeepAliveResult getLastKeepAliveResult() {
        return lastKeepAliveResult;
    }

    public TimestampedMessage getLastMessageSent() {
        return lastMessageSent;
    }

    public TimestampedMessage getLastMessageReceived() {
        return lastMessageReceived;
    }

    public boolean isReconnectionOrPollingActive() {
        return reconnectionOrPollingActive;
    }

    public boolean isRegistering() {
        return registering;
    }

    public boolean isConnected() {
        return connected;
    }


    /**
     * Create a new ScStatus object based on the data in the provided RssScBase object.
     * @param rssScBase The RssScBase object to create the ScStatus from.
     * @param reconnectionOrPollingActive Whether reconnection or polling is active.
     * @param registering Whether the secure connector is in the process of registering.
     * @param connected Whether the secure connector is connected.
     * @return The new ScStatus object.
     */
    public static ScStatus newScStatus(RssScBase rssScBase,
                                       boolean reconnectionOrPollingActive,
                                       boolean registering, boolean connected) {

        // Each session is read only if present; a missing session yields a null status rather than
        // an exception.
        SecureConnectionStatus dataSessionStatus =
                rssScBase.dataSession != null ?
                        rssScBase.dataSession.getStatus() : null;
        SecureConnectionStatus cmdSessionStatus =
                rssScBase.cmdSession != null ?
                        rssScBase.cmdSession.getStatus() : null;

        // One rssLogin null check covers both message fields, so they are either both read or both
        // null.
        TimestampedMessage lastMessageSent =
                rssScBase.rssLogin != null ?
                        rssScBase.rssLogin.getLastMessageSent() : null;
        TimestampedMessage lastMessageReceived =
                rssScBase.rssLogin != null ?
                        rssScBase.rssLogin.getLastMessageReceived() : null;

        // localHost, getProxy and getLastKeepAliveResult are read with no guard, so rssScBase
        // itself must not be null.
        return new ScStatus(dataSessionStatus, cmdSessionStatus,
                rssScBase.localHost, rssScBase.getProxy(),
                rssScBase.getLastKeepAliveResult(),
                lastMessageSent, lastMessageReceived,
                reconnectionOrPollingActive, registering, connected);

    }

    /**
     * Create an empty ScStatus object.
     * @return The empty ScStatus object.
     */
    public static ScStatus emptyScStatus() {
        // Used where no connector exists; isConnected and both other flags report false.
        return new ScStatus(null, null,
                null, null,
                null,
                null, null,
                false, false, false);
    }
}
