// Stand-in for com.dalderio.jsch.JSchException of the maker's JSch fork (not served): the fork's checked exception,
// here carrying the served com.github.mwiede:jsch exception it wraps.
package com.dalderio.jsch;

public class JSchException extends Exception {
	private static final long serialVersionUID = 1L;

	public JSchException(String message, Throwable cause) {
		super(message, cause);
	}
}
