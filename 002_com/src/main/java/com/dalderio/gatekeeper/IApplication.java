package com.dalderio.gatekeeper;

/**
 * Application that can be started by the gatekeeper.
 */
public interface IApplication {
	
    /**
     * Starts the application; the session key is passed as raw bytes.
     */
    public boolean start(String serverLocalInterface, byte[] sessionPrivateKey);
}
