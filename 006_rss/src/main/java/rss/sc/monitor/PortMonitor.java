package rss.sc.monitor;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.net.SocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rss.message.SessionMessage;

/**
 * The PortMonitor class is responsible for monitoring the statuses of multiple ports
 * in a separate thread and notifying when changes occur.
 * The class uses an ExecutorService to concurrently check the ports and a Timer to run the monitoring tasks at a specified interval.
 * The PortMonitorProperties instance provides the configuration for the PortMonitor.
 */

class PortMonitor {
  /**
   * Minimum server version for port monitoring. For anything lower, start() returns before
   * creating the timer, so no checks run and stop() has nothing to cancel.
   */
  private static final int SUPPORTED_VERSION = 118;
  private final int serverVersion;
  private final SocketFactory socketFactory;
  private final Consumer<SessionMessage> messageConsumer;
  private final Map<Integer, Port> portMap;
  /**
   * Statuses from the last finished cycle, keyed by remote port. Only monitorPorts reads or writes
   * it, and that runs on the single Timer thread, so it needs no lock.
   */
  private final Map<Integer, Boolean> previousPortStatusMap = new HashMap<>();
  private final Supplier<ExecutorService> executorServiceSupplier;
  private static final Logger logger = LoggerFactory.getLogger(PortMonitor.class);
  private final PortMonitorProperties config;
  private Timer timer;

  /**
   * Constructs a new PortMonitor instance.
   *
   * @param portMap             Map of remote port numbers to port information.
   * @param messageConsumer     Consumer for status update messages.
   * @param serverVersion       Current server version.
   * @param socketFactory       Socket factory for port checking.
   * @param supplier             Supplier of the ExecutorService for concurrent port checking.
   * @param config              Configuration for the PortMonitor.
   */
  public PortMonitor(Map<Integer, Port> portMap,
                     Consumer<SessionMessage> messageConsumer,
                     int serverVersion,
                     SocketFactory socketFactory,
                     Supplier<ExecutorService> supplier,
                     PortMonitorProperties config) {
    // The caller's map is copied into a ConcurrentHashMap so that addPort and removePort can run
    // from other threads while a cycle is reading portMap.values().
    this.portMap = new ConcurrentHashMap<>(portMap);
    this.messageConsumer = messageConsumer;
    this.socketFactory = socketFactory;
    this.serverVersion = serverVersion;
    this.executorServiceSupplier = supplier;
    this.config = config;
  }

  /**
   * Starts the port monitoring task.
   * @param initialDelayMs initial delay in milliseconds before starting the port monitor
   */
  public void start(long initialDelayMs) {
    // An unsupported version only logs a warning. timer stays null.
    if (serverVersion < SUPPORTED_VERSION) {
      logger.warn("Port monitoring is not supported for server version {}", serverVersion);
      return;
    }

    logger.info("Starting port monitor with initial delay of {} ms, interval {} ms", initialDelayMs, config.getIntervalMs());
    // Creates a new timer to schedule port status checks.
    timer = new Timer();

    // Schedules a task to check ports at a fixed rate.
    timer.scheduleAtFixedRate(new TimerTask() {
      // Every run happens on the one Timer thread. With fixed-rate scheduling, a run that overruns
      // the interval is followed by catch-up runs back to back.
      @Override
      public void run() {
        // Sets the thread name.
        Thread.currentThread().setName("Port Monitor Thread");
        // monitorPorts catches every Exception. An exception escaping a TimerTask would end the
        // Timer thread and cancel all later runs.
        monitorPorts();
      }
    }, initialDelayMs, config.getIntervalMs());
  }

  /**
   * Stops the port monitoring task.
   */
  public void stop() {
    if (timer != null) {
      timer.cancel();
      logger.debug("Port monitor stopped");
    }

  }

  /**
   * Protected method for monitoring ports and sending status update messages in a concurrent manner.
   * This method uses an executor service obtained from the supplier provided via the constructor.
   */
  protected void monitorPorts() {
    // A new executor is needed each cycle because this cycle shuts it down. The supplier must
    // return a fresh, not yet shut down executor on every call.
    ExecutorService executorService = executorServiceSupplier.get();
    try {
      Map<Integer, Boolean> currentPortStatusMap = new HashMap<>();
      // The port list is snapshotted here, so ports added or removed during a cycle take effect on
      // the next cycle.
      List<Port> ports = new ArrayList<>(portMap.values());

      // Captures the start time of the port monitoring operation.
      long startTime = System.currentTimeMillis();

      // Executes the port status checks concurrently for each port.
      for (Port port : ports) {
        executorService.execute(() -> checkPortStatus(port, currentPortStatusMap));
      }

      // Shut down the executor service, do not accept new tasks.
      executorService.shutdown();

      // Waits for a fixed period of time for already submitted tasks to complete.
      if (!executorService.awaitTermination(config.getIntervalMs(), TimeUnit.MILLISECONDS)) {
        logger.warn("ExecutorService did not terminate within the specified timeout");
      }
      // Checks still running go on writing to the map, so the statuses are taken from a copy.
      Map<Integer, Boolean> checkedPortStatusMap;
      // Locks the same map object that checkPortStatus locks, so the copy never sees a half-done
      // put.
      synchronized (currentPortStatusMap) {
        checkedPortStatusMap = new HashMap<>(currentPortStatusMap);
      }

      // Captures the end time of the port monitoring operation.
      long endTime = System.currentTimeMillis();
      long duration = endTime - startTime;


      // Sends a notification with updated port statuses.
      sendChangedPortsMessage(checkedPortStatusMap);

      // Updates the previous port status map with the current statuses.
      previousPortStatusMap.clear();
      // The previous statuses are replaced wholesale. A port that was removed, or whose check had
      // not finished, drops out and is reported again as new once it next appears.
      previousPortStatusMap.putAll(checkedPortStatusMap);

      // Logs the duration of the port monitoring operation.
      logger.debug("Port monitoring took {} ms, {} ports monitored", duration, ports.size());

    } catch (Exception e) {
      // Catches any exceptions that occur during the monitoring process.
      logger.error("Error trying to monitor ports: {}", e.getMessage(), e);
    }
  }

  /**
   * Checks the status of a port.
   *
   * @param port              Port information to be checked.
   * @param portStatusMap     A map to store the current port statuses.
   */
  private void checkPortStatus(Port port, Map<Integer, Boolean> portStatusMap) {
      // Initialize a socket object.
      Socket socket = null;

      // Holds the port availability status.
      boolean isAvailable;

      // Any IOException, including a connect timeout after timeoutMs, counts as unavailable. An
      // IllegalArgumentException from InetSocketAddress, such as a port outside 0..65535, is not
      // caught, so that port gets no status this cycle.
      try {
        // Create a new socket.
        socket = getSocketFactory().createSocket();

        // Attempts connecting to the socket with a specified timeout.
        socket.connect(new InetSocketAddress(port.getLocalHost(), port.getLocalPort()), config.getTimeoutMs());

        // If no exception is thrown, the port is available.
        isAvailable = socket.isConnected();
      } catch (IOException e) {
        // If an IOException is thrown, the port is not available.
        isAvailable = false;
      } finally {
        // Ensures the socket is closed regardless of the outcome.
        closeSocket(socket);
      }
      // Only the shared map write is guarded so that port checks run in parallel
      synchronized (portStatusMap) {
        // The status is keyed by the remote port, although the check connects to the local host
        // and port.
        portStatusMap.put(port.getRemotePort(), isAvailable);
      }
  }

  /**
   * Adds a port to the port monitoring list.
   * @param port the port to be added
   */
  public void addPort(Port port) {
    // Keyed by remote port. Adding a port whose remote port is already monitored replaces the
    // earlier entry.
    this.portMap.put(port.getRemotePort(), port);
    logger.debug("Start monitoring port: {}", port);
  }

  /**
   * Sends a SessionMessage with updated port statuses if any port status has changed.
   * @param currentPortStatusMap a map of the current port statuses, where the key is the port number and the value is a boolean indicating whether the port is available
   */
  private void sendChangedPortsMessage(Map<Integer, Boolean> currentPortStatusMap) {
    // The message holds only new or changed ports. Each key is the remote port as a decimal string
    // and each value is its availability.
    SessionMessage message = new SessionMessage("PORTSTATUSUPDATE");

    boolean hasChanged = false;

// Iterate through the current port statuses.
    for (Map.Entry<Integer, Boolean> entry : currentPortStatusMap.entrySet()) {
      int port = entry.getKey();
      boolean currentStatus = entry.getValue();
      // The false default never decides the outcome for a new port, because the containsKey test
      // below already reports it. On the first cycle every checked port is sent, including
      // unavailable ones.
      boolean previousStatus = previousPortStatusMap.getOrDefault(port, false);

      // Check if the port status has changed or is new.
      if (!previousPortStatusMap.containsKey(port) || currentStatus != previousStatus) {
        // Add the updated port status to the SessionMessage.
        message.put(String.valueOf(port), currentStatus);
        // If nothing changed, no message is sent at all, so the consumer never receives an empty
        // update.
        hasChanged = true;
      }
    }

    // If any port status has changed, notify the consumer with the updated SessionMessage.
    if (hasChanged) {
      getMessageConsumer().accept(message);
    }
  }




  /**
   * Closes a socket, if not null.
   *
   * @param socket The socket to be closed.
   */
  private void closeSocket(Socket socket) {
    // Check if the socket is not null and not already closed.
    if (socket != null && !socket.isClosed()) {
      try {
        // Close the socket.
        socket.close();
      } catch (IOException e) {
        // A failure to close is only logged. The availability already decided for the port stands.
        logger.error("Error closing socket: " + e.getMessage());
      }
    }
  }

  /**
   * Returns the message consumer.
   *
   * @return The message consumer.
   */
  private Consumer<SessionMessage> getMessageConsumer() {
    return messageConsumer;
  }

  /**
   * Returns the socket factory.
   * @return the socket factory
   */
  private SocketFactory getSocketFactory() {
    return socketFactory;
  }

  /**
   * Removes a port from the port monitoring list.
   *
   * @param port The port to be removed.
   * @return The removed port, or null if it was not monitored.
   */
  public Port removePort(Port port) {
    // Removal matches on remote port only. When nothing was monitored under it, null is returned
    // and logged.
    Port removed = portMap.remove(port.getRemotePort());
    logger.debug("Stop monitoring port: {}", removed);
    return removed;
  }

  /**
   * Returns the ports being monitored by this PortMonitor instance.
   *
   * @return A set of ports currently being monitored.
   */
  Set<Port> getPorts() {
    // Returns a copy, so changing the returned set does not change what is monitored.
    return new HashSet<>(portMap.values());
  }
}
