/*
 * Unchecked exception for a path whose free space fell under a monitor's threshold.
 */
package com.dalderio.gatekeeper;

public class LowDiskSpaceException extends RuntimeException {
    public LowDiskSpaceException(String message) {
        super(message);
    }
}
