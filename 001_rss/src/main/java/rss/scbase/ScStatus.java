package rss.scbase;

import rss.utils.KeepAliveResult;

public class ScStatus {
    private final SecureConnectionStatus dataSessionStatus;
    private final SecureConnectionStatus cmdSessionStatus;
    private final String localHost;
    private final String proxy;
    private final KeepAliveResult lastKeepAliveResult;
    private final boolean reconnectionOrPollingActive;
    private final boolean registering;
    private final boolean connected;

    public ScStatus(
            SecureConnectionStatus dataSessionConnectionInfo,
            SecureConnectionStatus cmdSessionConnectionInfo,
            String localHost,
            String proxy,
            KeepAliveResult lastKeepAliveResult,
            boolean reconnectionOrPollingActive,
            boolean registering,
            boolean connected
    ) {
        this.dataSessionStatus = dataSessionConnectionInfo;
        this.cmdSessionStatus = cmdSessionConnectionInfo;
        this.localHost = localHost;
        this.proxy = proxy;
        this.lastKeepAliveResult = lastKeepAliveResult;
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

    public boolean isReconnectionOrPollingActive() {
        return reconnectionOrPollingActive;
    }

    public boolean isRegistering() {
        return registering;
    }

    public boolean isConnected() {
        return connected;
    }
}
