/*
 * Singleton factory that wraps each accepted or connected socket in a new SessionLogin bound to
 * the given SessionInit.
 */
package rss.message;

import java.io.IOException;
import java.net.Socket;

public class DefaultEndpointFactory implements RssEndpointFactory
{
    public static final DefaultEndpointFactory INSTANCE = new DefaultEndpointFactory();

    /**
     * The private constructor leaves INSTANCE as the instance used by Configuration.
     */
    private DefaultEndpointFactory()
    {
    }

    @Override
    public RssEndpoint createEndpoint(SessionInit sessionInit, Socket socket) throws IOException
    {
        return new SessionLogin(sessionInit, socket);
    }
}
