/*
 * Request body carrying one flag; a missing debugFlag binds as false under Jackson's defaults.
 */
package com.dalderio.gatekeeper.web.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DebugModeBean {

    private final boolean debugFlag;

    public DebugModeBean(@JsonProperty("debugFlag") boolean debugFlag) {
        this.debugFlag = debugFlag;
    }

    public boolean isDebugFlag() {
        return debugFlag;
    }
}
