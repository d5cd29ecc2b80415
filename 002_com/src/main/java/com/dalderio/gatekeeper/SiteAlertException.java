package com.dalderio.gatekeeper;

/** A site alert that could not be sent: its status and the key of its text. */
public class SiteAlertException extends RuntimeException {
    private final int status;

    public SiteAlertException(int status, String messageKey) {
        super(messageKey);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
