/*
 * Relays UDP datagrams through one TCP stream that reaches a UDP proxy service over a local port
 * forward on the secure session. setupUdpServiceAccess must run first: it opens the stream, does
 * the version and service-id handshake, and starts a reader thread that dispatches framed packets
 * by command. Each UdpPortMap listens on a local UDP socket and frames client datagrams onto the
 * stream. Each UdpServiceMap sends those datagrams from its own socket to the real destination and
 * frames the replies back. All threads write to the same outUdpService and share the two
 * concurrent maps, which disconnect tears down.
 */
package rss.scbase;

import com.dalderio.jsch.Session;
import com.dalderio.util.RssUtil;
import com.dalderio.util.classic.RssLogger;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import rss.message.udp.UdpClientAddress;
import rss.message.udp.UdpDatagramPacket;
import rss.message.udp.UdpProxyConstants;

public class UdpSession implements UdpProxyConstants {

    private final Session session;
    private final String udpServiceId;
    private final String udpServicePort;
    private String userId = null;
    private String localInterface = null;
    private Socket localUdpServiceSocket = null;
    private DataInputStream inUdpService = null;
    private DataOutputStream outUdpService = null;
    /**
     * Starts as the version this side offers and is replaced by the version the service answers
     * with during the handshake.
     */
    private int udpServiceVersion = 1;
    /**
     * A value of -1 means no session forward is held, so disconnect skips removing it.
     */
    private int localUdpServicePort = -1;
    private RssLogger log = new RssLogger();

    /**
     * Keyed by the mapped (remote) port, which is also the port carried in REPLYFROMSERVICE
     * packets to route replies back to the right local socket.
     */
    private final Map<Integer, UdpPortMap> localPortMaps = new ConcurrentHashMap<>();
    /**
     * One entry per user and origin pair, that is, per local UDP client as seen by the service
     * side.
     */
    private final Map<UdpServiceIndex, UdpServiceMap> serviceMaps = new ConcurrentHashMap<>();

    public UdpSession(Session session, String udpServiceId, String udpServicePort) {
        this.session = session;
        this.udpServiceId = udpServiceId;
        this.udpServicePort = udpServicePort;
    }

    /**
     * Returns true at once if the stream is already open. Returns false with no session, or after
     * any failure, once disconnect has released what was partly built. When udpServicePort names
     * no host, serverLocalInterface is used as the forward's target host.
     */
    protected boolean setupUdpServiceAccess(String serverLocalInterface) {
        if (localUdpServiceSocket != null) { // if this is already setup, just return
            return true;
        }
        if (session == null) {
            return false;
        }
        final RssUtil.HostPort udpServiceHostPort = RssUtil.HostPort.parsePort(udpServicePort);
        try {
            // A non-loopback localInterface binds the forward on that interface. Otherwise the
            // session's default bind is used; port 0 lets the session pick a free port, which is
            // returned and stored.
            if (localInterface != null && !RssUtil.isLocalHost(localInterface)) {
                localUdpServicePort = session.setPortForwardingL(localInterface, 0, RssUtil.defaultString(udpServiceHostPort.host, serverLocalInterface), udpServiceHostPort.port);
            } else {
                localUdpServicePort = session.setPortForwardingL(0, RssUtil.defaultString(udpServiceHostPort.host, serverLocalInterface), udpServiceHostPort.port);
            }
            // A null localInterface makes the Socket connect to the loopback address.
            localUdpServiceSocket = new Socket(localInterface, localUdpServicePort);
            inUdpService = new DataInputStream(localUdpServiceSocket.getInputStream());
            // The output is buffered, so each handshake write needs the flush that follows it or
            // the service would never see it.
            outUdpService = new DataOutputStream(new BufferedOutputStream(localUdpServiceSocket.getOutputStream()));

            outUdpService.writeInt(udpServiceVersion);
            outUdpService.flush();

            // The service's reply replaces the offered version, and the log line below reports it.
            udpServiceVersion = inUdpService.readInt();

            UdpDatagramPacket packet = new UdpDatagramPacket();
            // The service id is sent last and is not acknowledged; the reader thread starts right
            // after.
            packet.writeString(outUdpService, udpServiceId);
            outUdpService.flush();
        } catch (Throwable t) {
            log.error("Failed to Forward to Examplesoft UDP Proxy Service: " + udpServiceHostPort + ": " + t);
            t.printStackTrace();
            disconnect();
            return false;
        }
        log.info("Connected to UDP Proxy Service on port: " + udpServiceHostPort + ", Version: " + udpServiceVersion);
        // The loop runs until disconnect nulls localUdpServiceSocket. Closing the socket makes
        // receive throw, and the catch then sees null and exits without logging.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (localUdpServiceSocket != null) {
                        final UdpDatagramPacket packet = new UdpDatagramPacket();
                        packet.receive(inUdpService);

                        switch (packet.getCommand()) {
                            case REPLYFROMSERVICE: { // message from remote, pass to local client
                                final UdpPortMap udpPortMap = localPortMaps.get(packet.getMappedPort());
                                if (udpPortMap != null) {
                                    try {
                                        // The origin id is the string form of the client address
                                        // built in UdpPortMap's reader, so it parses back into the
                                        // address to reply to.
                                        udpPortMap.send(new UdpClientAddress(packet.getOriginId()), packet.getPacketData());
                                    } catch (Exception e) { // a packet that can't be delivered ends no more than itself
                                        log.error("Unable to send UDP packet to client ID: " + packet.getOriginId() + ", mappedPort: " + packet.getMappedPort() + ": " + e);
                                    }
                                } else {
                                    log.error("Unable to find UDP client ID: " + packet.getOriginId() + ", User: " + packet.getUserId() + ", mappedPort: " + packet.getMappedPort());
                                }
                            }
                            break;

                            case PACKETFROMCLIENT: { // message from local client, pass to remote
                                final UdpServiceIndex serviceIndex = new UdpServiceIndex(packet.getUserId(), packet.getOriginId());
                                UdpServiceMap serviceMap;
                                // Lookup, creation and the sender increment run under the same
                                // lock that UdpServiceMap.close uses. Because of this, an
                                // idle-timeout close cannot drop a map that has just been handed a
                                // new packet.
                                synchronized (serviceMaps) {
                                    serviceMap = serviceMaps.get(serviceIndex);
                                    if (serviceMap == null) {
                                        serviceMap = new UdpServiceMap(packet.getUserId(), packet.getOriginId());
                                        serviceMap.forward();
                                        serviceMaps.put(serviceIndex, serviceMap);
                                    }
                                    // Counts a packet that may draw a reply. The service map's
                                    // reader decrements it on each reply and each timeout.
                                    serviceMap.incrementSendCount();
                                }
                                try {
                                    serviceMap.send(packet);
                                } catch (Exception e) { // a packet that can't be delivered ends no more than itself
                                    log.error("Unable to send UDP packet to " + packet.getRemoteHost() + ":" + packet.getRemotePort() + ", User: " + packet.getUserId() + ": " + e);
                                }
                            }
                            break;

                            case DISCONNECT: {
                                // Only that user's service-side maps are closed. Local port maps
                                // and the stream stay open.
                                disconnect(packet.getUserId());
                            }
                            break;

                            default:
                                break;
                        }
                    }
                } catch (Throwable t) {
                    // ignore errors and exits if the local socket is closed, meaning a close or disconnect was called
                    if (localUdpServiceSocket != null) {
                        disconnect();
                        if (!(t instanceof EOFException)) {
                            t.printStackTrace();
                        }
                    }
                }
            }
        }).start();
        return true;
    }

    protected int setPortForwardingL(int localPort, String remoteHost, int remotePort) throws IOException {
        // Binds the local UDP socket on the loopback address.
        return setPortForwardingL("127.0.0.1", localPort, remoteHost, remotePort);
    }

    protected int setPortForwardingL(String localHost, int localPort, String remoteHost, int remotePort) throws IOException {
        // remoteHost becomes the default target host of the service forward if the stream is not
        // yet open. Returns -1 if it cannot be opened.
        if (!setupUdpServiceAccess(remoteHost)) {
            return -1;
        }
        UdpPortMap udpPortMap = localPortMaps.get(remotePort);
        // Maps are keyed by remotePort only, so a repeat call returns the first map's local port
        // even if it asks for a different localPort or host.
        if (udpPortMap != null) { // if this port map already exists, just return the port
            return udpPortMap.localPort;
        }
        // The current userId is captured here, so a later setUserId does not affect maps that
        // already exist.
        udpPortMap = new UdpPortMap(userId, remotePort, localHost, localPort);
        udpPortMap.forward();
        localPortMaps.put(remotePort, udpPortMap);
        // Returns the port actually bound: a localPort of 0 yields whichever ephemeral port the
        // system picked.
        return udpPortMap.localPort;
    }

    protected void delPortForwardingL(int localPort) {
        delPortForwardingL("127.0.0.1", localPort);
    }

    protected void delPortForwardingL(String localHost, int localPort) {
        // Iterates over a copy because close removes the map from localPortMaps. A null or
        // wildcard bind host matches any requested host.
        for (UdpPortMap udpPortMap : new HashSet<>(localPortMaps.values())) {
            if (udpPortMap.localPort == localPort
                    && (udpPortMap.localHost == null
                    || udpPortMap.localHost.equals(localHost)
                    || udpPortMap.localHost.equals("0.0.0.0"))) {
                udpPortMap.close();
            }
        }
    }

    protected void setPortForwardingR(String remoteHost, int remotePort, String localHost, int localPort) throws IOException {
        setupUdpServiceAccess(remoteHost);
        //FIXME not implemented yet
    }

    protected void delPortForwardingR(int remotePort) {
        delPortForwardingR("127.0.0.1", remotePort);
    }

    protected void delPortForwardingR(String remoteHost, int remotePort) {
        // Drops the mapped port from every service map, across all users.
        for (UdpServiceMap serviceMap : new HashSet<>(serviceMaps.values())) {
            serviceMap.remove(remotePort);
        }
    }

    protected void disconnect(String userId) {
        // A null userId closes nothing.
        if (userId != null) {
            for (UdpServiceMap serviceMap : new HashSet<>(serviceMaps.values())) {
                if (userId.equals(serviceMap.userId)) {
                    serviceMap.close(true);
                }
            }
        }
    }

    /**
     * Streams and socket are closed and the field is nulled first, so the reader thread's failure
     * is treated as a requested close.
     */
    protected void disconnect() {
        RssUtil.closeStream(inUdpService);
        RssUtil.closeStream(outUdpService);
        RssUtil.close(localUdpServiceSocket);
        localUdpServiceSocket = null;
        if (localUdpServicePort > 0) {
            try {
                // The forward may already be gone together with the session, so a failure here is
                // ignored.
                session.delPortForwardingL(localUdpServicePort);
            } catch (Exception e) {
                // already gone with the secure session
            }
            localUdpServicePort = -1;
        }

        // Copies are iterated because each close removes its own entry. The clears afterwards drop
        // anything left over.
        for (UdpPortMap portMap : new HashSet<>(localPortMaps.values())) {
            portMap.close();
        }
        for (UdpServiceMap serviceMap : new HashSet<>(serviceMaps.values())) {
            serviceMap.close(true);
        }

        localPortMaps.clear();
        serviceMaps.clear();
    }

    protected void setUserId(String userId) {
        this.userId = userId;
    }

    protected void setLocalInterface(String localInterface) {
        this.localInterface = localInterface;
    }

    protected void setLogger(RssLogger logger) {
        this.log = logger;
    }

    /**
     * Owns one local UDP socket for one mapped remote port. localPort is overwritten with the
     * bound port once forward has run.
     */
    private class UdpPortMap {

        private final String userId;
        private final int mappedPort;
        private final String localHost;
        private int localPort;
        private DatagramSocket udpSocket = null;

        UdpPortMap(String userId, int mappedPort, String localHost, int localPort) {
            this.userId = userId;
            this.mappedPort = mappedPort;
            this.localHost = localHost;
            this.localPort = localPort;
        }

        private boolean forward() throws IOException {
            udpSocket = new DatagramSocket(localPort, InetAddress.getByName(localHost));
            localPort = udpSocket.getLocalPort();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 64 KiB covers the largest possible UDP payload.
                    final byte[] buffer = new byte[64 * 1024];
                    java.net.DatagramPacket packet = new java.net.DatagramPacket(buffer, buffer.length);
                    try {
                        while (udpSocket != null) {
                            // The length is reset on each pass because receive shrinks it to the
                            // previous datagram's size.
                            packet.setData(buffer);
                            packet.setLength(buffer.length);
                            udpSocket.receive(packet);

                            final UdpDatagramPacket sendPacket = new UdpDatagramPacket(PACKETFROMCLIENT, userId, new UdpClientAddress(packet.getAddress(), packet.getPort()).toString(), mappedPort);
                            // The buffer is reused, so only the received bytes are copied out
                            // before the packet is written.
                            sendPacket.setPacketData(new byte[packet.getLength()]);
                            System.arraycopy(packet.getData(), 0, sendPacket.getPacketData(), 0, packet.getLength());
                            sendPacket.send(outUdpService);
                        }
                    } catch (Throwable t) {
                        // ignore errors and exits if the socket is closed, meaning a close or disconnect was called
                        if (udpSocket != null) {
                            close();
                            t.printStackTrace();
                        }
                    }
                }
            }).start();
            return false;
        }

        /**
         * Delivers a service reply to the client address decoded from the origin id, from the same
         * socket the client sent to.
         */
        private void send(UdpClientAddress clientAddress, byte[] packetData) throws IOException {
            udpSocket.send(new java.net.DatagramPacket(packetData, packetData.length, clientAddress.getAddress(), clientAddress.getPort()));
        }

        /**
         * Nulls the field before closing, so the reader's receive failure is seen as a requested
         * close and is not printed.
         */
        private void close() {
            localPortMaps.remove(mappedPort);
            final DatagramSocket ds = udpSocket;
            udpSocket = null;
            RssUtil.close(ds);
        }
    }

    /**
     * Sends one local client's datagrams from an ephemeral socket. serviceAddressMaps records
     * which mapped port each destination belongs to, so replies can be labeled for the right
     * UdpPortMap.
     */
    private class UdpServiceMap {

        private final String userId;
        private final String originId;
        private final UdpServiceIndex serviceIndex;
        private DatagramSocket udpSocket = null;
        private final AtomicInteger senders = new AtomicInteger(0);
        private final Map<UdpClientAddress, Integer> serviceAddressMaps = new ConcurrentHashMap<>();

        UdpServiceMap(String userId, String originId) {
            this.userId = userId;
            this.originId = originId;
            this.serviceIndex = new UdpServiceIndex(userId, originId);
        }

        /**
         * Each 10-second timeout calls close(false), which is refused while senders is above zero,
         * and then decrements senders. Example: senders 1, first timeout refused and senders
         * becomes 0; next timeout closes the map and the loop ends.
         */
        private boolean forward() throws IOException {
            udpSocket = new DatagramSocket();
            udpSocket.setSoTimeout(10000); // set timeout to 10 seconds
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final byte[] buffer = new byte[64 * 1024];
                    java.net.DatagramPacket packet = new java.net.DatagramPacket(buffer, buffer.length);
                    try {
                        while (udpSocket != null) {
                            packet.setData(buffer);
                            packet.setLength(buffer.length);
                            try {
                                udpSocket.receive(packet);
                                senders.decrementAndGet();
                            } catch (SocketTimeoutException e) {
                                log.debug("No message received in 10 seconds. Attempting to shut down forward for " + userId + "/" + originId);
                                close(false);
                                senders.decrementAndGet();
                                continue;
                            }
                            // Replies from addresses this map never sent to are dropped.
                            final Integer mappedPort = serviceAddressMaps.get(new UdpClientAddress(packet.getAddress(), packet.getPort()));
                            if (mappedPort != null) {
                                // The reply keeps the same user and origin, so the stream reader
                                // finds the UdpPortMap by mappedPort and the client by origin id.
                                final UdpDatagramPacket sendPacket = new UdpDatagramPacket(REPLYFROMSERVICE, userId, originId, mappedPort);
                                sendPacket.setPacketData(new byte[packet.getLength()]);
                                System.arraycopy(packet.getData(), 0, sendPacket.getPacketData(), 0, packet.getLength());
                                sendPacket.send(outUdpService);
                            }
                        }
                    } catch (Throwable t) {
                        // ignore errors and exits if the socket is closed, meaning a close or disconnect was called
                        if (udpSocket != null) {
                            close(true);
                            t.printStackTrace();
                        }
                    }
                }
            }).start();
            return false;
        }

        private void incrementSendCount() {
            senders.incrementAndGet();
        }

        private void send(UdpDatagramPacket packet) throws IOException {
            // The host name is resolved again for every packet.
            final UdpClientAddress serviceAddress = new UdpClientAddress(InetAddress.getByName(packet.getRemoteHost()), packet.getRemotePort());
            final Integer mappedPort = serviceAddressMaps.get(serviceAddress);
            // The first mapped port seen for a destination is kept. Later packets to the same
            // address under another mapped port do not replace it.
            if (mappedPort == null) { // port mapping did not exist, create it
                serviceAddressMaps.put(serviceAddress, packet.getMappedPort());
            }
            udpSocket.send(new java.net.DatagramPacket(packet.getPacketData(), packet.getPacketDataLength(), serviceAddress.getAddress(), serviceAddress.getPort()));
        }

        private void remove(int mappedPort) {
            for (Map.Entry<UdpClientAddress, Integer> entry : new HashMap<>(serviceAddressMaps).entrySet()) {
                // The stored Integer is unboxed for the comparison. The whole map closes once its
                // last destination is removed.
                if (entry.getValue() == mappedPort) {
                    serviceAddressMaps.remove(entry.getKey());
                    if (serviceAddressMaps.isEmpty()) { // shutdown remote serviceSocket because there's no more referal
                        close(true);
                    }
                }
            }
        }

        /**
         * With ignoreSenders false, the close is refused while replies are still expected. True
         * forces it, as disconnect and failures do.
         */
        private void close(boolean ignoreSenders) {
            synchronized (serviceMaps) {
                if (senders.get() > 0 && !ignoreSenders) {
                    log.debug("Not closing socket since there are senders that have not been consumed");
                    return;
                } else {
                    serviceMaps.remove(serviceIndex);
                }
            }
            // Nulled before closing so the blocked receive's exception ends the reader quietly.
            final DatagramSocket ds = udpSocket;
            udpSocket = null;
            RssUtil.close(ds);
            serviceAddressMaps.clear();
        }
    }

    /**
     * Key of serviceMaps, combining userId and originId. A null userId matches only another null
     * userId.
     */
    private class UdpServiceIndex {

        private final String userId;
        private final String originId;

        private UdpServiceIndex(String userId, String originId) {
            this.userId = userId;
            this.originId = originId;
        }

        @Override
        public int hashCode() {
            // Example: both parts null give 79 * (79 * 5) = 31205.
            int hash = 5;
            hash = 79 * hash + (this.userId != null ? this.userId.hashCode() : 0);
            hash = 79 * hash + (this.originId != null ? this.originId.hashCode() : 0);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj != null && obj instanceof UdpServiceIndex) {
                final UdpServiceIndex idx = (UdpServiceIndex) obj;
                if (userId == null) {
                    return (idx.userId == null && originId.equals(idx.originId));
                } else {
                    return userId.equals(idx.userId) && originId.equals(idx.originId);
                }
            }
            return false;
        }
    }
}
