package rss.sc.monitor;

import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rss.message.SessionMessage;

/**
 * The `PortMonitorManager` class is responsible for managing the port monitoring functionality.
 * It allows starting and stopping of monitors, adding and removing ports to be monitored.
 */
public class PortMonitorManager {
    private static final Logger logger = LoggerFactory.getLogger(PortMonitorManager.class);
    private static PortMonitor instance;
    private final PortMonitorFactory factory;
    private PortMonitorProperties config;

    public PortMonitorManager() {
        this(new PortMonitorFactory(), PortMonitorConfig.defaultConfig());
    }

    PortMonitorManager(PortMonitorFactory factory, PortMonitorProperties config) {
        this.factory = factory;
        this.config = config;
    }

    public void startMonitor(Set<Port> ports, Consumer<SessionMessage> messageConsumer, int serverVersion) {
        stop();
        logger.debug("Starting monitor with config: {}", config);
        if (config.isPortMonitorEnabled()) {
            instance = factory.withConfig(ports, messageConsumer, serverVersion, this.config);
            instance.start();
        }
        else {
            logger.debug("Port monitor is disabled.");
        }
    }

    public void stop() {
        if (instance != null) {
            instance.stop();
        }
    }

    public void addPort(Port port) {
        if (instance == null || !config.isDynamicMonitoringEnabled()) return;
        instance.addPort(port);
    }

    public void removePort(Port port) {
        if (instance == null || !config.isDynamicMonitoringEnabled()) return;
        instance.removePort(port);
    }

    public void setConfig(PortMonitorProperties config) {
        this.config = config;
    }

}
