/*
 * Holds the fields a client sends to register: registration key, keywords, connect public key,
 * connect fingerprint, component version and key type. Jackson can bind it through the annotated
 * constructors, and setters let each field change afterward. The five-argument constructor fills
 * in the key type itself, while the six-argument one takes it from the caller.
 */
package com.dalderio.gatekeeper.web.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RegisterRequest {
    private String regKey;
    private String keywords;
    private String connectPublicKey;
    private String connectFingerprint;
    private String componentVersion;
    private String keyType;

    /**
     * Leaves every field null, keyType included, so an object built here and filled through
     * setters has no key type unless setKeyType is called.
     */
    public RegisterRequest() {
    }

    /**
     * This constructor has no key-type parameter, so keyType is fixed to "RSA" and getKeyType
     * reports RSA until setKeyType replaces it.
     */
    public RegisterRequest (@JsonProperty("regKey") String regKey,
                            @JsonProperty("keywords") String keywords,
                            @JsonProperty("connectPublicKey") String connectPublicKey,
                            @JsonProperty("connectFingerprint") String connectFingerprint,
                            @JsonProperty("componentVersion") String componentVersion)
    {
        this.regKey = regKey;
        this.keywords = keywords;
        this.connectPublicKey = connectPublicKey;
        this.connectFingerprint = connectFingerprint;
        this.componentVersion = componentVersion;
        this.keyType = "RSA";
    }

    /**
     * Takes keyType exactly as given, so passing null leaves keyType null instead of falling back
     * to "RSA" as the five-argument constructor does.
     */
    public RegisterRequest (@JsonProperty("regKey") String regKey,
                            @JsonProperty("keywords") String keywords,
                            @JsonProperty("connectPublicKey") String connectPublicKey,
                            @JsonProperty("connectFingerprint") String connectFingerprint,
                            @JsonProperty("componentVersion") String componentVersion,
                            @JsonProperty("keyType") String keyType)
    {
        this.regKey = regKey;
        this.keywords = keywords;
        this.connectPublicKey = connectPublicKey;
        this.connectFingerprint = connectFingerprint;
        this.componentVersion = componentVersion;
        this.keyType = keyType;
    }

    public String getRegKey() {
        return regKey;
    }

    public String getKeywords() {
        return keywords;
    }

    public String getConnectPublicKey() {
        return connectPublicKey;
    }

    public String getConnectFingerprint() {
        return connectFingerprint;
    }

    public String getComponentVersion() {
        return componentVersion;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setRegKey(String regKey) {
        this.regKey = regKey;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public void setConnectPublicKey(String connectPublicKey) {
        this.connectPublicKey = connectPublicKey;
    }

    public void setConnectFingerprint(String connectFingerprint) {
        this.connectFingerprint = connectFingerprint;
    }

    public void setComponentVersion(String componentVersion) {
        this.componentVersion = componentVersion;
    }

    /**
     * Overwrites keyType with no check, so null or any other string replaces the RSA value set by
     * the five-argument constructor.
     */
    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

}
