// Stand-in for com.dalderio.jsch.Monitor of the maker's JSch fork (not served): what a Session hands each port forward
// set up after Session.setMonitor; it holds the callback, the up/down line patterns (comma-separated, case-insensitive)
// and, during the close callback, the byte counts of the connection being closed.
package com.dalderio.jsch;

public class Monitor {
	public boolean forftpdata = false;
	private MonitorCallback callback;
	private String[] upPatterns = new String[0];
	private String[] downPatterns = new String[0];
	private int upBytes, downBytes;

	public void setCallback(MonitorCallback callback) {
		this.callback = callback;
	}

	public void setForFtpData() {
		forftpdata = true;
	}

	public void setUpPatterns(String patterns) {
		upPatterns = split(patterns);
	}

	public void setDownPatterns(String patterns) {
		downPatterns = split(patterns);
	}

	/** Bytes sent from the SSH channel to the local socket by the connection being closed. */
	public int up_bytes() {
		return upBytes;
	}

	/** Bytes sent from the local socket into the SSH channel by the connection being closed. */
	public int down_bytes() {
		return downBytes;
	}

	String[] patterns(boolean up) {
		return up ? upPatterns : downPatterns;
	}

	synchronized boolean call(byte[] selection, String pattern, boolean upDown, int channelID, String ipAddress) {
		return callback == null || callback.Callback(this, selection, pattern, upDown, channelID, ipAddress);
	}

	synchronized void closed(int channelID, String ipAddress, long up, long down) {
		upBytes = (int) up;
		downBytes = (int) down;
		call(null, null, true, channelID, ipAddress);
	}

	private static String[] split(String patterns) {
		if (patterns == null)
			return new String[0];
		return java.util.Arrays.stream(patterns.split(",")).map(String::trim).filter(p -> !p.isEmpty()).toArray(String[]::new);
	}
}
