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

class PortMonitor {
    private static final int SUPPORTED_VERSION = 118;
    private final int serverVersion;
    private final SocketFactory socketFactory;
    private final Consumer<SessionMessage> messageConsumer;
    private final Map<Integer, Port> portMap;
    private final Map<Integer, Boolean> previousPortStatusMap = new HashMap<>();
    private final Supplier<ExecutorService> executorServiceSupplier;
    private static final Logger logger = LoggerFactory.getLogger(PortMonitor.class);
    private final PortMonitorProperties config;
    private Timer timer;

    public PortMonitor(Map<Integer, Port> portMap, Consumer<SessionMessage> messageConsumer, int serverVersion, SocketFactory socketFactory, Supplier<ExecutorService> supplier, PortMonitorProperties config) {
        this.portMap = new ConcurrentHashMap<>(portMap);
        this.messageConsumer = messageConsumer;
        this.socketFactory = socketFactory;
        this.serverVersion = serverVersion;
        this.executorServiceSupplier = supplier;
        this.config = config;
    }

    public void start() {
        if (this.serverVersion < SUPPORTED_VERSION) {
            logger.warn("Port monitoring is not supported for server version {}", this.serverVersion);
            return;
        }
        logger.info("Starting port monitor");
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Thread.currentThread().setName("Port Monitor Thread");
                monitorPorts();
            }
        }, 0, this.config.getIntervalMs());
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            logger.debug("Port monitor stopped");
        }
    }

    protected void monitorPorts() {
        ExecutorService executorService = executorServiceSupplier.get();
        try {
            Map<Integer, Boolean> currentPortStatusMap = new HashMap<>();
            List<Port> ports = new ArrayList<>(portMap.values());
            long startTime = System.currentTimeMillis();
            for (Port port : ports) {
                executorService.execute(() -> checkPortStatus(port, currentPortStatusMap));
            }
            executorService.shutdown();
            if (!executorService.awaitTermination(this.config.getIntervalMs(), TimeUnit.MILLISECONDS)) {
                logger.warn("ExecutorService did not terminate within the specified timeout");
            }
            long endTime = System.currentTimeMillis();
            long duration = endTime - startTime;
            sendChangedPortsMessage(currentPortStatusMap);
            previousPortStatusMap.clear();
            previousPortStatusMap.putAll(currentPortStatusMap);
            logger.debug("Port monitoring took {} ms, {} ports monitored", duration, ports.size());
        } catch (Exception e) {
            logger.error("Error trying to monitor ports: {}", e.getMessage(), e);
        }
    }

    private void checkPortStatus(Port port, Map<Integer, Boolean> portStatusMap) {
        Socket socket = null;
        boolean isAvailable;
        try {
            socket = getSocketFactory().createSocket();
            socket.connect(new InetSocketAddress(port.getLocalHost(), port.getLocalPort()), this.config.getTimeoutMs());
            isAvailable = socket.isConnected();
        } catch (IOException e) {
            isAvailable = false;
        } finally {
            closeSocket(socket);
        }
        // Only the shared map write is guarded so that port checks run in parallel
        synchronized (portStatusMap) {
            portStatusMap.put(port.getRemotePort(), isAvailable);
        }
    }

    public void addPort(Port port) {
        portMap.put(port.getRemotePort(), port);
        logger.debug("Start monitoring port: {}", port);
    }

    private void sendChangedPortsMessage(Map<Integer, Boolean> currentPortStatusMap) {
        SessionMessage message = new SessionMessage("PORTSTATUSUPDATE");
        boolean hasChanged = false;
        for (Map.Entry<Integer, Boolean> entry : currentPortStatusMap.entrySet()) {
            int port = entry.getKey();
            boolean currentStatus = entry.getValue();
            boolean previousStatus = previousPortStatusMap.getOrDefault(port, false);
            if (previousPortStatusMap.containsKey(port) && currentStatus == previousStatus) {
                continue;
            }
            message.put(String.valueOf(port), currentStatus);
            hasChanged = true;
        }
        if (hasChanged) {
            getMessageConsumer().accept(message);
        }
    }

    private void closeSocket(Socket socket) {
        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException e) {
                logger.error("Error closing socket: " + e.getMessage());
            }
        }
    }

    private Consumer<SessionMessage> getMessageConsumer() {
        return messageConsumer;
    }

    private SocketFactory getSocketFactory() {
        return socketFactory;
    }

    public Port removePort(Port port) {
        Port removed = portMap.remove(port.getRemotePort());
        logger.debug("Stop monitoring port: {}", removed);
        return removed;
    }

    Set<Port> getPorts() {
        return new HashSet<>(portMap.values());
    }

}
