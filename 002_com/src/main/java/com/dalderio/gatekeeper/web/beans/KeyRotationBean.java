/*
 * Key rotation settings exchanged as JSON and checked by Bean Validation.
 */
package com.dalderio.gatekeeper.web.beans;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.time.ZonedDateTime;

import javax.validation.constraints.Max;
import javax.validation.constraints.Min;

public class KeyRotationBean {

    private final ZonedDateTime connectKeyLastRotated;
    /**
     * 24*365 = 8760, the number of hours in a 365-day year; 0 is the lowest accepted value.
     */
    @Max(24*365)
    @Min(0)
    private final int connectKeyRotationHours;
    private final boolean rotateKeyOnStartup;
    /**
     * Boxed so that it can be null; the three-argument constructor leaves it null.
     */
    private final Boolean keyRotationDisabled;

    @JsonCreator
    public KeyRotationBean(ZonedDateTime connectKeyLastRotated, int connectKeyRotationHours, boolean rotateKeyOnStartup, Boolean keyRotationDisabled) {
        this.connectKeyLastRotated = connectKeyLastRotated;
        this.connectKeyRotationHours = connectKeyRotationHours;
        this.rotateKeyOnStartup = rotateKeyOnStartup;
        this.keyRotationDisabled = keyRotationDisabled;
    }

    public KeyRotationBean(ZonedDateTime connectKeyLastRotated, int connectKeyRotationHours, boolean rotateKeyOnStartup) {
        this(connectKeyLastRotated, connectKeyRotationHours, rotateKeyOnStartup, null);
    }

    public boolean isRotateKeyOnStartup() {
        return rotateKeyOnStartup;
    }

    public ZonedDateTime getConnectKeyLastRotated() {
        return connectKeyLastRotated;
    }

    public int getConnectKeyRotationHours() {
        return connectKeyRotationHours;
    }

    public Boolean isKeyRotationDisabled() {
        return keyRotationDisabled;
    }
}
