/*
 * Tracks forwarded ports per mapped port and user, and optionally sends open and close audit
 * events through the base's rssLogin. A close is reported at once only when the row's cache time
 * has already passed since it was opened. Otherwise the row is marked closed, and a one-second
 * Timer runs checkPortList until the cache time has passed since the close. A reopen inside that
 * window revives the row without a new open event. numClosed counts rows marked closed and drives
 * checkTimer.
 */
package rss.scbase;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class PortConnectAudit {

    private final RssScBase scBase;
    private final Set<PortRow> portList = new HashSet<>();
    /**
     * Rows with closeTime set that are not yet closed; auditClose raises it, and a reopen or close
     * lowers it.
     */
    private int numClosed = 0;
    private Timer closeTimer = null;

    /**
     * Events go out only when enabled through setSendAuditMessages; rows are tracked either way.
     */
    private boolean sendAuditMessages = false;

    public PortConnectAudit(RssScBase scBase) {
        this.scBase = scBase;
    }

    public void auditOpen(int mappedPort, String userId) {
        // Keeps a closed row cached for 5 seconds: cacheSeconds 5 becomes 5000 ms in PortRow.
        this.auditOpen(mappedPort, userId, null, 5);
    }

    public void auditOpen(int mappedPort, String userId, String filename) {
        // A zero cache time makes auditClose close the row and report it at once.
        auditOpen(mappedPort, userId, filename, 0);
    }

    public void auditOpen(int mappedPort, String userId, String filename, int cacheSeconds) {
        if (userId == null)
            return;

        PortRow port;
        synchronized (portList) {
            // For a new pair, a row is added and the open event is sent after the lock is
            // released. For an existing row marked closed, openTime restarts and the row leaves
            // numClosed so the timer can stop, with no second open event.
            if ((port = find(mappedPort, userId)) == null) {
                portList.add(new PortRow(mappedPort, userId, cacheSeconds * 1000));
            } else {
                if (port.closeTime > 0) {
                    port.openTime = System.currentTimeMillis();
                    port.closeTime = 0;
                    numClosed--;
                    checkTimer();
                }
            }
        }
        if (port == null) {
            //if port is null send audit open event
            if (this.sendAuditMessages == true) {
                scBase.rssLogin.sendPortOpen(mappedPort, userId);
            }
        }
    }

    /**
     * Bytes add up across reopenings into one close report. Example with cacheTime 5000: a close
     * 6000 ms after open closes now. A close 3000 ms after open only stamps closeTime, and the
     * timer removes the row 5000 ms after that stamp.
     */
    public void auditClose(int mappedPort, String userId, int bytesUp, int bytesDown) {
        if (userId == null)
            return;

        synchronized (portList) {
            PortRow port = find(mappedPort, userId);
            // A pair that was never opened or is already closed is ignored.
            if (port == null) return;
            port.bytesUp += bytesUp;
            port.bytesDown += bytesDown;
            long currentTime = System.currentTimeMillis();
            if ((port.cacheTime <= 0) || ((port.openTime > 0) && (currentTime - port.openTime >= port.cacheTime))) {
                if (port.closeTime == 0)
                    numClosed++;
                port.closeTime = currentTime;
                close(port);
            } else {
                // Only the first close of an open row is counted, so repeated closes refresh
                // closeTime without inflating numClosed.
                if (port.closeTime == 0) {
                    numClosed++;
                    checkTimer();
                }
                port.closeTime = currentTime;
            }
        }
    }

    private PortRow find(int mappedPort, String userId) {
        synchronized (portList) {
            for (Iterator<PortRow> it = portList.iterator(); it.hasNext(); ) {
                PortRow port = it.next();
                if ((port.mappedPort == mappedPort) && (port.userId.equals(userId)))
                    return port;
            }
        }
        return null;
    }

    public void clearPortList() {
        synchronized (portList) {
            for (Iterator<PortRow> it = portList.iterator(); it.hasNext(); ) {
                PortRow port = it.next();
                it.remove();
                close(port);
            }
            numClosed = 0;
            checkTimer();
        }
    }

    /**
     * Runs on the Timer's thread. Removes every closed row whose cache time has passed since
     * closeTime, then lets checkTimer stop the timer once none remain.
     */
    private void checkPortList() {
        long currentTime = System.currentTimeMillis();
        synchronized (portList) {
            for (Iterator<PortRow> it = portList.iterator(); it.hasNext(); ) {
                PortRow port = it.next();
                if ((port.closeTime > 0) && (currentTime - port.closeTime >= port.cacheTime)) {
                    it.remove();
                    close(port);
                }
            }
            checkTimer();
        }
    }

    /**
     * Sends the close event and decrements numClosed only for rows marked closed, so clearPortList
     * removes open rows without an event.
     */
    private void close(PortRow port) {
        synchronized (portList) {
            portList.remove(port);
        }
        if (port.closeTime > 0) {
            // a closed port sends the audit close event
            if (this.sendAuditMessages == true) {
                scBase.rssLogin.sendPortClose(port.mappedPort, port.userId, port.bytesUp, port.bytesDown);
            }
            numClosed--;
        }
    }

    /**
     * Keeps at most one Timer, which fires after 1 s and then every 1 s.
     */
    private void checkTimer() {
        if ((numClosed > 0) && (closeTimer == null)) {
            TimerTask closeTask = new TimerTask() {
                public void run() {
                    checkPortList();
                }
            };
            closeTimer = new Timer();
            closeTimer.schedule(closeTask, 1000, 1000);
        } else {
            if ((numClosed <= 0) && (closeTimer != null)) {
                closeTimer.cancel();
                closeTimer = null;
            }
        }
    }

    class PortRow {
        int mappedPort;
        String userId;
        int bytesUp = 0;
        int bytesDown = 0;
        long openTime = 0;
        long closeTime = 0;
        int cacheTime = 5 * 1000;    // milliseconds : default 5 seconds

        public PortRow(int mappedPort, String userId, int cacheTimeMS) {
            this.mappedPort = mappedPort;
            this.userId = userId;
            cacheTime = cacheTimeMS;
            openTime = System.currentTimeMillis();
        }
    };

    public int getPortListSize() {
        return (portList == null ? 0 : portList.size());
    }

    public boolean getSendAuditMessages() {
        return sendAuditMessages;
    }

    public void setSendAuditMessages(boolean value) {
        this.sendAuditMessages = value;
    }
}
