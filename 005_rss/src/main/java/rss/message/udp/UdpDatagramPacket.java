/*
 * Carries one proxied UDP datagram or control message between client, service and tunnel over a
 * byte stream, as a command int followed by fields that depend on that command. send picks a
 * writer by command and receive reads the command first and then the matching fields, so each
 * sendX and receiveX pair must list the same fields in the same order. Strings and byte arrays
 * travel as a four-byte length followed by that many bytes, with length 0 standing for null.
 */
package rss.message.udp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * This message can be used as a data structure to store received datagrams or
 * to send the received data to a service
 */
@SuppressWarnings("ClassWithoutLogger")
public class UdpDatagramPacket implements UdpProxyConstants {

  // largest payload a single UDP datagram can carry
  private static final int MAX_DATAGRAM_LENGTH = 65535;

  /**
   * Selects which fields are written and read; it is set by the constructor or by receive, using
   * values from UdpProxyConstants.
   */
  private int command;

  private String userId;
  private String originId;
  private int mappedPort;
  private String remoteHost = null;
  /**
   * Stays -1 until it is set or read from a client-packet message.
   */
  private int remotePort = -1;

  private byte[] packetData = null;

  /**
   * Constructor for the UdpDatagramPacket object
   */
  public UdpDatagramPacket() {
  }

  /**
   * Constructor for the UdpDatagramPacket object
   */
  public UdpDatagramPacket(int command, String userId, String originId, int mappedPort) {
    this.command = command;
    this.userId = userId;
    this.originId = originId;
    this.mappedPort = mappedPort;
  }

  /**
   * Send a packet with destination and packet data over a stream.
   *
   * @param udpOutStream the stream to send the packet to
   */
  public void send(DataOutputStream udpOutStream) throws IOException {
    // Locking the stream keeps one packet's writes together when several threads share it, as long
    // as they all lock the same stream object; a command with no case writes nothing.
    synchronized (udpOutStream) {
      switch (command) {
        // Tunnel packets use the client-packet layout and are written with the PACKETFROMCLIENT
        // command value.
        case PACKETFROMCLIENT:
        case PACKETFROMTUNNEL:
          sendPacketFromClient(udpOutStream);
          break;
        case DISCONNECT:
          sendDisconnect(udpOutStream);
          break;
        case REPLYFROMSERVICE:
          sendReplyFromService(udpOutStream);
          break;
      }
    }
  }

  /**
   * Receive a datagram message from a stream and store its values to this
   * object.
   *
   * @param udpInStream the stream to read the datagram from
   */
  public void receive(DataInputStream udpInStream) throws IOException {
    // The command is read before anything else; a value with no case reads no more bytes and
    // leaves the other fields as they were.
    command = udpInStream.readInt();
    switch (command) {
      case PACKETFROMCLIENT:
        receivePacketFromClient(udpInStream);
        break;
      case DISCONNECT:
        receiveDisconnect(udpInStream);
        break;
      case REPLYFROMSERVICE:
        receiveReplyFromService(udpInStream);
        break;
    }
  }

  /**
   * Wire order is command, user id, origin id, mapped port, remote host, remote port, payload; the
   * flush pushes the whole packet out at once.
   */
  private void sendPacketFromClient(DataOutputStream udpOutStream) throws IOException {
    udpOutStream.writeInt(PACKETFROMCLIENT);
    writeString(udpOutStream, userId);
    writeString(udpOutStream, originId);
    udpOutStream.writeInt(mappedPort);
    writeString(udpOutStream, remoteHost);
    udpOutStream.writeInt(remotePort);
    writeBytes(udpOutStream, packetData);
    udpOutStream.flush();
  }

  private void receivePacketFromClient(DataInputStream udpInStream) throws IOException {
    userId = readString(udpInStream);
    originId = readString(udpInStream);
    mappedPort = udpInStream.readInt();
    remoteHost = readString(udpInStream);
    remotePort = udpInStream.readInt();
    packetData = readBytes(udpInStream);
  }

  /**
   * Same as the client layout but without remote host and remote port.
   */
  private void sendReplyFromService(DataOutputStream udpOutStream) throws IOException {
    udpOutStream.writeInt(REPLYFROMSERVICE);
    writeString(udpOutStream, userId);
    writeString(udpOutStream, originId);
    udpOutStream.writeInt(mappedPort);
    writeBytes(udpOutStream, packetData);
    udpOutStream.flush();
  }

  private void receiveReplyFromService(DataInputStream udpInStream) throws IOException {
    userId = readString(udpInStream);
    originId = readString(udpInStream);
    mappedPort = udpInStream.readInt();
    packetData = readBytes(udpInStream);
  }

  /**
   * Carries only the user id and mapped port, with no payload.
   */
  private void sendDisconnect(DataOutputStream udpOutStream) throws IOException {
    udpOutStream.writeInt(DISCONNECT);
    writeString(udpOutStream, userId);
    udpOutStream.writeInt(mappedPort);
    udpOutStream.flush();
  }

  private void receiveDisconnect(DataInputStream udpInStream) throws IOException {
    userId = readString(udpInStream);
    mappedPort = udpInStream.readInt();
  }

  public String readString(DataInputStream udpInStream) throws IOException {
    byte[] buffer = readBytes(udpInStream);
    return buffer != null ? new String(buffer, StandardCharsets.UTF_8) : null;
  }

  /**
   * An empty string also has zero UTF-8 bytes, so it is sent as length 0 and reads back as null.
   */
  public void writeString(DataOutputStream udpOutStream, String str) throws IOException {
    if (str == null) {
      udpOutStream.writeInt(0);
    } else {
      writeBytes(udpOutStream, str.getBytes(StandardCharsets.UTF_8));
    }
  }

  public byte[] readBytes(DataInputStream udpInStream) throws IOException {
    int length = udpInStream.readInt();
    byte[] buffer = null;
    // Lengths above 65535 are rejected before allocating, so a corrupt length prefix cannot force
    // an oversized buffer.
    if (length > MAX_DATAGRAM_LENGTH) {
      throw new IOException("Invalid field length: " + length);
    }
    // Zero or negative lengths read no bytes and return null; readFully blocks until every byte
    // arrives or throws EOFException if the stream ends first.
    if (length > 0) {
      buffer = new byte[length];
      udpInStream.readFully(buffer);
    }
    return buffer;
  }

  public void writeBytes(DataOutputStream udpOutStream, byte[] bytes) throws IOException {
    if (bytes == null) {
      udpOutStream.writeInt(0);
    } else {
      udpOutStream.writeInt(bytes.length);
      udpOutStream.write(bytes, 0, bytes.length);
    }
  }

  public int getCommand() {
    return command;
  }

  public String getUserId() {
    return userId;
  }

  /**
   * Set the ID of the user this packet is for.
   *
   * @param userId the ID
   */
  public void setUserId(String userId) {
    this.userId = userId;
  }

  public String getOriginId() {
    return originId;
  }

  public int getMappedPort() {
    return mappedPort;
  }

  public String getRemoteHost() {
    return remoteHost;
  }

  public void setRemoteHost(String remoteHost) {
    this.remoteHost = remoteHost;
  }

  public int getRemotePort() {
    return remotePort;
  }

  public void setRemotePort(int remotePort) {
    this.remotePort = remotePort;
  }

  public byte[] getPacketData() {
    // Callers get an empty array instead of null, which also lets getPacketDataLength return 0.
    return packetData != null ? packetData : new byte[0];
  }

  /**
   * Return the length of the packet data.
   *
   * @return the length
   */
  public int getPacketDataLength() {
    return getPacketData().length;
  }

  public void setPacketData(byte[] packetData) {
    this.packetData = packetData;
  }
}
