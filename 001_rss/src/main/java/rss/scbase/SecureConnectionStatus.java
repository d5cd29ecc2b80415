/*
 * Snapshot of a secure connection: host, port, mode, whether it is connected and whether UDP
 * service access is available. All are fixed in the constructor and exposed only through getters.
 */
package rss.scbase;

public class SecureConnectionStatus {
    private final String host;
    private final int port;
    private final String mode;
    private final boolean connected;
    private final boolean udpServiceAccess;

    /**
     * Stores the arguments as given, with no checks.
     */
    public SecureConnectionStatus(String host, int port, String mode, boolean connected, boolean udpServiceAccess) {
        this.host = host;
        this.port = port;
        this.mode = mode;
        this.connected = connected;
        this.udpServiceAccess = udpServiceAccess;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getMode() {
        return mode;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isUdpServiceAccess() {
        return udpServiceAccess;
    }
}
