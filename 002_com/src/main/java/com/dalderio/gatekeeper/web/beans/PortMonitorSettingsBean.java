/*
 * Port monitor settings read from JSON through the annotated constructor.
 */
package com.dalderio.gatekeeper.web.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PortMonitorSettingsBean {
    /**
     * Every field is boxed, so a setting absent from the request stays null rather than becoming
     * false or 0, and callers can tell an unset value from a real one.
     */
    private final Boolean enabled;
    private final Boolean dynamicMonitoringEnabled;
    private final Integer intervalMs;
    private final Integer timeoutMs;

    public PortMonitorSettingsBean(@JsonProperty("enabled") Boolean enabled,
                                   @JsonProperty("dynamicMonitoringEnabled") Boolean dynamicMonitoringEnabled,
                                   @JsonProperty("intervalMs") Integer intervalMs,
                                   @JsonProperty("timeoutMs") Integer timeoutMs) {
        this.enabled = enabled;
        this.dynamicMonitoringEnabled = dynamicMonitoringEnabled;
        this.intervalMs = intervalMs;
        this.timeoutMs = timeoutMs;
    }

    public Boolean isEnabled() {
        return enabled;
    }

    public Boolean isDynamicMonitoringEnabled() {
        return dynamicMonitoringEnabled;
    }

    public Integer getIntervalMs() {
        return intervalMs;
    }

    public Integer getTimeoutMs() {
        return timeoutMs;
    }
}
