/*
 * Snapshot of gatekeeper state that the access and registration controllers return through
 * StatusController. Most fields come from the JSON-annotated constructor. Three are filled as the
 * object is built: the Java version comes from the running JVM, and slink and sle come from
 * RssUtil.getIsSecureLink. Every field is final and there are no setters, so changed state needs a
 * new bean.
 */
package com.dalderio.gatekeeper.web.beans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.dalderio.util.RssUtil;

import java.util.Map;

public class StatusBean {

    /**
     * Always the opposite of slink, because both are set together from one call in the
     * constructor.
     */
    private final boolean sle;
    private final boolean slink;
    private final boolean gateway;
    private final String serverHost;
    private final String version;
    private final boolean connected;
    private final boolean running;
    private final boolean registered;
    private final String javaVersion;
    private final boolean accessEnabled;
    /**
     * The three maps keep the references the constructor was given, so later changes to those maps
     * by the caller show through the getters.
     */
    private final Map<String, String> componentVersions;
    private final Map<String, String> failedComponents;
    private final Map<String, Object> systemStatistics;
    private final String shortRegistrationCode;

    public StatusBean(@JsonProperty("gateway") boolean gateway,
                      @JsonProperty("serverHost") String serverHost,
                      @JsonProperty("version") String version,
                      @JsonProperty("connected") boolean connected,
                      @JsonProperty("running") boolean running,
                      @JsonProperty("registered") boolean registered,
                      @JsonProperty("accessEnabled") boolean accessEnabled,
                      @JsonProperty("componentVersions") Map<String, String> componentVersions,
                      @JsonProperty("failedComponents") Map<String, String> failedComponents,
                      @JsonProperty("systemStatistics") Map<String, Object> systemStatistics,
                      @JsonProperty("shortRegistrationCode") String shortRegistrationCode)
    {
        this.gateway = gateway;
        this.serverHost = serverHost;
        this.version = version;
        this.connected = connected;
        this.running = running;
        this.registered = registered;
        this.accessEnabled = accessEnabled;
        this.componentVersions = componentVersions;
        this.failedComponents = failedComponents;
        this.systemStatistics = systemStatistics;
        this.shortRegistrationCode = shortRegistrationCode;
        // Read from the JVM running this code rather than taken as a constructor argument.
        javaVersion = System.getProperty("java.version");
        // Read once at construction, so the bean keeps this value even if the secure-link setting
        // changes later.
        slink = RssUtil.getIsSecureLink();
        sle = !slink;
    }

    public boolean isConnected() {return connected;}

    public boolean isRunning() {return running;}

    public String getVersion() {
        return version;
    }

    public String getServerHost() {
        return serverHost;
    }

    public boolean isRegistered() {
        return registered;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public boolean isAccessEnabled() {
        return accessEnabled;
    }

    public boolean isGateway() {
        return gateway;
    }

    public boolean isSle() {
        return sle;
    }

    public boolean isSlink() {
        return slink;
    }

    public Map<String, String> getComponentVersions() {
        return componentVersions;
    }

    public Map<String, String> getFailedComponents() {
        return failedComponents;
    }

    public Map<String, Object> getSystemStatistics() {
        return systemStatistics;
    }

    public String getShortRegistrationCode() {
        return shortRegistrationCode;
    }
}
