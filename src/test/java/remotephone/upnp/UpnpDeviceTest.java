/*
 * Exercises UpnpDevice over real loopback sockets. Each test starts a device with uuid 1234, a
 * device type and one handler at path s, listening on a free TCP port and UDP port 11901, and
 * stops it afterwards. get speaks raw HTTP/1.1 and returns everything until the server closes.
 * search sends one SSDP M-SEARCH straight to the UDP port and gathers replies until a second
 * passes with none.
 */
package remotephone.upnp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import remotephone.net.RequestListener;

public class UpnpDeviceTest {

  static final int UDP_PORT = 11901;

  UpnpDevice device;
  int port;

  @Before
  public void start() {
    // A length of -1 leaves the body length unknown, which the first test expects to go out
    // without Content-Length.
    RequestListener streamed = (req, resp) -> resp.setBody(new ByteArrayInputStream("abc".getBytes()), -1);
    device = new UpnpDevice("1234", "A & B", "urn:x:device:T:1", Collections.singletonMap("s", streamed));
    device.start(0, UDP_PORT);
    // Port 0 let the system choose; the chosen TCP port is read back for get and for the LOCATION
    // check.
    port = ((InetSocketAddress)device.getSocketAddress()).getPort();
  }

  @After
  public void stop() {
    device.stop();
  }

  /** The whole response, one char per byte. */
  public static String get(int port, String path) throws Exception {
    try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
      // Each blocking read gives up after 5 s, so a server that never closes fails the test with
      // SocketTimeoutException instead of hanging.
      s.setSoTimeout(5000);
      OutputStream out = s.getOutputStream();
      out.write(("GET " + path + " HTTP/1.1\r\nHost: x\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
      InputStream in = s.getInputStream();
      // readAllBytes returns only at end of stream, so headers and body are collected once the
      // server closes the connection.
      return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
    }
  }

  public static List<String> search(int udpPort, String st) throws Exception {
    List<String> replies = new ArrayList<>();
    try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
      // This timeout is the loop's only way out: one second with no packet ends the search and
      // returns what arrived.
      s.setSoTimeout(1000);
      byte[] msg = ("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nMAN: \"ssdp:discover\"\r\nMX: 1\r\nST: " + st + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1);
      // Sent unicast to the device's port on loopback, not to the multicast group named in the
      // HOST header.
      s.send(new DatagramPacket(msg, msg.length, InetAddress.getLoopbackAddress(), udpPort));
      try {
        while (true) {
          // Takes a fresh 2048-byte buffer per reply, so a longer datagram would be cut to 2048
          // bytes.
          DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
          s.receive(p);
          replies.add(new String(p.getData(), 0, p.getLength(), StandardCharsets.ISO_8859_1));
        }
      } catch (SocketTimeoutException e) {
        return replies;
      }
    }
  }

  @Test
  public void bodyOfUnknownLengthIsSentUntilClose() throws Exception {
    String streamed = get(port, "/s?x=1");
    assertTrue(streamed.startsWith("HTTP/1.1 200 OK\r\n"));
    // No Content-Length and the body right after the blank line, so only the connection closing
    // marks the body's end.
    assertFalse(streamed.contains("Content-Length"));
    assertTrue(streamed.endsWith("\r\n\r\nabc"));
  }

  @Test
  public void searchForAllGetsOneReplyPerTargetAndOtherTargetsNone() throws Exception {
    List<String> replies = search(UDP_PORT, "ssdp:all");
    // ssdp:all draws three replies, in the order root device, bare uuid, device type; LOCATION
    // carries the TCP port read in start.
    assertEquals(3, replies.size());
    assertTrue(replies.get(0).contains("USN: uuid:1234::upnp:rootdevice\r\n"));
    assertTrue(replies.get(1).contains("USN: uuid:1234\r\n"));
    assertTrue(replies.get(2).contains("USN: uuid:1234::urn:x:device:T:1\r\n"));
    assertTrue(replies.get(0).contains("LOCATION: http://127.0.0.1:" + port + "/description.xml\r\n"));
    // A target the device does not offer draws no reply, so search returns an empty list after its
    // one-second wait.
    assertEquals(0, search(UDP_PORT, "urn:other").size());
  }
}
