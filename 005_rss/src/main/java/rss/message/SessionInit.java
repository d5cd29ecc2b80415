package rss.message;

import com.dalderio.util.RssLogger;
import com.dalderio.util.RssUtil;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import org.slf4j.Logger;

/**
 * A class used by the RssEndpoint class to provide a way for multiple sessions from a service to be managed.
 */
public class SessionInit
{
    private String appName = null;
    /**
     * Keeps the requested port even when binding fails. With port 0 it stays 0 rather than the
     * port the system picked.
     */
    private int listenPort = -1;
    private ServerSocket listenSocket = null;
    private InetAddress listenAddress = null;
    private boolean debugEnabled = false;
    private RssLogger logger = new RssLogger();

    /**
     * Constructor for a SessionInit object.
     *
     * @param appName A human-readable string containing the name of the service (e.g. "RssServer", "SPE Service Manager", etc.)
     */
    public SessionInit(String appName)
    {
        this.appName = appName;
    }

    /**
     * Opens up a TCP/IP "listen" port. Only call this once, even if you have opened up many sessions, as there's no point to it.
     * @param listenPort The port to open up
     * @return Returns a bool indicating whether the accept port was setup correctly
     */
    public boolean setListenPort(int listenPort)
    {
        logDbg("Listening on Port: " + listenPort);
        this.listenPort = listenPort;

        try
        {
            // Backlog 50. A null listenAddress binds all local addresses, so setListenAddress must
            // be called before this to take effect.
            this.listenSocket = new ServerSocket(listenPort, 50, listenAddress);
            return true;
        }
        catch(IOException e)
        {
            logErr("Caught Exception while Setting Up Server Socket. listenPort: " +
                   listenAddress + ":" + listenPort);
            e.printStackTrace();
            closeListen();
        }
        return false;
    }

    /**
     * Accepts a new session on the listen port that has already been set up with a previous call to setListenPort(). The call
     * blocks until a connection arrives, the thread is interrupted or the listener is closed.
     * @return Returns the accepted RssEndpoint session if one was established, or a value of null if a session
     * was not successfully accepted.
     */
    public RssEndpoint accept()
    {
        logDbg("Entering Accept for " + appName);

        if (this.listenSocket == null)
            return null;

        try
        {
            // The one-second timeout lets the loop notice an interrupt, or a closeListen from
            // another thread, instead of blocking forever. The timeout stays set on the listen
            // socket.
            this.listenSocket.setSoTimeout(1000);
            while(this.listenSocket != null)
            {
                try
                {
                    Socket acceptSocket = listenSocket.accept();
                    // An IOException from the factory reaches the outer catch, which closes the
                    // listener.
                    RssEndpoint login = Configuration.getRssEndpointFactory().createEndpoint(this, acceptSocket);
                    logDbg("[" + login.getLoginId() + "] " + appName + " accepted connection.");
                    return login;
                }
                catch(InterruptedIOException e)
                {
                    // Accept timed out; keep waiting unless the thread was interrupted
                    if(!Thread.currentThread().isInterrupted())
                        continue;

                    // Interrupted while waiting: the listener is closed for good.
                    logErr("Thread Interrupted for " + appName + ", Closing Down...");
                    closeListen();
                }
                catch(SocketException se)
                {
                    // Raised for example when closeListen closes the socket mid-accept. Returns
                    // null without touching listenSocket.
                    logDbg("Exception Accepting Connection for " + appName + ": " + se);
                }

                // Any handled exception other than a timeout ends the loop.
                break;
            }

            logDbg("Exiting Accept for " + appName + " with no Session.");
        }
        catch(IOException e)
        {
            logErr("Caught Exception while Accepting Connection for " + appName);
            e.printStackTrace();
            closeListen();
        }

        return null;
    }

    /**
     * Connects to a service at the given host and port.
     * @param hostName The host to connect to
     * @param hostPort The port to connect to
     * @return Returns the connected RssEndpoint, or null if the connection failed
     */
    public RssEndpoint connect(String hostName, int hostPort)
    {
        logDbg("Requesting Connection for " + appName + ": " + hostName + ":" + hostPort);

        try
        {
            // Blocks until connected or refused. Returns null on any IOException, including one
            // from the factory.
            Socket connectSocket = new Socket(hostName, hostPort);
            RssEndpoint login = Configuration.getRssEndpointFactory().createEndpoint(this, connectSocket);
            logDbg("[" + login.getLoginId() + "] " + appName + " connected to " + hostName + ":" + hostPort);
            return login;
        }
        catch(IOException e)
        {
            logErr("Caught Exception Connecting " + appName + " to Service - Host: " + hostName + ", Port: " + hostPort);
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Closes and cleans up any TCP/IP sockets opened by SessionInit
     */
    public void closeListen()
    {
        logDbg("Closing down Listener.");
        ServerSocket ss = this.listenSocket;
        // The field is cleared before closing, so the accept loop's null check ends it.
        this.listenSocket = null;
        RssUtil.close(ss);
    }


    /**
     * @return Returns whether or not SessionInit is currently listening for connections.
     */
    public boolean isListening()
    {
        return this.listenSocket != null;
    }

    /**
     * @return Returns whether MessageDebug has been enabled for the SessionInit.
     */
    public boolean isDebugEnabled()
    {
        return this.debugEnabled;
    }

    /**
     * Enables or disables debugging for the SessionInit.
     * @param debugEnabled Flag specify TRUE/FALSE for enabling or disabling MessageDebug.
     */
    public void setDebug(boolean debugEnabled)
    {
        this.debugEnabled = debugEnabled;

        if(debugEnabled)
            logMsg("Message Debug: Enabled.");
    }

    /**
     * Protected logMsg function which may be overridden within custom SessionInit objects to point to their respective log
     * modules.
     * @param logMsg A string to log
     */
    protected void logMsg(String logMsg)
    {
        this.logger.info("Message: " + logMsg);
    }

    /**
     * Protected logDbg function which may be overridden within custom SessionInit objects to point to their respective log modules.
     * @param logMsg A string to log when debugging is enabled
     */
    protected void logDbg(String logMsg) {
        // Debug messages are dropped unless setDebug(true) was called.
        if(this.debugEnabled)
        {
            this.logger.info("Message Debug: " + logMsg);
        }
    }

    protected void logErr(String logMsg)
    {
        this.logger.error("Message Error: " + logMsg);
    }

    /**
     * @return Returns the SessionInit's application name
     */
    public String getAppName()
    {
        return this.appName;
    }

    /**
     * @return Returns the listen port of the SessionInit
     */
    public int getListenPort()
    {
        return this.listenPort;
    }

    public InetAddress getListenAddress()
    {
        return this.listenAddress;
    }

    public void setLogger(Logger newLogger) {
        // The current logger is closed in every case and replaced only when newLogger is non-null.
        this.logger.close();
        if (newLogger != null)
        {
            this.logger = new RssLogger(newLogger);
        }
    }

    public void setLogger(RssLogger newLogger)
    {
        // Does not close the previous logger; null is ignored.
        if(newLogger != null)
            this.logger = newLogger;
    }

    public void setListenAddress(String listenHost)
    {
        try
        {
            // An unresolvable host leaves the address null, which makes setListenPort bind all
            // addresses.
            this.listenAddress = InetAddress.getByName(listenHost);
        }
        catch (Exception e)
        {
            // Do not care
            this.listenAddress = null;
        }
    }
}
