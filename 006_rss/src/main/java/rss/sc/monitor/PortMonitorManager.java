package rss.sc.monitor;

import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rss.message.SessionMessage;

/**
 * Manages PortMonitor instances and provides methods for starting, stopping, and configuring them.
 *
 * The PortMonitorManager class is responsible for managing the lifecycle and configuration of
 * PortMonitor instances. It provides methods for starting and stopping port monitoring, adding
 * and removing ports, and updating the monitor configuration.
 *
 * The class uses the PortMonitorFactory and PortMonitorConfig classes.
 * The PortMonitorConfig class provides the default configuration for the PortMonitor instances.
 */

public class PortMonitorManager {
  private static final Logger logger = LoggerFactory.getLogger(PortMonitorManager.class);
  /**
   * Static, so every PortMonitorManager shares one monitor. stop, addPort and removePort on any
   * manager act on whichever monitor was started last.
   */
  private static PortMonitor instance;
  private final PortMonitorFactory factory;
  private PortMonitorProperties config;

  /**
   * Constructs a PortMonitorManager with default PortMonitorFactory and default PortMonitorConfig.
   */
  public PortMonitorManager() {
    this(new PortMonitorFactory(), PortMonitorConfig.defaultConfig());
  }

  /**
   * Constructs a PortMonitorManager with a custom PortMonitorFactory and configuration.
   *
   * @param factory The PortMonitorFactory to be used.
   * @param config  The configuration to be used.
   */
  PortMonitorManager(PortMonitorFactory factory, PortMonitorProperties config) {
    this.factory = factory;
    this.config = config;
  }

  /**
   * Starts the port monitoring task.
   *
   * @param ports           The ports to be monitored.
   * @param messageConsumer The object that receives messages upon port status changes.
   * @param serverVersion   The version of the server.
   * @param initialDelayMs  Initial delay in milliseconds before starting the port monitor.
   */

  public void startMonitor(Set<Port> ports, Consumer<SessionMessage> messageConsumer, int serverVersion, long initialDelayMs) {
    // stop() does not clear instance. If monitoring is disabled below, the previous stopped
    // monitor remains the target of addPort and removePort.
    this.stop(); // Stop any existing instance
    logger.debug("Starting monitor with config: {}, initialDelayMs: {}", config, initialDelayMs);
    // The enabled flag is read only here, at start. setConfig affects the next startMonitor call
    // and the dynamic-monitoring checks below.
    if (config.isPortMonitorEnabled()) {
      instance = factory.withConfig(ports, messageConsumer, serverVersion, config);
      instance.start(initialDelayMs);
    } else {
      logger.debug("Port monitor is disabled.");
    }
  }


  /**
   * Stops the port monitoring task.
   */
  public void stop() {
    if (instance != null) {
      instance.stop();
    }
  }

  /**
   * Adds a port to be monitored.
   *
   * @param port The port to be added.
   */
  public void addPort(Port port) {
    // Silently ignored when no monitor has been started or dynamic monitoring is off.
    if (instance != null && config.isDynamicMonitoringEnabled()) {
      instance.addPort(port);
    }
  }

  /**
   * Removes a port from being monitored.
   *
   * @param port The port to be removed.
   */
  public void removePort(Port port) {
    if (instance != null && config.isDynamicMonitoringEnabled()) {
      instance.removePort(port);
    }
  }


  /**
   * Sets the configuration to be used.
   *
   * @param config The configuration to be used.
   */
  public void setConfig(PortMonitorProperties config) {
    // The running monitor keeps the configuration it was built with.
    this.config = config;
  }


}
