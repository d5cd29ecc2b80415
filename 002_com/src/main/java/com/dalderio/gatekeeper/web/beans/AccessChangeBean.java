package com.dalderio.gatekeeper.web.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotBlank;

/**
 * Request body naming a person by name and email; both must be non-blank when validated.
 */
public class AccessChangeBean {

    @NotBlank
    private final String name;
    @NotBlank
    private final String email;

    public AccessChangeBean(@JsonProperty("name") String name, @JsonProperty("email") String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
