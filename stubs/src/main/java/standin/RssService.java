// Stand-in for the vendor's remote-support server: its RSS message endpoints (SC, registration, connection manager) and UDP proxy service.
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import rss.message.ClientInfo;
import rss.message.RssEndpoint;
import rss.message.SessionInit;
import rss.message.SessionLogin;
import rss.message.SessionMessage;
import rss.message.udp.UdpDatagramPacket;
import rss.message.udp.UdpProxyConstants;

class RssService {
    /** A client logged in on one of the RSS ports. */
    static class Session {
        final String key;
        final int port;
        final RssEndpoint endpoint;
        final int status;

        Session(String key, int port, RssEndpoint endpoint, int status) {
            this.key = key;
            this.port = port;
            this.endpoint = endpoint;
            this.status = status;
        }
    }

    private static final int REGISTRATION_QUIET_MS = 3000;

    private final StandInServer server;
    private final ExecutorService pool;
    private final List<SessionInit> listeners = new ArrayList<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final Map<String, String> udpServiceKeys = new ConcurrentHashMap<>();
    private ServerSocket udpService;

    RssService(StandInServer server, ExecutorService pool) {
        this.server = server;
        this.pool = pool;
    }

    void listen(String host, int port) throws IOException {
        SessionInit init = new SessionInit("RSS Stand-in " + port);
        init.setListenAddress(host);
        if (!init.setListenPort(port)) {
            throw new IOException("Cannot listen on " + host + ":" + port);
        }
        listeners.add(init);
        pool.execute(() -> {
            while (init.isListening()) {
                RssEndpoint endpoint = init.accept();
                if (endpoint != null) {
                    pool.execute(() -> serve(endpoint, port));
                }
            }
        });
    }

    void listenUdp(String host, int port) throws IOException {
        udpService = new ServerSocket(port, 50, InetAddress.getByName(host));
        pool.execute(() -> {
            while (!udpService.isClosed()) {
                try {
                    Socket socket = udpService.accept();
                    pool.execute(() -> echo(socket));
                } catch (IOException ex) {
                    // closed
                }
            }
        });
    }

    void stop() {
        listeners.forEach(SessionInit::closeListen);
        sessions.forEach(s -> s.endpoint.close());
        try {
            if (udpService != null) {
                udpService.close();
            }
        } catch (IOException ignored) {
            // stopping anyway
        }
    }

    List<Session> getSessions() {
        return sessions;
    }

    /** The latest live session of the key (on the given port, when above zero). */
    Session find(String key, int port) {
        Keys.Entry e = server.keys().get(key);
        String k = e != null ? e.key : key == null ? null : key.trim().toLowerCase();
        for (int i = sessions.size() - 1; i >= 0; i--) {
            Session s = sessions.get(i);
            if (s.key.equals(k) && (port <= 0 || s.port == port) && s.endpoint.isConnected()) {
                return s;
            }
        }
        return null;
    }

    private void serve(RssEndpoint endpoint, int port) {
        SessionMessage init = endpoint.recv(60000);
        if (init == null || !init.isCommand("INIT")) {
            endpoint.close();
            return;
        }
        ClientInfo info = new ClientInfo();
        info.fetchMsgInfo(init);
        Keys.Entry e = server.keys().get(info.regCode);
        String key = e != null ? e.key : info.regCode;
        server.record(key, init);

        boolean registering = init.get("isRegistering", false);
        boolean polling = init.get("pollConnect", false);
        int status;
        SessionMessage reply = new SessionMessage("INIT");
        boolean sc = e != null && Keys.SC.equals(e.kind);
        if (e == null || (registering ? sc : !sc && !e.registered)) {
            status = -3;
        } else if (registering && e.registered) {
            status = -4;
        } else if (registering) {
            String[] pair = Keys.newKeyPair();
            server.keys().register(e, pair[1]);
            reply.put("ckValue", pair[0]);
            status = 0;
        } else if (init.get("cpk") != null) {
            server.keys().register(e, init.get("cpk"));
            status = 7;
        } else if (!polling && find(key, port) != null) {
            status = -4;
        } else {
            status = polling ? 1 : 0;
        }
        reply.put("status", status);
        reply.put("version", server.setting("version"));
        reply.put("rssKey", key);
        reply.put("isGateway", e != null && Keys.GATEWAY.equals(e.kind));
        reply.put("shrkValue", server.getHostKey());
        reply.put("serverHttpPort", server.getApiPort());
        String udpServiceId = UUID.randomUUID().toString();
        udpServiceKeys.put(udpServiceId, key);
        reply.put("udpServiceId", udpServiceId);
        reply.put("udpServicePort", server.getUdpPort());
        if (init.get("requestLocalInterface", false)) {
            reply.put("serverLocalInterface", "127.0.0.1");
        }
        if (init.get("isSiteAlert", false)) {
            reply.put("isSiteAlert", true);
        }
        reply.put(server.initExtras());
        endpoint.send(reply);
        if (status < 0) {
            endpoint.close();
            return;
        }

        Session session = new Session(key, port, endpoint, status);
        sessions.add(session);
        if (polling && init.get("pollExpireSeconds", 0) > 0) {
            // a poll connection ends at the expiry it asked for
            CompletableFuture.delayedExecutor(init.get("pollExpireSeconds", 0), TimeUnit.SECONDS).execute(() -> {
                SessionMessage eos = new SessionMessage(SessionLogin.CMD_END_OF_SESSION);
                eos.put("reason", "expired");
                if (endpoint.isConnected()) {
                    endpoint.send(eos);
                }
            });
        }
        try {
            while (true) {
                SessionMessage message = registering ? endpoint.recv(REGISTRATION_QUIET_MS, false) : endpoint.recv();
                if (message == null) {
                    if (registering && endpoint.isConnected()) {
                        // registration done: end the session, as the client's registration waits for its end
                        SessionMessage eos = new SessionMessage(SessionLogin.CMD_END_OF_SESSION);
                        eos.put("reason", "registered");
                        endpoint.send(eos);
                    }
                    break;
                }
                server.record(key, message);
                if (message.isCommand(SessionLogin.CMD_END_OF_SESSION)) {
                    break;
                }
                if (message.isCommand(SessionLogin.CMD_NOP) && message.get("value") != null) {
                    SessionMessage nop = new SessionMessage(SessionLogin.CMD_NOP);
                    nop.put("value", message.get("value"));
                    endpoint.send(nop);
                } else if (message.get("__syncId") != null && message.get("status") == null) {
                    SessionMessage answer = new SessionMessage(message.getCommand());
                    answer.put("__syncId", message.get("__syncId"));
                    answer.put("status", 0);
                    endpoint.send(answer);
                }
            }
        } finally {
            sessions.remove(session);
            endpoint.close();
        }
    }

    /** The UDP proxy service: version handshake and service id, then each packet from a client goes back to its origin. */
    private void echo(Socket socket) {
        try (Socket s = socket;
             DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()))) {
            in.readInt();
            out.writeInt(1);
            out.flush();
            String serviceId = new UdpDatagramPacket().readString(in);
            String key = serviceId == null ? null : udpServiceKeys.get(serviceId);
            while (true) {
                UdpDatagramPacket packet = new UdpDatagramPacket();
                packet.receive(in);
                server.record(key, "UDP\tcommand=" + packet.getCommand() + "\tuserId=" + packet.getUserId()
                        + "\toriginId=" + packet.getOriginId() + "\tmappedPort=" + packet.getMappedPort()
                        + "\tlength=" + packet.getPacketDataLength());
                if (packet.getCommand() == UdpProxyConstants.PACKETFROMCLIENT) {
                    UdpDatagramPacket answer = new UdpDatagramPacket(UdpProxyConstants.REPLYFROMSERVICE,
                            packet.getUserId(), packet.getOriginId(), packet.getMappedPort());
                    answer.setPacketData(packet.getPacketData());
                    answer.send(out);
                }
            }
        } catch (IOException ex) {
            // the client went away
        }
    }
}
