package rss.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalderio.util.RssUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import standin.StandInFixture;
import standin.StandInServer;

/** The gateway's connection manager against the stand-in server: registers, logs in as rss_gateway, hands the server's commands to its callbacks. */
class SleConnectionManagerTest {
	/**
	 * Every callback records its call here. The test polls the queue to wait for commands handled
	 * on the manager's threads.
	 */
	private final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

	private final SleConnectionManagerCallbacks callbacks = new SleConnectionManagerCallbacks() {
		@Override
		public boolean connect(String permKey, String serverLocalInterface, byte[] ckValue) {
			// Always true, since adding to an unbounded queue succeeds, so every command counts as
			// handled. The "CK" bytes decode the same in any ASCII-based charset.
			return calls.add("connect " + permKey + " " + serverLocalInterface + " " + new String(ckValue));
		}

		@Override
		public boolean appCreate(String appName, int siteId, String permKey) {
			return calls.add("appCreate " + appName + " " + siteId + " " + permKey);
		}

		@Override
		public boolean appDelete(String permKey) {
			return calls.add("appDelete " + permKey);
		}

		@Override
		public boolean unregister() {
			return calls.add("unregister");
		}
	};

	@Test
	void registersLogsInAndHandsCommandsToCallbacks(@TempDir Path dir) throws Exception {
		StandInServer server = StandInFixture.server();
		Map<String, Object> gateway = server.addKey("gateway", null, 0, null, null);
		String key = (String) gateway.get("key");
		int port = server.getConnectionManagerPort();
		// Only the registration key file is written in advance. The manager must create .ck and
		// .khf itself.
		Files.writeString(dir.resolve(".rk"), (String) gateway.get("rk"));
		Properties props = new Properties(); // as the Gatekeeper's RssScProperties gives them
		props.setProperty("serverHost", "127.0.0.1");
		props.setProperty("keyFile.regUser", dir.resolve(".rk").toString());
		props.setProperty("keyFile.connectUser", dir.resolve(".ck").toString());
		props.setProperty("knownHostsFile", dir.resolve(".khf").toString());
		props.setProperty("sleConnectMgrPort", String.valueOf(port));
		props.setProperty("sleConnectMgrLPort", "0");
		props.setProperty("serverPort", String.valueOf(server.getScPort()));
		// A free local port, so parallel runs don't collide on a fixed one.
		props.setProperty("serverLPort", String.valueOf(RssUtil.findLocalPort()));
		// A thread-safe list, because the manager edits it on its own thread while the test reads
		// it.
		List<String> appKeys = new CopyOnWriteArrayList<>(List.of("app1"));
		SleConnectionManager manager = new SleConnectionManager(callbacks, key, props, LoggerFactory.getLogger(SleConnectionManager.class));
		manager.setTestMode(true);
		manager.setKeyList(appKeys);
		assertTrue(manager.start(true));
		try {
			await(manager::isConnected);
			assertTrue(Files.exists(dir.resolve(".ck")));
			// The known-hosts file must hold exactly the server's host key. Trimmed in case of a
			// line ending.
			assertEquals(server.getHostKey(), Files.readString(dir.resolve(".khf")).trim());
			assertTrue(server.received(key, "SSH").stream().anyMatch(l -> l.contains("user=rss_gateway") && l.contains("accepted=true")));
			assertTrue(server.received(key, "KEYLIST").get(0).contains("keys=app1"));
			await(() -> !server.received(key, "NOP").isEmpty()); // the keep-alive

			// Commands are sent as a name followed by tab-separated name=value pairs.
			assertTrue(server.send(key, "CONNECT\tpermKey=qc1\tserverLocalInterface=127.0.0.2\tckValue=CK", port));
			assertEquals("connect qc1 127.0.0.2 CK", calls.poll(10, TimeUnit.SECONDS));
			assertTrue(server.send(key, "APPCREATE\tappName=App\tsiteId=7\tpermKey=app2", port));
			assertEquals("appCreate App 7 app2", calls.poll(10, TimeUnit.SECONDS));
			await(() -> appKeys.contains("app2")); // added once the callback has answered
			assertTrue(server.send(key, "APPDELETE\tpermKey=app2", port));
			assertEquals("appDelete app2", calls.poll(10, TimeUnit.SECONDS));
			assertFalse(appKeys.contains("app2"));
			// Without a key list, create and delete must still reach the callbacks.
			manager.setKeyList(null); // a manager given no key list
			assertTrue(server.send(key, "APPCREATE\tappName=App\tsiteId=8\tpermKey=app3", port));
			assertEquals("appCreate App 8 app3", calls.poll(10, TimeUnit.SECONDS));
			assertTrue(server.send(key, "APPDELETE\tpermKey=app3", port));
			assertEquals("appDelete app3", calls.poll(10, TimeUnit.SECONDS));
			assertTrue(server.send(key, "UNREGISTER", port));
			assertEquals("unregister", calls.poll(10, TimeUnit.SECONDS));
		}
		finally {
			// Stopped in finally, so its threads and sockets don't outlive a failed test.
			manager.stop();
		}
	}

	/**
	 * Checks every 50 ms and fails with "timed out" after about 15 s.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(50))
			assertTrue(System.currentTimeMillis() < end, "timed out");
	}
}
