// Stand-in for com.enexity.tunnelhttp.client.TunnelHttpClient, the HTTP/HTTPS tunnel client of the "new method" (not served).
// It listens on a local port (on the listen address if one is set, else on all interfaces) and carries each accepted
// TCP connection over plain HTTP(S) POST requests to the tunnel URL, whose other end is the stand-in server's
// standin.TunnelHandler:
//   ?op=open           -> 200, body = connection id (the far end has connected to its SSH port)
//   ?op=write&id=ID    -> the request body is written to the far connection; 200
//   ?op=read&id=ID     -> waits a few seconds for data: 200 with the bytes, 204 if none yet, 410 once the far side closed
//   ?op=close&id=ID    -> closes the far connection; 200
// (410 also answers an unknown id.) Requests go through http.proxyHost/http.proxyPort when they are set (https too) and
// the default java.net.Authenticator; a 407 from the proxy sets getAuthFailed().
// HTTPS: this tunnel trusts any server certificate and host name, as the stand-in server's certificate is self-signed.
package com.enexity.tunnelhttp.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TunnelHttpClient {
	private static final Logger log = LoggerFactory.getLogger(TunnelHttpClient.class);
	private static SSLSocketFactory trustAll;

	private final int localPort;
	private final URL url;
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
	private String listenAddress;
	private boolean debug;
	private volatile boolean authFailed;
	private ServerSocket server;

	public TunnelHttpClient(int localPort, URL url) {
		this.localPort = localPort;
		this.url = url;
	}

	public void setListenAddress(String listenAddress) {
		this.listenAddress = listenAddress;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void startup() throws IOException {
		server = new ServerSocket(localPort, 50, listenAddress == null ? null : InetAddress.getByName(listenAddress)); // null: all interfaces
		ServerSocket listening = server;
		thread("Tunnel " + localPort, () -> {
			try {
				while (true) {
					Socket local = listening.accept();
					thread("Tunnel " + localPort + " connection", () -> carry(local));
				}
			}
			catch (IOException e) {
				close(listening); // shut down
			}
		});
	}

	public void shutdown() {
		close(server);
		for (Socket s : sockets)
			close(s);
	}

	public boolean getIsHttps() {
		return "https".equalsIgnoreCase(url.getProtocol());
	}

	public boolean getAuthFailed() {
		return authFailed;
	}

	/** The local address this machine uses toward the tunnel server (or the proxy); null if it can't be told. */
	public InetAddress getLocalAddress() {
		java.net.Proxy proxy = proxy();
		try (DatagramSocket probe = new DatagramSocket()) {
			probe.connect(proxy.type() == java.net.Proxy.Type.DIRECT
					? new InetSocketAddress(url.getHost(), url.getPort() > 0 ? url.getPort() : url.getDefaultPort()) : proxy.address());
			return probe.getLocalAddress();
		}
		catch (IOException | RuntimeException e) {
			return null;
		}
	}

	private void carry(Socket local) {
		sockets.add(local);
		String id = null;
		try {
			id = new String(request("open", null, new byte[0], 0), StandardCharsets.US_ASCII);
			if (debug)
				log.info("Tunnel connection " + id + " opened to " + url);
			String tunnelId = id;
			OutputStream out = local.getOutputStream();
			thread("Tunnel " + id + " read", () -> {
				try {
					for (byte[] data; (data = request("read", tunnelId, new byte[0], 0)) != null; ) {
						out.write(data);
						out.flush();
					}
				}
				catch (IOException e) {
					log.debug("Tunnel read ended: " + e);
				}
				close(local);
			});
			InputStream in = local.getInputStream();
			byte[] buf = new byte[65536];
			for (int n; (n = in.read(buf)) >= 0; )
				if (request("write", id, buf, n) == null)
					break;
		}
		catch (IOException e) {
			log.info("Tunnel connection to " + url + " failed: " + e);
		}
		close(local);
		sockets.remove(local);
		if (id != null) {
			try {
				request("close", id, new byte[0], 0);
			}
			catch (IOException e) {
				log.debug("Tunnel close failed: " + e);
			}
			if (debug)
				log.info("Tunnel connection " + id + " closed");
		}
	}

	/** One tunnel request: answers the body of a 200, nothing for a 204, null for a 410. */
	private byte[] request(String op, String id, byte[] body, int len) throws IOException {
		URL u = new URL(url + "?op=" + op + (id == null ? "" : "&id=" + id));
		HttpURLConnection c = (HttpURLConnection) u.openConnection(proxy());
		if (c instanceof HttpsURLConnection) {
			((HttpsURLConnection) c).setSSLSocketFactory(trustAll());
			((HttpsURLConnection) c).setHostnameVerifier((host, session) -> true);
		}
		c.setConnectTimeout(30000);
		c.setReadTimeout(60000);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		int code;
		try {
			try (OutputStream out = c.getOutputStream()) {
				out.write(body, 0, len);
			}
			code = c.getResponseCode();
		}
		catch (IOException e) {
			if (String.valueOf(e.getMessage()).contains(" 407")) // HTTPS: the proxy refused the CONNECT
				authFailed = true;
			throw e;
		}
		if (code == HttpURLConnection.HTTP_PROXY_AUTH) {
			authFailed = true;
			throw new IOException("Proxy authentication required");
		}
		if (code == HttpURLConnection.HTTP_GONE)
			return null;
		if (code == HttpURLConnection.HTTP_NO_CONTENT)
			return new byte[0];
		if (code != HttpURLConnection.HTTP_OK)
			throw new IOException("Tunnel " + op + ": HTTP " + code);
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private static java.net.Proxy proxy() {
		String host = System.getProperty("http.proxyHost");
		if (host == null || host.isEmpty())
			return java.net.Proxy.NO_PROXY;
		return new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(host, Integer.getInteger("http.proxyPort", 80)));
	}

	private static synchronized SSLSocketFactory trustAll() throws IOException {
		if (trustAll == null) {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new X509TrustManager() {
					@Override
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					@Override
					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} }, null);
				trustAll = context.getSocketFactory();
			}
			catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}
		return trustAll;
	}

	private static void close(java.io.Closeable c) {
		try {
			if (c != null)
				c.close();
		}
		catch (IOException e) {
			// already closed
		}
	}

	private static void thread(String name, Runnable run) {
		Thread t = new Thread(run, name);
		t.setDaemon(true);
		t.start();
	}
}
