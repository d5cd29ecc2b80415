/*
 * Proxy connection details bound from JSON through the annotated constructor. No constraints are
 * declared, so any of the string fields may arrive null.
 */
package com.dalderio.gatekeeper.web.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ProxySettingsBean {

    private final String proxyUser;
    private final String proxyPass;
    private final String proxyHost;
    /**
     * A missing proxyPort binds as 0 under Jackson's default settings.
     */
    private final int proxyPort;

    public ProxySettingsBean(@JsonProperty("proxyUser") String proxyUser,
                             @JsonProperty("proxyPass") String proxyPass,
                             @JsonProperty("proxyHost") String proxyHost,
                             @JsonProperty("proxyPort") int proxyPort) {
        this.proxyUser = proxyUser;
        this.proxyPass = proxyPass;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public String getProxyPass() {
        return proxyPass;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }
}
