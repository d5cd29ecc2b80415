/*
 * Carries a single viewOnlyFlag boolean, bound from JSON through the annotated constructor.
 */
package com.dalderio.gatekeeper.web.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ViewOnlyModeBean {
    private final boolean viewOnlyFlag;

    public ViewOnlyModeBean(@JsonProperty("viewOnlyFlag") boolean viewOnlyFlag) {
        this.viewOnlyFlag = viewOnlyFlag;
    }

    public boolean isViewOnlyFlag() {
        return viewOnlyFlag;
    }
}
