package rss.message.udp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class UdpDatagramPacketTest {

    @Test
    void packetsCrossALoopbackStream() throws Exception {
        // A loopback TCP pair stands in for the stream between proxy ends. Port 0 picks a free
        // port.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket out = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
             Socket in = ss.accept()) {
            DataOutputStream udpOut = new DataOutputStream(out.getOutputStream());
            DataInputStream udpIn = new DataInputStream(in.getInputStream());

            // a client datagram, its origin written as the UDP session does
            UdpClientAddress origin = new UdpClientAddress(InetAddress.getLoopbackAddress(), 40123);
            UdpDatagramPacket sent = new UdpDatagramPacket(UdpProxyConstants.PACKETFROMCLIENT, "user1", origin.toString(), 5353);
            sent.setRemoteHost("10.1.2.3");
            sent.setRemotePort(53);
            // The data includes 0 and -1, so it must be carried as raw bytes, not text.
            sent.setPacketData(new byte[] { 1, 2, 3, 0, -1 });
            sent.send(udpOut);
            // the service's reply, and a disconnect
            UdpDatagramPacket reply = new UdpDatagramPacket(UdpProxyConstants.REPLYFROMSERVICE, "user1", origin.toString(), 5353);
            reply.setPacketData(new byte[] { 9 });
            reply.send(udpOut);
            // A disconnect carries no origin.
            new UdpDatagramPacket(UdpProxyConstants.DISCONNECT, "user1", null, 5353).send(udpOut);

            // One packet object is reused. Each receive must overwrite the fields the next asserts
            // read.
            UdpDatagramPacket got = new UdpDatagramPacket();
            got.receive(udpIn);
            assertEquals(UdpProxyConstants.PACKETFROMCLIENT, got.getCommand());
            assertEquals("user1", got.getUserId());
            assertEquals(origin, new UdpClientAddress(got.getOriginId()));
            assertEquals(5353, got.getMappedPort());
            assertEquals("10.1.2.3", got.getRemoteHost());
            assertEquals(53, got.getRemotePort());
            assertArrayEquals(new byte[] { 1, 2, 3, 0, -1 }, got.getPacketData());

            got.receive(udpIn);
            assertEquals(UdpProxyConstants.REPLYFROMSERVICE, got.getCommand());
            assertArrayEquals(new byte[] { 9 }, got.getPacketData());
            got.receive(udpIn);
            assertEquals(UdpProxyConstants.DISCONNECT, got.getCommand());
            // The mapped port still arrives with a disconnect.
            assertEquals(5353, got.getMappedPort());
        }
        // an origin whose host does not resolve still prints
        assertEquals("40123@null", new UdpClientAddress("40123@no-such-host.invalid").toString());
    }
}
