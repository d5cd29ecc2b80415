/*
 * Bridges channel monitor callbacks to port auditing: when a forwarded channel opens or closes,
 * Callback reports it to the shared PortConnectAudit of the RssScBase under that base's user id,
 * using the mapped port parsed once in the constructor. Input streams pass through unchanged.
 */
package rss.scbase;

import com.dalderio.jsch.Monitor;
import com.dalderio.jsch.MonitorCallback;
import com.dalderio.util.RssUtil;

import java.io.InputStream;
import java.net.Socket;

public class MonitorGenericAudit implements MonitorCallback {
    private final RssScBase base;
    private final int mappedPort;

    public MonitorGenericAudit(RssScBase scBase, String mappedPortStr) {
        this.base = scBase;
        this.mappedPort = RssUtil.str2int(mappedPortStr);
    }

    public void setServerSocket(Socket serverSocket) {
    }

    public InputStream HookInputStream(int selection, String src, int localPort, InputStream in) {
        return in;
    }

    /**
     * Only null-selection events are audited, and the close path passes the monitor's up and down
     * byte counts. Returns true in every case.
     */
    public boolean Callback(Monitor monitor, byte[] selection, String pattern, boolean upDown, int channelID, String IPAddr) {

        // channelID -1 marks a channel being opened; any other id means the channel was closed
        if (selection == null) {
            if (channelID == -1) {
                this.base.portConnectAudit.auditOpen(mappedPort, this.base.userId);
            } else {
                this.base.portConnectAudit.auditClose(this.mappedPort, this.base.userId, monitor.up_bytes(), monitor.down_bytes());
            }
        }
        return true;
    }
}
