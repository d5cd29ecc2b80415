/*
 * Names the property keys, defaults and bounds for port monitoring, which PortMonitorConfig reads
 * and clamps against, plus the four getters a config must supply.
 */
package rss.sc.monitor;

public interface PortMonitorProperties {

    String DYNAMIC_MONITORING_ENABLED_PROP = "portMonitor.dynamicMonitoringEnabled";
    boolean DYNAMIC_MONITORING_ENABLED_PROP_DEFAULT = false;

    String ENABLED_PROP = "portMonitor.enabled";
    boolean ENABLED_PROP_DEFAULT = false;

    String INTERVAL_MS_PROP = "portMonitor.intervalMs";
    int INTERVAL_MS_DEFAULT = 180000;
    /**
     * Times are in milliseconds, and the interval has a lower bound only.
     */
    int INTERVAL_MS_MIN = 30000;

    String TIMEOUT_MS_PROP = "portMonitor.timeoutMs";
    int TIMEOUT_MS_DEFAULT = 3000;
    int TIMEOUT_MS_MIN = 500;
    int TIMEOUT_MS_MAX = 5000;


    boolean isDynamicMonitoringEnabled();

    boolean isPortMonitorEnabled();

    int getIntervalMs();

    int getTimeoutMs();
}
