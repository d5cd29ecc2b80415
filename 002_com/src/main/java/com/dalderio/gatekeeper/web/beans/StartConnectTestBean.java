/*
 * Wraps an optional server host for starting a connect test; ConnectTestController treats a null
 * bean and a null host alike.
 */
package com.dalderio.gatekeeper.web.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

public class StartConnectTestBean {
    private final String serverHost;

    public StartConnectTestBean(@JsonProperty("serverHost") final String serverHost) {
        this.serverHost = serverHost;
    }

    public String getServerHost() {
        return serverHost;
    }
}
