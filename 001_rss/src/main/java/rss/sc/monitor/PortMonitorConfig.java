/*
 * Holds the four port-monitor settings in an immutable object, built through a nested Builder that
 * clamps out-of-range times. The static shortcuts and from(Properties) each start a fresh Builder,
 * set some fields and call build, so their values have passed the builder's range checks. of and
 * the private constructor take values as given. Both flags default to false, the interval to
 * 180000 ms and the timeout to 3000 ms.
 */
package rss.sc.monitor;

import java.util.Properties;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortMonitorConfig implements PortMonitorProperties {
    private static final Logger log = LoggerFactory.getLogger(PortMonitorConfig.class);

    private final boolean dynamicMonitoringEnabled;
    private final boolean portMonitorEnabled;

    private final int intervalMs;
    private final int timeoutMs;

    private PortMonitorConfig(boolean dynamicMonitoringEnabled, boolean portMonitorEnabled, int intervalMs, int timeoutMs) {
        this.dynamicMonitoringEnabled = dynamicMonitoringEnabled;
        this.portMonitorEnabled = portMonitorEnabled;
        this.intervalMs = intervalMs;
        this.timeoutMs = timeoutMs;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Both flags are false, so monitoring is off with the default interval and timeout.
     */
    public static PortMonitorConfig defaultConfig() {
        return new Builder().build();
    }

    public static PortMonitorConfig withMonitoringEnabled() {
        return new Builder().portMonitorEnabled(true).build();
    }

    public static PortMonitorConfig withDynamicMonitoringEnabled() {
        return new Builder().portMonitorEnabled(true).dynamicMonitoringEnabled(true).build();
    }

    /**
     * Gives the same settings as withMonitoringEnabled, because the builder's dynamic flag already
     * starts false.
     */
    public static PortMonitorConfig withDynamicMonitoringDisabled() {
        return new Builder().portMonitorEnabled(true).dynamicMonitoringEnabled(false).build();
    }

    public static PortMonitorConfig disabledMonitoring() {
        return new Builder().portMonitorEnabled(false).build();
    }

    /**
     * Skips the builder, so the times are stored unclamped: of(false, true, 100, 9000) keeps 100
     * and 9000.
     */
    public static PortMonitorConfig of(boolean dynamicMonitoringEnabled, boolean portMonitorEnabled, int intervalMs, int timeoutMs) {
        return new PortMonitorConfig(dynamicMonitoringEnabled, portMonitorEnabled, intervalMs, timeoutMs);
    }

    /**
     * A key missing from props falls back to the string form of its default. Boolean.parseBoolean
     * gives true only for "true" in any letter case, so other text turns a flag off. A non-numeric
     * time makes Integer.parseInt throw NumberFormatException. Parsed times still pass through the
     * builder's clamps.
     */
    public static PortMonitorConfig from(Properties props) {
        return new Builder()
                .portMonitorEnabled(Boolean.parseBoolean(props.getProperty(PortMonitorProperties.ENABLED_PROP, String.valueOf(PortMonitorProperties.ENABLED_PROP_DEFAULT))))
                .dynamicMonitoringEnabled(Boolean.parseBoolean(props.getProperty(PortMonitorProperties.DYNAMIC_MONITORING_ENABLED_PROP, String.valueOf(PortMonitorProperties.DYNAMIC_MONITORING_ENABLED_PROP_DEFAULT))))
                .intervalMs(Integer.parseInt(props.getProperty(PortMonitorProperties.INTERVAL_MS_PROP, String.valueOf(PortMonitorProperties.INTERVAL_MS_DEFAULT))))
                .timeoutMs(Integer.parseInt(props.getProperty(PortMonitorProperties.TIMEOUT_MS_PROP, String.valueOf(PortMonitorProperties.TIMEOUT_MS_DEFAULT))))
                .build();
    }

    @Override
    public boolean isDynamicMonitoringEnabled() {
        return dynamicMonitoringEnabled;
    }

    @Override
    public boolean isPortMonitorEnabled() {
        return portMonitorEnabled;
    }

    @Override
    public int getIntervalMs() {
        return intervalMs;
    }

    @Override
    public int getTimeoutMs() {
        return timeoutMs;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.JSON_STYLE)
                .append("portMonitorEnabled", portMonitorEnabled)
                .append("dynamicMonitoringEnabled", dynamicMonitoringEnabled)
                .append("intervalMs", intervalMs)
                .append("timeoutMs", timeoutMs)
                .toString();
    }

    /**
     * Starts from the same defaults as the property constants, so a builder with no fields set
     * yields defaultConfig.
     */
    public static class Builder {
        private boolean dynamicMonitoringEnabled = false;

        private boolean portMonitorEnabled = false;

        private int intervalMs = PortMonitorProperties.INTERVAL_MS_DEFAULT;

        private int timeoutMs = PortMonitorProperties.TIMEOUT_MS_DEFAULT;

        public Builder dynamicMonitoringEnabled(boolean dynamicMonitoringEnabled) {
            this.dynamicMonitoringEnabled = dynamicMonitoringEnabled;
            return this;
        }

        public Builder portMonitorEnabled(boolean portMonitorEnabled) {
            this.portMonitorEnabled = portMonitorEnabled;
            return this;
        }

        /**
         * Raises any value under INTERVAL_MS_MIN (30000) to that minimum and logs it. There is no
         * upper bound, so intervalMs(10000) stores 30000 and intervalMs(600000) stays as given.
         */
        public Builder intervalMs(int intervalMs) {
            this.intervalMs = intervalMs;
            if (intervalMs < PortMonitorProperties.INTERVAL_MS_MIN) {
                log.info("Invalid setting for intervalMs: {}. Using minimum value: {}", intervalMs, PortMonitorProperties.INTERVAL_MS_MIN);
                this.intervalMs = PortMonitorProperties.INTERVAL_MS_MIN;
            }
            return this;
        }

        /**
         * Clamps into TIMEOUT_MS_MIN..TIMEOUT_MS_MAX (500 to 5000): timeoutMs(200) stores 500,
         * timeoutMs(8000) stores 5000, and 3000 passes unchanged.
         */
        public Builder timeoutMs(int timeoutMs) {
            this.timeoutMs = timeoutMs;
            if (timeoutMs < PortMonitorProperties.TIMEOUT_MS_MIN) {
                log.info("Invalid setting for timeoutMs: {}. Using minimum value: {}", timeoutMs, PortMonitorProperties.TIMEOUT_MS_MIN);
                this.timeoutMs = PortMonitorProperties.TIMEOUT_MS_MIN;
            }
            else if (timeoutMs > PortMonitorProperties.TIMEOUT_MS_MAX) {
                log.info("Invalid setting for timeoutMs: {}. Using max value: {}", timeoutMs, PortMonitorProperties.TIMEOUT_MS_MAX);
                this.timeoutMs = PortMonitorProperties.TIMEOUT_MS_MAX;
            }
            return this;
        }

        /**
         * Copies the fields straight across without range checks, so values from a config made by
         * of carry over unclamped. Later setter calls can then change single fields.
         */
        public Builder from(PortMonitorConfig other) {
            this.dynamicMonitoringEnabled = other.dynamicMonitoringEnabled;
            this.portMonitorEnabled = other.portMonitorEnabled;
            this.intervalMs = other.intervalMs;
            this.timeoutMs = other.timeoutMs;
            return this;
        }

        public PortMonitorConfig build() {
            return new PortMonitorConfig(dynamicMonitoringEnabled, portMonitorEnabled, intervalMs, timeoutMs);
        }
    }
}
