// Stand-in for com.dalderio.jsch.MonitorCallback of the maker's JSch fork (not served).
// Called by Session for each forwarded connection made under a Monitor: on open (selection null, channelID -1),
// on close (selection null, the connection's channelID) and for each line starting with one of the monitor's
// up/down patterns (selection = the line with its CRLF, pattern = the pattern it starts with, upDown = true when the
// line goes from the SSH channel toward the local socket); answering false drops the line.
// IPaddress is the local address of the connection's local socket.
package com.dalderio.jsch;

public interface MonitorCallback {
	boolean Callback(Monitor monitor, byte[] selection, String pattern, boolean upDown, int channelID, String IPaddress);
}
