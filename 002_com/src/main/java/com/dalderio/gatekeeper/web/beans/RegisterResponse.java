/*
 * Holds the outcome of a registration: a numeric status, a gateway flag, a known-hosts file value,
 * and product and company names. Jackson can bind it through the annotated constructor, and
 * setters allow later changes.
 */
package com.dalderio.gatekeeper.web.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RegisterResponse {
    private String productName;
    private String companyName;
    private int registrationStatus;
    private boolean gateway;
    private String knownHostsFile;

    /**
     * Leaves the strings null, registrationStatus at 0 and gateway false until the setters run.
     */
    public RegisterResponse() {
    }

    /**
     * The parameter order is not the field order: productName and companyName come last, so
     * positional callers must pass them in this order.
     */
    public RegisterResponse (@JsonProperty("registrationStatus") int registrationStatus,
                             @JsonProperty("gateway") boolean gateway,
                             @JsonProperty("knownHostsFile") String knownHostsFile,
                             @JsonProperty("productName") String productName,
                             @JsonProperty("companyName") String companyName)
    {
        this.registrationStatus = registrationStatus;
        this.gateway = gateway;
        this.knownHostsFile = knownHostsFile;
        this.companyName = companyName;
        this.productName = productName;
    }

    public int getRegistrationStatus() {
        return registrationStatus;
    }

    public boolean isGateway() {
        return gateway;
    }

    public void setRegistrationStatus(int registrationStatus) {
        this.registrationStatus = registrationStatus;
    }

    public void setGateway(boolean gateway) {
        this.gateway = gateway;
    }

    public String getKnownHostsFile() {
        return knownHostsFile;
    }

    public void setKnownHostsFile(String knownHostsFile) {
        this.knownHostsFile = knownHostsFile;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }
}
