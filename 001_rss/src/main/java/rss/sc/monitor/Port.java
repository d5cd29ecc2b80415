package rss.sc.monitor;

import java.util.Objects;

/**
 * A forwarded port to monitor: the local host and port checked, and the remote port it is known by.
 */
public class Port {

    private final int localPort;
    private final int remotePort;
    private final String localHost;
    private final String remoteHost;

    public Port(int localPort, int remotePort, String localHost, String remoteHost) {
        this.localPort = localPort;
        this.remotePort = remotePort;
        this.localHost = localHost;
        this.remoteHost = remoteHost;
    }

    public int getLocalPort() {
        return localPort;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public String getLocalHost() {
        return localHost;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Port)) {
            return false;
        }
        Port p = (Port) o;
        return localPort == p.localPort && remotePort == p.remotePort
                && Objects.equals(localHost, p.localHost) && Objects.equals(remoteHost, p.remoteHost);
    }

    @Override
    public int hashCode() {
        return Objects.hash(localPort, remotePort, localHost, remoteHost);
    }

    @Override
    public String toString() {
        return localHost + ":" + localPort + " <- " + remoteHost + ":" + remotePort;
    }
}
