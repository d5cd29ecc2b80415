// Stand-in for com.dalderio.jsch.ChannelSubsystem of the maker's JSch fork (not served): wraps the served
// com.github.mwiede:jsch "subsystem" channel.
package com.dalderio.jsch;

public class ChannelSubsystem extends Channel {
	ChannelSubsystem(com.jcraft.jsch.ChannelSubsystem channel) {
		super(channel);
	}

	public void setSubsystem(String subsystem) {
		((com.jcraft.jsch.ChannelSubsystem) channel).setSubsystem(subsystem);
	}
}
