/*
 * Builds PortMonitor instances by filling in what the caller leaves out: the default config, the
 * platform default SocketFactory and a supplier of fixed 10-thread pools. Every overload ends in
 * withExecutorServiceSupplierAndConfig, which re-keys the ports by remote port before calling the
 * PortMonitor constructor.
 */
package rss.sc.monitor;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.net.SocketFactory;

import rss.message.SessionMessage;

class PortMonitorFactory {

    private static final int MAX_THREADS = 10;

    public PortMonitor withDefaultConfig(Set<Port> ports, Consumer<SessionMessage> messageConsumer, int serverVersion) {
        return withConfig(ports, messageConsumer, serverVersion, PortMonitorConfig.defaultConfig());
    }

    public PortMonitor withConfig(Set<Port> ports, Consumer<SessionMessage> messageConsumer, int serverVersion, PortMonitorProperties config) {
        return withSocketFactoryAndConfig(ports, messageConsumer, serverVersion, SocketFactory.getDefault(), config);
    }

    /**
     * Unlike withSocketFactoryAndConfig, this uses the default config, which has monitoring
     * switched off.
     */
    public PortMonitor withSocketFactory(Set<Port> ports, Consumer<SessionMessage> messageConsumer, int serverVersion, SocketFactory socketFactory) {
        // The supplier is handed over, not called here, and each call to it creates a new pool.
        return withExecutorServiceSupplierAndConfig(ports, messageConsumer, serverVersion, socketFactory,
                () -> Executors.newFixedThreadPool(MAX_THREADS),
                PortMonitorConfig.defaultConfig());
    }

    public PortMonitor withSocketFactoryAndConfig(Set<Port> ports, Consumer<SessionMessage> messageConsumer, int serverVersion, SocketFactory socketFactory, PortMonitorProperties config) {
        return withExecutorServiceSupplierAndConfig(ports, messageConsumer, serverVersion, socketFactory,
                () -> Executors.newFixedThreadPool(MAX_THREADS),
                config);
    }

    public PortMonitor withExecutorServiceSupplierAndConfig(Set<Port> ports, Consumer<SessionMessage> messageConsumer, int serverVersion, SocketFactory socketFactory, Supplier<ExecutorService> executorServiceSupplier, PortMonitorProperties config) {
        // Collectors.toMap throws IllegalStateException if two ports share a remote port, so the
        // set must hold at most one port per remote port number.
        return new PortMonitor(
                ports.stream().collect(Collectors.toMap(Port::getRemotePort, p -> p)),
                messageConsumer,
                serverVersion,
                socketFactory,
                executorServiceSupplier,
                config
        );
    }

}
