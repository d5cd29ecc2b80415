/*
 * Immutable snapshot of a connectivity test, bound from JSON through the annotated constructor and
 * written back through its getters. Jackson derives property names from the getters, so
 * getAuthFailed and getCanConnect give authFailed and canConnect, matching the constructor's
 * names.
 */
package com.dalderio.gatekeeper.web.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ConnectTestBean {

    private final boolean hostnameSet;
    private final boolean authFailed;
    private final int hostStatus;
    private final int sshStatus;
    private final int httpStatus;
    private final int httpsStatus;
    private final int proxyStatus;
    private final boolean canConnect;
    private final boolean complete;
    private final boolean inProgress;

    public ConnectTestBean(@JsonProperty("hostnameSet") boolean hostnameSet,
                           @JsonProperty("authFailed") boolean authFailed,
                           @JsonProperty("hostStatus") int hostStatus,
                           @JsonProperty("sshStatus") int sshStatus,
                           @JsonProperty("httpStatus") int httpStatus,
                           @JsonProperty("httpsStatus") int httpsStatus,
                           @JsonProperty("proxyStatus") int proxyStatus,
                           @JsonProperty("canConnect") boolean canConnect,
                           @JsonProperty("complete") boolean complete,
                           @JsonProperty("inProgress") boolean inProgress) {
        this.hostnameSet = hostnameSet;
        this.authFailed = authFailed;
        this.hostStatus = hostStatus;
        this.sshStatus = sshStatus;
        this.httpStatus = httpStatus;
        this.httpsStatus = httpsStatus;
        this.proxyStatus = proxyStatus;
        this.canConnect = canConnect;
        this.complete = complete;
        this.inProgress = inProgress;
    }

    /**
     * Renaming any getter changes the serialized property name, which would then no longer match
     * the constructor parameter.
     */
    public boolean getAuthFailed() {
        return authFailed;
    }

    public int getHostStatus() {
        return hostStatus;
    }

    public int getSshStatus() {
        return sshStatus;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public int getHttpsStatus() {
        return httpsStatus;
    }

    public boolean getCanConnect() {
        return canConnect;
    }

    /**
     * complete and inProgress are separate flags; nothing here stops both from being true.
     */
    public boolean isComplete() {
        return complete;
    }

    public boolean isInProgress() {
        return inProgress;
    }

    public boolean isHostnameSet() {
        return hostnameSet;
    }

    public int getProxyStatus() {
        return proxyStatus;
    }
}
