package com.dalderio.gatekeeper.web.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TokenBean {

    private final String token;
    private final long expiration;

    public TokenBean(@JsonProperty("token") String token, @JsonProperty("expiration") long expiration) {
        this.token = token;
        this.expiration = expiration;
    }

    public String getToken() {
        return token;
    }

    public long getExpiration() {
        return expiration;
    }
}
