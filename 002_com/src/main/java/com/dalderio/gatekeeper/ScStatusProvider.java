/*
 * Supplies the current secure connection status snapshot for monitoring.
 */
package com.dalderio.gatekeeper;

import rss.scbase.ScStatus;

public interface ScStatusProvider {
    ScStatus getScStatus();
}
