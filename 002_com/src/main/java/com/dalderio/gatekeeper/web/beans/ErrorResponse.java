package com.dalderio.gatekeeper.web.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ErrorResponse {

    private final String reason;

    public ErrorResponse(@JsonProperty("reason") String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }
}
