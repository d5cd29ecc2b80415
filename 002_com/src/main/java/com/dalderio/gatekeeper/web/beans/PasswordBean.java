/*
 * Single-field request body; Bean Validation rejects a null, empty or whitespace-only password.
 */
package com.dalderio.gatekeeper.web.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotBlank;

public class PasswordBean {

  @NotBlank
  private final String password;

  public PasswordBean(@JsonProperty("password") String password) {
    this.password = password;
  }

  public String getPassword() {
    return password;
  }
}
