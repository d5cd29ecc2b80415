/*
 * Abstracts an SSH session: connecting, local and remote port forwarding, opening channels,
 * monitoring, keep-alive, proxy and user info, plus raw writes and message injection on a channel
 * chosen by id. The local-forwarding overloads that take a BindCallback report bind success or
 * failure through the callback instead of throwing.
 */
package rss.scbase;

import com.dalderio.jsch.Channel;
import com.dalderio.jsch.JSchException;
import com.dalderio.jsch.Monitor;
import com.dalderio.jsch.Proxy;
import com.dalderio.jsch.UserInfo;

import java.net.InetAddress;

public interface IJSchSession {
	void connect(int timeout) throws JSchException;
	void disconnect();
	boolean isConnected();
	int setPortForwardingL(int lport, String host, int rport) throws Exception;
	void setPortForwardingL(int lport, String hostname, int port, BindCallback bindCallback);
	int setPortForwardingL(String bind_address, int lport, String host, int rport) throws Exception;
	void setPortForwardingL(String bind_address, int lport, String hostname, int port, BindCallback bindCallback);
	void delPortForwardingL(int lport) throws Exception;
	void delPortForwardingL(String bind_address, int lport) throws Exception;
	void setPortForwardingR(String bind_address, int rport, String host, int lport) throws JSchException;
	void delPortForwardingR(int rport) throws JSchException;
	InetAddress getLocalAddress();
	Channel openChannel(String type) throws JSchException;
	void setMonitor(Monitor newMonitor);
	void setServerAliveInterval(int interval) throws JSchException;
	void setProxy(Proxy proxy);
	void setUserInfo(UserInfo userInfo);
	void writeToServer(int chID, byte[] data, int start, int len);
	void insertMessage(int chID, byte[] data, int start, int len);
	
	public interface BindCallback {
		/**
		 * JSchSession passes null when the bind succeeded and the caught exception when it failed.
		 */
		void bindStatus(Exception e);
	}
}
