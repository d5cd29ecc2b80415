package com.dalderio.gatekeeper;

public interface IGatekeeper {

    /**
     * Find a local application
     *
     * @param name of the application
     * @return the application
     */
    public IApplication findApplication(String name);

    /**
     * Get the permkey as a string.
     *
     * @return the permkey as a string
     */
    public String getPermKey();

    /**
     * Start a process
     *
     * @param cmd the command to run
     * @return true if the process was started, false if an error occurred
     */
    public boolean startProcess(String cmd);
}
