/*
 * Immutable input for the register endpoint. It holds a registration key, which bean validation
 * rejects when blank, plus keywords, a server host and a trustAllSsl flag. RegistrationController
 * turns the nullable strings into Optionals.
 */
package com.dalderio.gatekeeper.web.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotBlank;

public class RegistrationBean {
    @NotBlank private final String regKey;
    private final String keywords;
    private final String serverHost;
    /**
     * A primitive boolean, so it can never be null and reads as false when not set.
     */
    private final boolean trustAllSsl;

    public RegistrationBean(@JsonProperty("regKey") String regKey,
                            @JsonProperty("keywords") String keywords,
                            @JsonProperty("serverHost") String serverHost,
                            @JsonProperty("trustAllSsl") boolean trustAllSsl)
    {
        this.regKey = regKey;
        this.keywords = keywords;
        this.serverHost = serverHost;
        this.trustAllSsl = trustAllSsl;
    }

    public String getRegKey() {
        return regKey;
    }

    public String getKeywords() {
        return keywords;
    }

    public String getServerHost() {
        return serverHost;
    }

    public boolean getTrustAllSsl() {
        return trustAllSsl;
    }
}
