package rss.sc.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import rss.message.SessionMessage;
import rss.utils.MessageConverter;

class PortMonitorManagerTest {

    @Test
    void reportsALocalPortThatOpensAndCloses() throws Exception {
        BlockingQueue<SessionMessage> sent = new LinkedBlockingQueue<>();
        PortMonitorManager manager = new PortMonitorManager();
        manager.setConfig(PortMonitorConfig.of(false, true, 200, 500));
        // Port 0 on loopback picks a free port for the watched service.
        try (ServerSocket service = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            SessionMessage forward = new SessionMessage("FORWARDR");
            // The local port is the one probed. Its status is reported under the remote port,
            // 5901.
            forward.put("localPort", service.getLocalPort());
            forward.put("remotePort", 5901);
            forward.put("remoteHost", "127.0.0.1");
            manager.startMonitor(new MessageConverter().getPorts(List.of(forward)), sent::add, 118, 0);

            SessionMessage up = sent.poll(5, TimeUnit.SECONDS);
            assertEquals("PORTSTATUSUPDATE", up.getCommand());
            // Status values arrive as the strings "true" and "false".
            assertEquals("true", up.get("5901"));
            // Closing the listener makes a later probe fail, which the manager reports as a second
            // update.
            service.close();
            assertEquals("false", sent.poll(5, TimeUnit.SECONDS).get("5901"));
        } finally {
            // Stopped in finally, so the monitor does not outlive a failed assertion.
            manager.stop();
        }
    }
}
