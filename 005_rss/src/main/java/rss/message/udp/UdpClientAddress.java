/*
 * Holds a client's IP address and port as one value usable as a hash key, built either from an
 * already resolved address or from a host-and-port string that is resolved when the object is
 * built.
 */
package rss.message.udp;

import com.dalderio.util.RssUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An UdpClientAddress is a combination of a client's address and port
 */
@SuppressWarnings("ClassWithoutLogger")
public class UdpClientAddress {

  private InetAddress address = null;
  private final int port;


  public UdpClientAddress(InetAddress address, int port) {
    this.address = address;
    this.port = port;
  }

  /**
   * Resolves the host part by name; if it cannot be resolved the address stays null while the port
   * is still taken from the parsed string.
   */
  public UdpClientAddress(String clientAddress) {
    RssUtil.HostPort hostPort = RssUtil.parseHostPort(clientAddress);
    try {
      address = InetAddress.getByName(hostPort.host);
    } catch (UnknownHostException e) {
      // nothing we can do
    }
    port = hostPort.port;
  }

  @Override
  public int hashCode() {
    int hash = 7;
    hash = 37 * hash + (this.address != null ? this.address.hashCode() : 0);
    hash = 37 * hash + this.port;
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    // An instance whose address is null is never equal to any object.
    if (address != null && obj != null && obj instanceof UdpClientAddress) {
      UdpClientAddress udpClientAddress = (UdpClientAddress) obj;
      return address.equals(udpClientAddress.address) && port == udpClientAddress.port;
    }
    return false;
  }

  @Override
  public String toString() {
    return port + "@" + (address != null ? address.getHostAddress() : null);
  }

  public InetAddress getAddress() {
    return address;
  }

  public int getPort() {
    return port;
  }

}
