package rss.message;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeoutException;

/**
 * One message session over a socket, created through RssEndpointFactory. close() is redeclared
 * without IOException, so callers need no catch.
 */
public interface RssEndpoint extends Closeable
{
    /**
     * Sends a SessionMessage to the session peer.
     *
     * @param msg The message to be sent
     * @return Returns true if the message was sent successfully; otherwise false
     */
    boolean send(SessionMessage msg);

    /**
     * Sends a SessionMessage to the session peer and waits at most specified seconds to ensure that the message was received.
     * Note that this method will cause reflect messages to be discarded.
     *
     * @param msg       The message to be sent
     * @param timeoutSeconds The maximum period of time, in seconds, to wait for the message to be delivered
     * @return Returns true if the message was sent successfully; otherwise false
     */
    boolean send(SessionMessage msg, int timeoutSeconds) throws TimeoutException;

    /**
     * Sends a SessionMessage to the session peer and waits until a SessionMessage is received from the other peer with a cookie matching
     * the one within the message this function was called with.
     *
     * @param msg The message to be sent
     * @return Returns the first SessionMessage received which has been sent from the other peer in this session with a cookie value that
     * matches the given msg's. If a cookie match was never received or an exception occurred then a null value is returned.
     */
    SessionMessage sendSync(SessionMessage msg);

    /**
     * Sends a SessionMessage to the session peer and waits upto timeoutSeconds seconds until a SessionMessage is received from the other
     * peer with a cookie matching the one within the msg given to this function.
     *
     * @param msg         The message to be sent
     * @param timeoutSeconds The number of seconds to wait for a reply to arrive
     * @return Returns the first SessionMessage received which has been sent from the other peer in this session with a cookie value that
     * matches the given msg's. If a cookie match was never received or an exception occurred then a null value is returned.
     */
    SessionMessage sendSync(SessionMessage msg, int timeoutSeconds);

    /**
     * Returns a SessionMessage received by the this session but, handles an non-reflected messages by calling sendReflect for the
     * SessionMessage received.
     *
     * @param timeoutInMs The maximum period of time, in milliseconds, to wait for a SessionMessage to arrive
     * @return Returns an SessionMessage received, and returns a null if none was received within the timeout period
     */
    SessionMessage recv(int timeoutInMs);

    /**
     * Returns a SessionMessage received by the this session but, handles an non-reflected messages by calling sendReflect for the
     * SessionMessage received.
     *
     * @param timeoutInMs The maximum period of time, in milliseconds, to wait for a SessionMessage to arrive
     * @param failOnTimeout Whether to close the session when no SessionMessage arrives within the timeout period
     * @return Returns an SessionMessage received, and returns a null if none was received within the timeout period
     */
    SessionMessage recv(int timeoutInMs, boolean failOnTimeout);

    /**
     * Returns a SessionMessage received by the this session but, the method blocks until either a SessionMessage arrives or an exception
     * occurs in which case null is returned. Non-reflected messages by calling sendReflect for the SessionMessage received.
     *
     * @return Returns an SessionMessage received, and returns a null if none was received
     */
    SessionMessage recv();

    /**
     * Returns a SessionMessage received by the this session but, the method blocks until either a SessionMessage arrives or an exception
     * occurs in which case null is returned.
     *
     * @param failOnTimeout Whether to close the session when a read timeout set on its socket expires
     * @return Returns an SessionMessage received, and returns a null if none was received
     */
    SessionMessage recv(boolean failOnTimeout);

    /**
     * @return Returns whether the session is connected
     */
    boolean isConnected();

    /**
     * Sends a logout message, stops reading messages, sets the state to disconnected, and shuts down the message send thread.
     */
    void logout();

    /**
     * Returns the SessionInit associated with this session
     */
    SessionInit getSessionInit();

    /**
     * Get the login ID
     *
     * @return The login ID
     */
    int getLoginId();

    /**
     * Closes the socket connection and stops the send thread.
     */
    @Override
    void close();

    boolean isInRecv();

    TimestampedMessage getLastMessageSent();

    TimestampedMessage getLastMessageReceived();

    /**
     * Unlike send and recv, which report failure through their return value, the raw stream
     * getters declare IOException.
     */
    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;
}
