/*
 * Carries one tunnelingMode string, which bean validation rejects when it is null, empty or only
 * whitespace.
 */
package com.dalderio.gatekeeper.web.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotBlank;

public class TunnelingModeBean {
    @NotBlank private final String tunnelingMode;

    public TunnelingModeBean(@JsonProperty("tunnelingMode") String tunnelingMode) {
        this.tunnelingMode = tunnelingMode;
    }

    public String getTunnelingMode() {
        return tunnelingMode;
    }
}
