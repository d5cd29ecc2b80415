// Stand-in for com.dalderio.jsch.Logger of the maker's JSch fork (not served): the served com.github.mwiede:jsch Logger.
package com.dalderio.jsch;

public interface Logger extends com.jcraft.jsch.Logger {
}
