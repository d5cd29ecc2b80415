package rss.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalderio.util.RssUtil;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SessionProtocolTest {

    @Test
    void messagesSyncRepliesAndEndOfSessionOverLoopback() throws Exception {
        // A free local port, so parallel runs don't collide on a fixed one.
        int port = RssUtil.findLocalPort();
        SessionInit serverInit = new SessionInit("test server");
        serverInit.setListenAddress("127.0.0.1");
        assertTrue(serverInit.setListenPort(port));
        // accept blocks until a client connects, so it runs on another thread before connect is
        // called.
        CompletableFuture<RssEndpoint> accepted = CompletableFuture.supplyAsync(serverInit::accept);
        SessionInit clientInit = new SessionInit("test client");
        clientInit.setDebug(true);
        RssEndpoint client = clientInit.connect("127.0.0.1", port);
        RssEndpoint server = accepted.get(5, TimeUnit.SECONDS);
        // Closes only the listener; the accepted session stays open.
        serverInit.closeListen();

        // values with tabs, newlines and backslashes come through unchanged; secrets are not kept for the log
        SessionMessage prop = new SessionMessage("PROP");
        // A real tab, newline and CR, plus the literal text "\d" and "\t". The escaping must not
        // turn those into control characters.
        prop.put("value", "a\tb\nc\r\\d\\t");
        prop.put("rssKey", "secretkey");
        assertTrue(client.send(prop));
        SessionMessage got = server.recv(5000);
        assertEquals("PROP", got.getCommand());
        assertEquals("a\tb\nc\r\\d\\t", got.get("value"));
        assertEquals("secretkey", got.get("rssKey"));
        // The kept copy of the last message leaves out the rssKey value.
        assertFalse(client.getLastMessageSent().getMessage().contains("secretkey"));

        // a synchronous request is answered through the client's receive loop, which goes on to the next message
        CompletableFuture<SessionMessage> clientRecv = CompletableFuture.supplyAsync(() -> client.recv());
        CompletableFuture<SessionMessage> reply = CompletableFuture.supplyAsync(() -> client.sendSync(new SessionMessage("KEYLIST"), 5));
        SessionMessage request = server.recv(5000);
        assertEquals("KEYLIST", request.getCommand());
        SessionMessage answer = new SessionMessage("KEYLIST");
        // The reply is matched to the waiting request only by the request's __syncId.
        answer.put("__syncId", request.get("__syncId"));
        answer.put("status", 0);
        answer.put("keys", "k1, k2");
        assertTrue(server.send(answer));
        assertEquals("k1, k2", reply.get(5, TimeUnit.SECONDS).get("keys"));
        // a request that reads its own reply while the receive loop reads gets none, and fails
        RssLogin login = new RssLogin(client);
        // Neither call gets its reply, giving "" and false. Both requests were still sent, as the
        // next two lines check.
        assertEquals("", login.getMappedHost("printer"));
        assertFalse(login.sendExecuteElevatedProcess("setup.exe", "", false, false));
        assertEquals(RssLogin.CMD_GETMAPPEDHOST, server.recv(5000).getCommand());
        assertEquals(RssLogin.CMD_RUNELEVATE, server.recv(5000).getCommand());
        assertTrue(server.send(new SessionMessage("READY")));
        // READY reaching the loop shows it kept running after the sync reply and the two failed
        // requests.
        assertEquals("READY", clientRecv.get(5, TimeUnit.SECONDS).getCommand());

        // EOS ends the session on both sides
        client.logout();
        // Disconnected at once; the server then reads the EOS that logout sent.
        assertFalse(client.isConnected());
        SessionMessage eos = server.recv(5000);
        assertNotNull(eos);
        assertEquals(SessionLogin.CMD_END_OF_SESSION, eos.getCommand());
        assertEquals(SessionLogin.LOGOUT_MESSAGE, eos.get("reason"));
        server.close();
    }

    @Test
    void equalComponentsAreOneSetEntry() {
        // Two Components with the same fields must be equal and have the same hash code.
        assertEquals(1, new HashSet<>(List.of(new RssLogin.Component("agent", "2.1", "agent.jar"),
                new RssLogin.Component("agent", "2.1", "agent.jar"))).size());
    }
}
