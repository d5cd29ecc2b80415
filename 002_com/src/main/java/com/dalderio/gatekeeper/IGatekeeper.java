package com.dalderio.gatekeeper;

/**
 * Contract for looking up local applications by permkey and for starting processes with a key.
 */
public interface IGatekeeper {

    /**
     * Find a local application
     *
     * @param permKey of the application
     * @return the application
     */
    public IApplication findApplication(String permKey);

    /**
     * Get the permkey as a string.
     *
     * @return the permkey as a string
     */
    public String getPermKey();

    /**
     * Start a process
     *
     * @param rssKey the key to connect with
     * @return true if the process was started, false if an error occurred
     */
    public boolean startProcess(String rssKey);
}
