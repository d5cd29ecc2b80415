/*
 * Implements IJSchSession by passing each call unchanged to the wrapped Session. Only the two
 * setPortForwardingL overloads that take a BindCallback add behaviour: they turn the throwing call
 * into a callback report. getSession exposes the wrapped object for callers that need methods
 * outside the interface.
 */
package rss.scbase;

import com.dalderio.jsch.Channel;
import com.dalderio.jsch.JSchException;
import com.dalderio.jsch.Monitor;
import com.dalderio.jsch.Proxy;
import com.dalderio.jsch.Session;
import com.dalderio.jsch.UserInfo;

import java.net.InetAddress;

public class JSchSession implements IJSchSession {
	
	/**
	 * Final, so the wrapped session cannot be replaced after construction; every method here
	 * delegates to it.
	 */
	protected final Session	session;
	
	public JSchSession(Session session) {
		this.session = session;
	}

	public Session getSession() { return session; }

	public void connect(int timeout) throws JSchException {
		session.connect(timeout);
	}

	public void disconnect() {
		session.disconnect();

	}

	public boolean isConnected() {
		return session.isConnected();
	}
	
	public InetAddress getLocalAddress() {
		return session.getLocalAddress();
	}
	
	public Channel openChannel(String type) throws JSchException {
		return session.openChannel(type);
	}

	public void setMonitor(Monitor newMonitor) {
		session.setMonitor(newMonitor);
	}
	
	public void delPortForwardingL(int lport) throws Exception {
		session.delPortForwardingL(lport);
	}
	public void delPortForwardingL(String bind_address, int lport) throws Exception {
		session.delPortForwardingL(bind_address, lport);
	}

	public int setPortForwardingL(int lport, String hostname, int port) throws Exception {
		return session.setPortForwardingL(lport, hostname, port);
	}

	/**
	 * Synchronous: the callback runs on the caller's thread before this returns, and the bound
	 * port returned by the session is dropped. Any Exception, runtime ones included, goes to the
	 * callback. An exception thrown by bindStatus(null) is also caught, so the callback is then
	 * called a second time with that exception.
	 */
	public void setPortForwardingL(int lport, String hostname, int port, BindCallback bindCallback) {
		try {
			session.setPortForwardingL(lport, hostname, port);
			bindCallback.bindStatus(null);
		}
		catch (Exception e) {
			bindCallback.bindStatus(e);
		}
	}
	
	public int setPortForwardingL(String bind_address, int lport, String hostname, int port) throws Exception {
		return session.setPortForwardingL(bind_address, lport, hostname, port);
	}

	/**
	 * Same callback contract as the overload without a bind address: null on success, the caught
	 * exception otherwise, and a second call if the success callback throws.
	 */
	public void setPortForwardingL(String bind_address, int lport, String hostname, int port, BindCallback bindCallback) {
		try {
			session.setPortForwardingL(bind_address, lport, hostname, port);
			bindCallback.bindStatus(null);
		}
		catch (Exception e) {
			bindCallback.bindStatus(e);
		}
	}

	public void writeToServer(int chID, byte [] data, int start, int len) {
		session.writeToServer(chID, data, start, len);
	}
	
	public void insertMessage(int chID, byte [] data, int start, int len) {
		session.insertMessage(chID, data, start, len);
	}

	/**
	 * The parameter names differ from the interface's, but the order matches: the remote bind
	 * address and port come first, then the local host and port the traffic is sent to.
	 */
	public void setPortForwardingR(String remoteAddr, int remotePort, String localAddr, int localPort) throws JSchException {
		session.setPortForwardingR(remoteAddr, remotePort, localAddr, localPort);
	}
	
	public void delPortForwardingR(int remotePort) throws JSchException {
		session.delPortForwardingR(remotePort);
	}
	
	public void setServerAliveInterval(int interval) throws JSchException {
		session.setServerAliveInterval(interval);
	}
	
    public void setProxy(Proxy proxy) {
      session.setProxy(proxy);
    }
    
    public void setUserInfo(UserInfo userInfo) {
    	session.setUserInfo(userInfo);
    }
}
