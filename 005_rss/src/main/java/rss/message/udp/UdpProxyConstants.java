package rss.message.udp;

/**
 * Command ID constants for UdpDatagrams.
 */
public interface UdpProxyConstants {
  // the different kinds of datagrams
  int PACKETFROMCLIENT = 0;   // a datagram with this command is sent by a client, and received by a service
  int REPLYFROMSERVICE = 1;   // a datagram with this command is sent by a service, and received by a client
  int DISCONNECT = 2;         // sent by client to disconnect
  /**
   * This value never appears on the stream. send writes these packets with the PACKETFROMCLIENT
   * code.
   */
  int PACKETFROMTUNNEL = 3;   // a datagram with this command is sent by a client, and received by a tunnel
}
