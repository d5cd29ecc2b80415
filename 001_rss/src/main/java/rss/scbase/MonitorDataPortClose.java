/*
 * Monitor callback for an FTP data port that tells the server, through RssLogin, when the data
 * connection closes, sending that notice at most once per instance. Input streams pass through
 * unchanged and the server socket is ignored.
 */
package rss.scbase;

import com.dalderio.jsch.Monitor;
import com.dalderio.jsch.MonitorCallback;

import java.io.InputStream;
import java.net.Socket;

import rss.message.RssLogin;

public class MonitorDataPortClose implements MonitorCallback {
		
	RssLogin rssLogin;
	String mappedPortStr;
	String otherPortStr;
	boolean triggered = false;
	
	
	public MonitorDataPortClose(RssLogin login, String remotePortStr, String poolPortStr) {
		this.rssLogin = login;
		this.mappedPortStr = remotePortStr;
		this.otherPortStr = poolPortStr;
	}

	public void setServerSocket(Socket socket) {
	
	}
	
	public InputStream HookInputStream(int chid, String host, int port, InputStream s) {
		return s;
	}
	
	public boolean Callback(Monitor monitor, byte[] selection,
	    String pattern,
	    boolean up_flow,
	    int channelID,
	    String IPaddress) {
	 		
        // Data port closed: notify the server once
		if (selection == null) {
			// A null selection with channel id -1 is the connect-begin callback, as
			// MonitorFTPAudit treats it, so only other ids count as a close; triggered stops
			// repeat notices.
			if (channelID != -1 && !triggered) {
			    rssLogin.sendFTPDataClose(mappedPortStr, otherPortStr);
			    triggered = true;
			}
		}
		// Returns true on every path; MonitorFTPAudit returns false only for messages it consumes,
		// so nothing is consumed here.
		return true;
	}
	
}
