// Stand-in for com.dalderio.jsch.UserInfo of the maker's JSch fork (not served): the served com.github.mwiede:jsch UserInfo.
package com.dalderio.jsch;

public interface UserInfo extends com.jcraft.jsch.UserInfo {
}
