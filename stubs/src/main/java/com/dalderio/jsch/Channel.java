// Stand-in for com.dalderio.jsch.Channel of the maker's JSch fork (not served): wraps a served com.github.mwiede:jsch channel.
package com.dalderio.jsch;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Channel {
	protected final com.jcraft.jsch.Channel channel;

	Channel(com.jcraft.jsch.Channel channel) {
		this.channel = channel;
	}

	public InputStream getInputStream() throws IOException {
		return channel.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return channel.getOutputStream();
	}

	public void connect() throws JSchException {
		try {
			channel.connect();
		}
		catch (com.jcraft.jsch.JSchException e) {
			throw new JSchException(e.getMessage(), e);
		}
	}

	public void disconnect() {
		channel.disconnect();
	}

	public boolean isConnected() {
		return channel.isConnected();
	}

	public boolean isClosed() {
		return channel.isClosed();
	}
}
