/*
 * Single-field request body whose cipher must be non-blank text under Bean Validation.
 */
package com.dalderio.gatekeeper.web.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.NotBlank;

public class CipherBean {

  @NotBlank
  private final String cipher;

  public CipherBean(@JsonProperty("cipher") String cipher) {
    this.cipher = cipher;
  }

  public String getCipher() {
    return cipher;
  }
}
