/*
 * Holds a server reply to an alert, readable from JSON or from XML whose root element is
 * serverResponse. The annotated constructor maps each named property to its field, so the class
 * stays immutable without setters.
 */
package com.dalderio.gatekeeper.web.beans;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

@JacksonXmlRootElement(localName = "serverResponse")
public class AlertResponse {

    private final String version;
    private final int status;
    private final String statusMessage;
    /**
     * If missing from the input, it binds as 0 under Jackson's default settings.
     */
    private final long rateLimit;

    public AlertResponse(@JacksonXmlProperty @JsonProperty("version") String version,
                         @JacksonXmlProperty @JsonProperty("status") int status,
                         @JacksonXmlProperty @JsonProperty("statusMessage") String statusMessage,
                         @JacksonXmlProperty @JsonProperty("rateLimit") long rateLimit) {
        this.version = version;
        this.status = status;
        this.statusMessage = statusMessage;
        this.rateLimit = rateLimit;
    }

    public String getVersion() {
        return version;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public long getRateLimit() {
        return rateLimit;
    }
}
