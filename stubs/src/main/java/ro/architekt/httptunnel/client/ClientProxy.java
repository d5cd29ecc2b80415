// Stand-in for ro.architekt.httptunnel.client.ClientProxy, the HTTP tunnel client of the "old method" (not served).
// It speaks the same small protocol as the stand-in com.enexity.tunnelhttp.client.TunnelHttpClient (see there), to the
// stand-in server's /httptunnel/tunnel, listening on all interfaces.
package ro.architekt.httptunnel.client;

import com.enexity.tunnelhttp.client.TunnelHttpClient;

import java.net.URL;

public class ClientProxy extends TunnelHttpClient {
	public ClientProxy(int localPort, URL url) {
		super(localPort, url);
	}
}
