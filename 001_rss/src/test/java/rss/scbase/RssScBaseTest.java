package rss.scbase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.dalderio.util.RssUtil;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.slf4j.LoggerFactory;

import rss.message.SessionMessage;
import rss.message.udp.UdpDatagramPacket;
import standin.StandInFixture;
import standin.StandInServer;

/**
 * RssScBase through a small SC against the stand-in server: its tunnels and login, then one session over SSH served by
 * processRequests, in which the server's commands set up forwards watched by the audit and FTP monitors and a UDP forward.
 */
class RssScBaseTest {
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	private static StandInServer server;
	private static String key;
	/**
	 * One SC session, shared by the tests. Each test sends its server commands into it.
	 */
	private static TestSc sc;

	/** The least SC, as ConnectTest.TestSc and RssSc make theirs: logs in with its key as password, takes the user from READY, audits on AUDIT. */
	static class TestSc extends RssScBase {
		/**
		 * 0 for tests that open no HTTP tunnel; loginThroughHttpTunnel passes a free port.
		 */
		TestSc(int localHttpPort) {
			super(new Properties(), LoggerFactory.getLogger(TestSc.class));
			props.setProperty("serverHost", "127.0.0.1");
			props.setProperty("securePort", String.valueOf(server.getSshPort()));
			props.setProperty("localHttpPort", String.valueOf(localHttpPort));
			// Pins the server's host key for the SSH login.
			props.setProperty("knownHostKey", server.getHostKey());
			// Set before baseInit, which builds the sessions from these values.
			setTestMode(true);
			baseInit();
		}

		boolean login(String key) {
			// The key is also the SSH password. The tunnel has to be made before rssConnect uses
			// it.
			cmdSession.setPassword(key);
			if (!cmdSession.makeTunnel("rss_connect", null) || !rssConnect("RssSc", 0, null, server.getScPort()))
				return false;
			rssLogin.setRssKey(key);
			if (!rssLogin.sendInit(118, 101, 10000))
				return false;
			// UDP forwards need the UDP service id and port that the login returned.
			cmdSession.setUdpServiceAccess(rssLogin.getUdpServiceId(), rssLogin.getUdpServicePort());
			return true;
		}

		@Override
		protected boolean processReady(SessionMessage message) {
			// Keeps the previous userId if READY carries none. The audit messages report this
			// user.
			userId = message.get("userId", userId);
			return super.processReady(message);
		}

		@Override
		protected boolean processNonBaseRequest(String command, SessionMessage message) {
			// Every other command is accepted, so the session goes on.
			if (command.equals("AUDIT"))
				portConnectAudit.setSendAuditMessages(message.get("enabled", true));
			return true;
		}

		@Override
		protected boolean setRunValues() {
			return true;
		}

		@Override
		public ScStatus getScStatus() {
			return ScStatus.newScStatus(this, false, false, isConnected());
		}
	}

	@BeforeAll
	static void loginOverSsh() throws Exception {
		server = StandInFixture.server();
		key = newKey();
		sc = new TestSc(0);
		assertTrue(sc.login(key));
		assertEquals("SSH", sc.cmdSession.getModeText());
		// A daemon thread, so that a session loop still running cannot keep the JVM alive.
		Thread session = new Thread(sc::processRequests, "session");
		session.setDaemon(true);
		session.start();
		send("READY\tuserId=alice");
		// Audit messages are turned on for the whole class; the APORT checks below rely on this.
		send("AUDIT\tenabled=true");
		await(() -> !server.received(key, "READY").isEmpty() && sc.isConnected());
	}

	@AfterAll
	static void logout() {
		if (sc != null) {
			// Message processing is stopped before shutdown.
			sc.stopProcessingMessages();
			sc.shutdown();
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "HTTP", "oldHTTP", "HTTPS" })
	void loginThroughHttpTunnel(String method) {
		String key = newKey();
		// An HTTP tunnel needs a real local port.
		TestSc tunnelSc = new TestSc(RssUtil.findLocalPort());
		try {
			if (method.equals("oldHTTP")) {
				// The old method with no alternate modes, so INIT has to report "oldHTTP" rather
				// than a fallback.
				tunnelSc.setProperty("httptunnel.method", "old");
				tunnelSc.setProperty("httptunnel.alternateModes", "false");
			}
			else if (method.equals("HTTPS")) // as ConnectTest does; makeTunnel then reuses the open tunnel
				assertTrue(tunnelSc.cmdSession.makeHTTPTunnel(tunnelSc.cmdSession.getLocalHttpPort(), true, true));
			assertTrue(tunnelSc.login(key));
			assertEquals(0, tunnelSc.getRssLogin().getStatus());
			if (!method.equals("HTTPS"))
				assertTrue(Arrays.asList(server.received(key, "INIT").get(0).split("\t")).contains("tunnelMethod=" + method));
		}
		finally {
			tunnelSc.shutdown();
		}
	}

	@Test
	void forwardLAuditedThenUnforwarded() throws Exception {
		// The device side of the forward echoes one connection back.
		try (ServerSocket device = new ServerSocket(0, 5, LOOPBACK)) {
			Thread echo = new Thread(() -> {
				try (Socket s = device.accept()) {
					s.getInputStream().transferTo(s.getOutputStream());
				}
				catch (IOException e) {
					// closed
				}
			});
			echo.setDaemon(true);
			echo.start();
			int lPort = RssUtil.findLocalPort(), rPort = device.getLocalPort();
			send("FORWARDL\tlocalPort=" + lPort + "\tremoteHost=127.0.0.1\tremotePort=" + rPort + "\tmonitorType=Generic");
			try (Socket s = connect(lPort)) {
				// "ping\n" is 5 bytes each way, hence bytesUp=5 and bytesDown=5 in APORTCLOSE.
				s.getOutputStream().write("ping\n".getBytes(StandardCharsets.US_ASCII));
				assertEquals("ping", reader(s).readLine());
			}
			await(() -> received("APORTOPEN", "mappedPort=" + rPort, "userId=alice"));
			send("UNFORWARDL\tlocalPort=" + lPort);
			await(() -> { // the port is free again (a connection would open another audited one)
				try (ServerSocket free = new ServerSocket(lPort, 1, LOOPBACK)) {
					return true;
				}
				catch (IOException e) {
					return false;
				}
			});
			// the generic audit holds a closed port 5 seconds before it reports it
			await(() -> received("APORTCLOSE", "mappedPort=" + rPort, "userId=alice", "bytesUp=5", "bytesDown=5"));
		}
	}

	@Test
	void forwardRWithFtpMonitorRewritesPort() throws Exception {
		try (ServerSocket ftpServer = new ServerSocket(0, 5, LOOPBACK)) {
			ftpServer.setSoTimeout(10000);
			int rPort = RssUtil.findLocalPort();
			// The FTP audit watches PORT and RETR going up and 227 replies coming down.
			send("FORWARDR\tlocalPort=" + ftpServer.getLocalPort() + "\tremotePort=" + rPort + "\tmonitorType=FTPAudit\tmonitorUp=PORT,RETR\tmonitorDown=227");
			try (Socket client = connect(rPort); Socket ftp = ftpServer.accept()) {
				// The port in PORT is 4*256+5 = 1029. Only the address is rewritten, to 127,0,0,1.
				client.getOutputStream().write("PORT 10,1,2,3,4,5\r\nRETR a.txt\r\n".getBytes(StandardCharsets.US_ASCII));
				BufferedReader in = reader(ftp);
				assertEquals("PORT 127,0,0,1,4,5", in.readLine());
				assertEquals("RETR a.txt", in.readLine());
				// a passive reply goes to the server for its fix-up, which it writes back through that channel (SENDMSG)
				ftp.getOutputStream().write("227 Entering Passive Mode (10,1,2,3,4,5)\r\n".getBytes(StandardCharsets.US_ASCII));
				// The server is asked to fix the passive reply, which holds the same port, 1029.
				await(() -> received("FTPFIXREQ", "ftpMode=Passive", "port=1029"));
				String fixReq = server.received(key, "FTPFIXREQ").get(0);
				send("SENDMSG\twriteToServer=true\tmessage=227 Entering Passive Mode (127,0,0,1,4,5)\t"
						+ fixReq.replaceAll(".*\t(channelID=\\d+).*", "$1"));
				assertEquals("227 Entering Passive Mode (127,0,0,1,4,5)", reader(client).readLine());
			}
			await(() -> received("APORTOPEN", "mappedPort=" + rPort));
			// RETR a.txt is reported with a leading slash, as "/a.txt".
			await(() -> received("APORTFILE", "mappedPort=" + rPort, "accessType=FETCH", "filename=/a.txt"));
		}
	}

	@Test
	void udpForwardReachesEcho() throws Exception {
		int uPort;
		// Finds a free UDP port and closes the probe, so the forward can bind that port.
		try (DatagramSocket probe = new DatagramSocket(0, LOOPBACK)) {
			uPort = probe.getLocalPort();
		}
		send("FORWARDL\tlocalPort=" + uPort + "\tremoteHost=127.0.0.1\tremotePort=5353\tprotocol=UDP");
		try (DatagramSocket client = new DatagramSocket(0, LOOPBACK)) {
			// 200 ms per receive, so each await round sends again; the first packets may arrive
			// before the forward listens.
			client.setSoTimeout(200);
			byte[] ping = "ping".getBytes(StandardCharsets.US_ASCII);
			DatagramPacket answer = new DatagramPacket(new byte[16], 16);
			await(() -> {
				try {
					client.send(new DatagramPacket(ping, ping.length, LOOPBACK, uPort));
					client.receive(answer);
					return true;
				}
				catch (IOException e) {
					return false;
				}
			});
			assertEquals("ping", new String(answer.getData(), 0, answer.getLength(), StandardCharsets.US_ASCII));
		}
		// length=4 is "ping".
		assertTrue(received("UDP", "mappedPort=5353", "length=4"));
	}

	@Test
	void udpPacketThatCannotBeSentDropsOnlyItself() throws Exception {
		try (ServerSocket proxy = new ServerSocket(0, 1, LOOPBACK); DatagramSocket device = new DatagramSocket(0, LOOPBACK)) {
			Thread service = new Thread(() -> { // a UDP proxy service that sends one packet for a host that doesn't resolve, then one for the device
				try (Socket s = proxy.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					// The service's side of the opening exchange: read an int, answer 1, read a
					// string.
					in.readInt();
					out.writeInt(1);
					new UdpDatagramPacket().readString(in);
					// A name under ".invalid" does not resolve, so only the first packet cannot be
					// sent.
					for (String host : new String[] { "nosuchhost.invalid", "127.0.0.1" }) {
						UdpDatagramPacket packet = new UdpDatagramPacket(0, "alice", host, 5353);
						packet.setRemoteHost(host);
						packet.setRemotePort(device.getLocalPort());
						packet.setPacketData("ping".getBytes(StandardCharsets.US_ASCII));
						packet.send(out);
					}
					// Blocks until the session closes the socket.
					in.read(); // until the session ends
				}
				catch (IOException e) {
					// closed
				}
			});
			service.setDaemon(true);
			service.start();
			UdpSession udp = new UdpSession(sc.getSession().getSession(), "service", String.valueOf(proxy.getLocalPort()));
			try {
				udp.setPortForwardingR("127.0.0.1", 0, "127.0.0.1", 0);
				DatagramPacket ping = new DatagramPacket(new byte[16], 16);
				device.setSoTimeout(15000);
				device.receive(ping);
				// The second packet still arrives after the first one failed.
				assertEquals("ping", new String(ping.getData(), 0, ping.getLength(), StandardCharsets.US_ASCII));
			}
			finally {
				udp.disconnect();
			}
		}
	}

	@Test
	void failedKeyRotationKeepsTheNewKeyOutOfTheLog(@TempDir Path dir) {
		ListAppender<ILoggingEvent> logged = new ListAppender<>();
		logged.start();
		// The cast needs logback as the SLF4J binding, so that an appender can be attached.
		ch.qos.logback.classic.Logger logger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(TestSc.class);
		logger.addAppender(logged);
		try {
			TestSc rotating = new TestSc(0);
			// The parent directory does not exist, so writing the new key fails.
			rotating.setProperty("keyFile.connectUser", dir.resolve("missing").resolve(".ck").toString());
			rotating.setProperty("newCk", "NEW-PRIVATE-KEY");
			assertFalse(rotating.handleKeyRotation());
			assertTrue(logged.list.stream().anyMatch(e -> e.getFormattedMessage().startsWith("Error writing new connect key")));
			// Neither the error nor any other message may contain the new key.
			assertTrue(logged.list.stream().noneMatch(e -> e.getFormattedMessage().contains("NEW-PRIVATE-KEY")));
		}
		finally {
			// Detached, so later tests do not write into this list.
			logger.detachAppender(logged);
		}
	}

	private static String newKey() {
		return (String) server.addKey("sc", null, 0, null, null).get("key");
	}

	private static void send(String line) {
		assertTrue(server.send(key, line, server.getScPort()), line);
	}

	/** Whether the server received the command with all these name=value fields. */
	private static boolean received(String command, String... fields) {
		// Fields are compared whole, not as substrings, so "mappedPort=5" does not match
		// "mappedPort=5900".
		return server.received(key, command).stream().anyMatch(line -> Arrays.asList(line.split("\t")).containsAll(Arrays.asList(fields)));
	}

	/** Connects to a forward once it listens. */
	private static Socket connect(int port) throws Exception {
		Socket[] socket = new Socket[1];
		await(() -> {
			try {
				// Retried until the forward listens.
				socket[0] = new Socket(LOOPBACK, port);
				return true;
			}
			catch (IOException e) {
				return false;
			}
		});
		socket[0].setSoTimeout(10000);
		return socket[0];
	}

	private static BufferedReader reader(Socket s) throws IOException {
		s.setSoTimeout(10000);
		return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// 15 s limit, polling every 50 ms.
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(50))
			assertTrue(System.currentTimeMillis() < end, "timed out");
	}
}
