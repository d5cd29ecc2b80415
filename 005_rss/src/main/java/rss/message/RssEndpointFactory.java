/*
 * Builds an endpoint from a raw socket and the SessionInit that produced it.
 */
package rss.message;

import java.io.IOException;
import java.net.Socket;

public interface RssEndpointFactory
{
    RssEndpoint createEndpoint(SessionInit init, Socket socket) throws IOException;
}
