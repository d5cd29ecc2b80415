// Stand-in for com.dalderio.jsch.Proxy of the maker's JSch fork (not served): the served com.github.mwiede:jsch Proxy.
package com.dalderio.jsch;

public interface Proxy extends com.jcraft.jsch.Proxy {
}
