// Stand-in for com.dalderio.jsch.JSch of the maker's JSch fork (not served): thin class over the served
// com.github.mwiede:jsch JSch; its sessions are com.dalderio.jsch.Session (monitored port forwards).
package com.dalderio.jsch;

import java.io.InputStream;
import java.util.Hashtable;

public class JSch {
	private final com.jcraft.jsch.JSch jsch = new com.jcraft.jsch.JSch();

	public static void setLogger(Logger logger) {
		com.jcraft.jsch.JSch.setLogger(logger);
	}

	public static void setConfig(String key, String value) {
		com.jcraft.jsch.JSch.setConfig(key, value);
	}

	public static void setConfig(Hashtable<String, String> config) {
		com.jcraft.jsch.JSch.setConfig(config);
	}

	public void setKnownHosts(InputStream stream) throws JSchException {
		try {
			jsch.setKnownHosts(stream);
		}
		catch (com.jcraft.jsch.JSchException e) {
			throw new JSchException(e.getMessage(), e);
		}
	}

	public void addIdentity(String prvkey) throws JSchException {
		try {
			jsch.addIdentity(prvkey);
		}
		catch (com.jcraft.jsch.JSchException e) {
			throw new JSchException(e.getMessage(), e);
		}
	}

	public void addIdentity(String name, byte[] prvkey, byte[] pubkey, byte[] passphrase) throws JSchException {
		try {
			jsch.addIdentity(name, prvkey, pubkey, passphrase);
		}
		catch (com.jcraft.jsch.JSchException e) {
			throw new JSchException(e.getMessage(), e);
		}
	}

	public Session getSession(String user, String host, int port) throws JSchException {
		try {
			return new Session(jsch.getSession(user, host, port));
		}
		catch (com.jcraft.jsch.JSchException e) {
			throw new JSchException(e.getMessage(), e);
		}
	}
}
