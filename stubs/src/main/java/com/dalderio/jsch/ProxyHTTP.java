// Stand-in for com.dalderio.jsch.ProxyHTTP of the maker's JSch fork (not served): the served com.github.mwiede:jsch
// ProxyHTTP (HTTP CONNECT proxy, optional basic authentication).
package com.dalderio.jsch;

public class ProxyHTTP extends com.jcraft.jsch.ProxyHTTP implements Proxy {
	public ProxyHTTP(String proxyHost, int proxyPort) {
		super(proxyHost, proxyPort);
	}
}
