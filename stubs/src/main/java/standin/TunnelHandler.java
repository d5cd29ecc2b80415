// Stand-in server: the far end of the HTTP tunnels of the stand-in com.enexity.tunnelhttp.client.TunnelHttpClient
// (mounted at /tunnelhttp/tunnel) and ro.architekt.httptunnel.client.ClientProxy (/httptunnel/tunnel). Each tunnel
// connection is a TCP connection to the SSH port; the protocol (op=open|write|read|close, id=...) is described in
// TunnelHttpClient. A read waits up to POLL_MILLIS, so the HttpServer needs an executor with several threads.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TunnelHandler implements HttpHandler {
	private static final int POLL_MILLIS = 10000;

	private final String sshHost;
	private final int sshPort;
	private final Map<String, Socket> connections = new ConcurrentHashMap<>();

	public TunnelHandler(String sshHost, int sshPort) {
		this.sshHost = sshHost;
		this.sshPort = sshPort;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
			byte[] body = exchange.getRequestBody().readAllBytes();
			String op = String.valueOf(query.get("op"));
			if (op.equals("open")) {
				open(exchange);
				return;
			}
			String id = String.valueOf(query.get("id"));
			Socket socket = connections.get(id);
			if (socket == null) {
				reply(exchange, 410, null);
				return;
			}
			switch (op) {
				case "write":
					try {
						socket.getOutputStream().write(body);
						reply(exchange, 200, null);
					}
					catch (IOException e) {
						close(id);
						reply(exchange, 410, null);
					}
					break;
				case "read":
					byte[] buf = new byte[65536];
					int n;
					try {
						n = socket.getInputStream().read(buf);
					}
					catch (SocketTimeoutException e) {
						reply(exchange, 204, null);
						break;
					}
					catch (IOException e) {
						n = -1;
					}
					if (n < 0) {
						close(id);
						reply(exchange, 410, null);
					}
					else
						reply(exchange, 200, Arrays.copyOf(buf, n));
					break;
				case "close":
					close(id);
					reply(exchange, 200, null);
					break;
				default:
					reply(exchange, 400, null);
			}
		}
		finally {
			exchange.close();
		}
	}

	private void open(HttpExchange exchange) throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(sshHost, sshPort), 10000);
			socket.setSoTimeout(POLL_MILLIS);
		}
		catch (IOException e) {
			socket.close();
			reply(exchange, 502, null);
			return;
		}
		String id = UUID.randomUUID().toString();
		connections.put(id, socket);
		reply(exchange, 200, id.getBytes(StandardCharsets.US_ASCII));
	}

	private void close(String id) {
		Socket socket = connections.remove(id);
		try {
			if (socket != null)
				socket.close();
		}
		catch (IOException e) {
			// already closed
		}
	}

	private static void reply(HttpExchange exchange, int code, byte[] data) throws IOException {
		if (data == null || data.length == 0) {
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		exchange.sendResponseHeaders(code, data.length);
		exchange.getResponseBody().write(data);
	}
}
