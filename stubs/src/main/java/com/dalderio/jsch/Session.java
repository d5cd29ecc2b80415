// Stand-in for com.dalderio.jsch.Session of the maker's JSch fork (not served): thin class over the served
// com.github.mwiede:jsch Session. What the fork adds is done here: this class relays the bytes of every port forward
// itself (-L: a local ServerSocket and one direct-tcpip channel per accepted connection; -R: the served JSch's
// forwarded-tcpip channel handed to Forwarded, which connects the local socket), so the Monitor set before a forward
// sees each of its connections: open/close callbacks with byte counts, pattern lines (dropped when the callback answers
// false), insertMessage/writeToServer by channel id. "Up" is what comes out of the SSH channel toward the local socket.
package com.dalderio.jsch;

import com.jcraft.jsch.ChannelDirectTCPIP;
import com.jcraft.jsch.ChannelForwardedTCPIP;
import com.jcraft.jsch.ForwardedTCPIPDaemon;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Session {
	private final com.jcraft.jsch.Session session;
	private final Map<String, LocalForward> localForwards = new ConcurrentHashMap<>();
	private final Map<Integer, Relay> relays = new ConcurrentHashMap<>();
	private volatile Monitor monitor;
	private volatile Socket socket;        // the SSH socket (or the socket to the HTTP proxy)
	private volatile int timeout;

	Session(com.jcraft.jsch.Session session) {
		this.session = session;
		session.setSocketFactory(new com.jcraft.jsch.SocketFactory() {
			@Override
			public Socket createSocket(String host, int port) throws IOException {
				Socket s = new Socket();
				s.connect(new InetSocketAddress(host, port), timeout);
				return socket = s;
			}

			@Override
			public InputStream getInputStream(Socket s) throws IOException {
				return s.getInputStream();
			}

			@Override
			public OutputStream getOutputStream(Socket s) throws IOException {
				return s.getOutputStream();
			}
		});
	}

	public void connect(int timeout) throws JSchException {
		this.timeout = timeout;
		try {
			session.connect(timeout);
		}
		catch (com.jcraft.jsch.JSchException e) {
			throw new JSchException(e.getMessage(), e);
		}
	}

	public void disconnect() {
		for (LocalForward forward : localForwards.values())
			forward.delete();
		localForwards.clear();
		session.disconnect();
		for (Relay relay : relays.values())
			relay.end(true);
	}

	public boolean isConnected() {
		return session.isConnected();
	}

	public InetAddress getLocalAddress() {
		Socket s = socket;
		return s == null ? null : s.getLocalAddress();
	}

	public Channel openChannel(String type) throws JSchException {
		try {
			com.jcraft.jsch.Channel channel = session.openChannel(type);
			if (channel instanceof com.jcraft.jsch.ChannelSubsystem)
				return new ChannelSubsystem((com.jcraft.jsch.ChannelSubsystem) channel);
			return new Channel(channel);
		}
		catch (com.jcraft.jsch.JSchException e) {
			throw new JSchException(e.getMessage(), e);
		}
	}

	/** The monitor given here watches the forwards set up after this call (null: none). */
	public void setMonitor(Monitor monitor) {
		this.monitor = monitor;
	}

	public int setPortForwardingL(int lport, String host, int rport) throws JSchException {
		return setPortForwardingL("127.0.0.1", lport, host, rport);
	}

	/** Listens on bindAddress:lport (0: any free port) and answers the bound port. */
	public int setPortForwardingL(String bindAddress, int lport, String host, int rport) throws JSchException {
		ServerSocket server;
		try {
			if (lport > 0 && localForwards.containsKey(bindAddress(bindAddress).getHostAddress() + ":" + lport))
				throw new JSchException("PortForwardingL: local port " + bindAddress + ":" + lport + " is already registered.", null);
			server = new ServerSocket(lport, 0, bindAddress(bindAddress));
		}
		catch (IOException e) {
			throw new JSchException("PortForwardingL: local port " + bindAddress + ":" + lport + " cannot be bound.", e);
		}
		LocalForward forward = new LocalForward(server, monitor, host, rport);
		localForwards.put(server.getInetAddress().getHostAddress() + ":" + server.getLocalPort(), forward);
		forward.start();
		return server.getLocalPort();
	}

	private void forwardL(Monitor m, Socket local, String host, int rport) {
		try {
			ChannelDirectTCPIP channel = (ChannelDirectTCPIP) session.getStreamForwarder(host, rport);
			channel.setOrgIPAddress(local.getInetAddress().getHostAddress());
			channel.setOrgPort(local.getPort());
			InputStream in = channel.getInputStream();
			OutputStream out = channel.getOutputStream();
			channel.connect(10000);
			new Relay(m, local, channel, in, out).start();
		}
		catch (Exception e) {
			close(local);
		}
	}

	public void delPortForwardingL(int lport) throws JSchException {
		boolean found = false;
		for (String key : localForwards.keySet())
			if (key.endsWith(":" + lport)) {
				localForwards.remove(key).delete();
				found = true;
			}
		if (!found)
			throw new JSchException("PortForwardingL: local port " + lport + " is not registered.", null);
	}

	public void delPortForwardingL(String bindAddress, int lport) throws JSchException {
		LocalForward forward;
		try {
			forward = localForwards.remove(bindAddress(bindAddress).getHostAddress() + ":" + lport);
		}
		catch (IOException e) {
			forward = null;
		}
		if (forward == null)
			throw new JSchException("PortForwardingL: local port " + bindAddress + ":" + lport + " is not registered.", null);
		forward.delete();
	}

	public void setPortForwardingR(String bindAddress, int rport, String host, int lport) throws JSchException {
		try {
			session.setPortForwardingR(bindAddress, rport, Forwarded.class.getName(), new Object[] { this, host, lport, monitor });
		}
		catch (com.jcraft.jsch.JSchException e) {
			throw new JSchException(e.getMessage(), e);
		}
	}

	public void delPortForwardingR(int rport) throws JSchException {
		try {
			session.delPortForwardingR(rport);
		}
		catch (com.jcraft.jsch.JSchException e) {
			throw new JSchException(e.getMessage(), e);
		}
	}

	/** Writes into the SSH channel of forwarded connection chID, as if its local socket had sent it. */
	public void writeToServer(int chID, byte[] foo, int start, int len) {
		Relay relay = relays.get(chID);
		if (relay != null)
			relay.send(relay.toServer, foo, start, len);
	}

	/** Writes to the local socket of forwarded connection chID, as if it had come out of its SSH channel. */
	public void insertMessage(int chID, byte[] foo, int start, int len) {
		Relay relay = relays.get(chID);
		if (relay != null)
			relay.send(relay.toLocal, foo, start, len);
	}

	public void setServerAliveInterval(int interval) throws JSchException {
		try {
			session.setServerAliveInterval(interval);
		}
		catch (com.jcraft.jsch.JSchException e) {
			throw new JSchException(e.getMessage(), e);
		}
	}

	public void setProxy(Proxy proxy) {
		session.setProxy(proxy);
	}

	public void setUserInfo(UserInfo userInfo) {
		session.setUserInfo(userInfo);
	}

	private static InetAddress bindAddress(String address) throws IOException {
		if (address == null || address.equals("localhost"))
			return InetAddress.getByName("127.0.0.1");
		return InetAddress.getByName(address.isEmpty() || address.equals("*") ? "0.0.0.0" : address);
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

	/**
	 * Connects each connection to a remote (-R) forward to its local host and port. Public only because the served
	 * JSch makes one by class name for each such connection; its argument is { session, host, port, monitor }.
	 */
	public static class Forwarded implements ForwardedTCPIPDaemon {
		private ChannelForwardedTCPIP channel;
		private InputStream in;
		private OutputStream out;
		private Object[] arg;

		@Override
		public void setChannel(ChannelForwardedTCPIP channel, InputStream in, OutputStream out) {
			this.channel = channel;
			this.in = in;
			this.out = out;
		}

		@Override
		public void setArg(Object[] arg) {
			this.arg = arg;
		}

		@Override
		public void run() {
			try {
				Socket local = new Socket((String) arg[1], (Integer) arg[2]);
				((Session) arg[0]).new Relay((Monitor) arg[3], local, channel, in, out).start();
			}
			catch (IOException e) {
				close(out);
				channel.disconnect();
			}
		}
	}

	/** A local (-L) forward: accepts connections and relays each through a new direct-tcpip channel. */
	private final class LocalForward extends Thread {
		private final ServerSocket server;
		private final Monitor monitor;
		private final String host;
		private final int rport;

		LocalForward(ServerSocket server, Monitor monitor, String host, int rport) {
			super("PortForwardingL " + server.getLocalPort());
			setDaemon(true);
			this.server = server;
			this.monitor = monitor;
			this.host = host;
			this.rport = rport;
		}

		@Override
		public void run() {
			try {
				while (true) {
					Socket local = server.accept();
					thread(getName() + " open", () -> forwardL(monitor, local, host, rport));
				}
			}
			catch (IOException e) {
				close(server); // closed by delete
			}
		}

		/** Stops listening; the port is free when this returns (a socket closed during accept is freed by that thread). */
		void delete() {
			close(server);
			try {
				join(2000);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** One forwarded connection: relays both ways, tells its monitor. */
	private final class Relay {
		private final Monitor monitor;
		private final Socket local;
		private final com.jcraft.jsch.Channel channel;
		private final InputStream fromServer;
		private final OutputStream toServer;
		private final OutputStream toLocal;
		private final int id;
		private final String ipAddress;
		private long up, down;
		private int running = 2;
		private boolean closed;

		Relay(Monitor monitor, Socket local, com.jcraft.jsch.Channel channel, InputStream fromServer, OutputStream toServer) throws IOException {
			this.monitor = monitor;
			this.local = local;
			this.channel = channel;
			this.fromServer = fromServer;
			this.toServer = toServer;
			this.toLocal = local.getOutputStream();
			this.id = channel.getId();
			this.ipAddress = local.getLocalAddress().getHostAddress();
		}

		void start() throws IOException {
			InputStream fromLocal = local.getInputStream();
			relays.put(id, this);
			if (monitor != null)
				monitor.call(null, null, true, -1, ipAddress);
			thread("Forward " + id + " up", () -> pump(fromServer, toLocal, true));
			thread("Forward " + id + " down", () -> pump(fromLocal, toServer, false));
		}

		private void pump(InputStream in, OutputStream out, boolean upward) {
			LineFilter filter = monitor != null && monitor.patterns(upward).length > 0 ? new LineFilter(out, upward) : null;
			byte[] buf = new byte[32768];
			try {
				for (int n; (n = in.read(buf)) >= 0; ) {
					if (upward)
						up += n;
					else
						down += n;
					if (filter != null)
						filter.feed(buf, n);
					else
						write(out, buf, 0, n);
				}
				if (filter != null)
					filter.finish();
				if (upward)
					local.shutdownOutput();
				else
					toServer.close();
				end(false);
			}
			catch (IOException e) {
				end(true);
			}
		}

		void end(boolean abort) {
			synchronized (this) {
				running--;
				if (closed || (running > 0 && !abort))
					return;
				closed = true;
			}
			relays.remove(id);
			close(local);
			close(toServer);
			if (abort || !(channel instanceof ChannelForwardedTCPIP))
				channel.disconnect(); // a -R channel sends what is left in its pipe (toServer), then disconnects itself
			if (monitor != null)
				monitor.closed(id, ipAddress, up, down);
		}

		void send(OutputStream out, byte[] b, int off, int len) {
			try {
				write(out, b, off, len);
			}
			catch (IOException e) {
				end(true);
			}
		}

		private void write(OutputStream out, byte[] b, int off, int len) throws IOException {
			synchronized (out) {
				out.write(b, off, len);
				out.flush();
			}
		}

		/** Holds back each line that may start with one of the patterns until it is whole, then asks the monitor. */
		private final class LineFilter {
			private final OutputStream out;
			private final boolean upward;
			private final String[] patterns;
			private final ByteArrayOutputStream line = new ByteArrayOutputStream();
			private boolean passing;

			LineFilter(OutputStream out, boolean upward) {
				this.out = out;
				this.upward = upward;
				this.patterns = monitor.patterns(upward);
			}

			void feed(byte[] b, int n) throws IOException {
				int start = 0;
				for (int i = 0; i < n; i++) {
					if (!passing) {
						line.write(b[i]);
						start = i + 1;
						if (b[i] == '\n')
							lineEnd();
						else if (!mayMatch()) {
							finish();
							passing = true;
						}
					}
					else if (b[i] == '\n') {
						write(out, b, start, i + 1 - start);
						start = i + 1;
						passing = false;
					}
				}
				if (passing && start < n)
					write(out, b, start, n - start);
			}

			void finish() throws IOException {
				if (line.size() > 0)
					write(out, line.toByteArray(), 0, line.size());
				line.reset();
			}

			private boolean mayMatch() {
				String s = line.toString(StandardCharsets.ISO_8859_1);
				for (String p : patterns)
					if (s.length() >= p.length() ? s.regionMatches(true, 0, p, 0, p.length()) : p.regionMatches(true, 0, s, 0, s.length()))
						return true;
				return false;
			}

			private void lineEnd() throws IOException {
				byte[] bytes = line.toByteArray();
				line.reset();
				String s = new String(bytes, StandardCharsets.ISO_8859_1);
				for (String p : patterns)
					if (s.regionMatches(true, 0, p, 0, p.length())) {
						if (!monitor.call(bytes, p, upward, id, ipAddress))
							return;
						break;
					}
				write(out, bytes, 0, bytes.length);
			}
		}
	}
}
