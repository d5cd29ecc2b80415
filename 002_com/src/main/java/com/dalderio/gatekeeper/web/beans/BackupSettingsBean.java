/*
 * Request body for backup retention settings, bound by Jackson through the annotated constructor.
 */
package com.dalderio.gatekeeper.web.beans;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.Min;

public class BackupSettingsBean {

    /**
     * -1 is the lowest accepted value; anything smaller fails validation.
     */
    @Min(-1)
    private final int daysToKeepBackups;
    private final boolean disableBackupPurge;

    public BackupSettingsBean(@JsonProperty("daysToKeepBackups") int daysToKeepBackups,
                              @JsonProperty("disableBackupPurge") boolean disableBackupPurge) {
        this.disableBackupPurge = disableBackupPurge;
        this.daysToKeepBackups = daysToKeepBackups;
    }

    public int getDaysToKeepBackups() {
        return daysToKeepBackups;
    }

    public boolean getDisableBackupPurge() {
        return disableBackupPurge;
    }


}
