/*
 * Request body with one flag; a missing proxyDisabled binds as false under Jackson's defaults.
 */
package com.dalderio.gatekeeper.web.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ProxyDisabledBean {

  private final boolean proxyDisabled;

  public ProxyDisabledBean(@JsonProperty("proxyDisabled") boolean proxyDisabled) {
    this.proxyDisabled = proxyDisabled;
  }

  public boolean isProxyDisabled() {
    return proxyDisabled;
  }
}
