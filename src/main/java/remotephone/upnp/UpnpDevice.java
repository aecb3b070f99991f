/*
 * Publishes this phone on the local network as a UPnP root device, on two threads started by start
 * and joined by stop. The HTTP thread answers one connection at a time with either the generated
 * device description or a path's RequestListener. The SSDP thread reads datagrams on the UDP port
 * and answers matching M-SEARCH requests with unicast replies whose LOCATION points back at the
 * HTTP port. The sockets and threads are null before start and after stop. The public description
 * fields are read on every description request, so changes made after start are served from the
 * next request on.
 */
package remotephone.upnp;

import remotephone.net.FakeHttpMessage;
import remotephone.net.RequestListener;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A UPnP root device: an HTTP/1.1 server on the TCP port serving the device description at
 * /description.xml and each mapped path through its listener, and an SSDP responder on the UDP
 * port answering M-SEARCH with unicast replies. It sends no NOTIFY.
 */
public class UpnpDevice {

  private static final Logger LOG = Logger.getLogger("UpnpDevice");
  private static final String DESCRIPTION_PATH = "description.xml";
  /**
   * The standard SSDP multicast address; joining it lets multicast M-SEARCH requests reach the UDP
   * socket.
   */
  private static final String SSDP_GROUP = "239.255.255.250";

  public String manufacturer;
  public String manufacturerUrl;
  public String modelDescription;
  public String modelName;
  public String modelNumber;
  public String modelUrl;
  public String serialNumber;
  public String presentationUrl;

  private final String uuid;
  private final String friendlyName;
  private final String deviceType;
  /**
   * Keys are request paths with no leading '/' and no query; description.xml is answered before
   * this map for GET.
   */
  private final Map<String, RequestListener> listeners;

  private ServerSocket serverSocket;
  private MulticastSocket ssdpSocket;
  private Thread httpThread;
  private Thread ssdpThread;

  /** uuid is given without its "uuid:" prefix; map keys are paths without the leading '/'. */
  public UpnpDevice(String uuid, String friendlyName, String deviceType, Map<String, RequestListener> map) {
    this.uuid = uuid;
    this.friendlyName = friendlyName;
    this.deviceType = deviceType;
    this.listeners = map;
  }

  /** Binds both ports on all addresses and starts a thread for each; throws if a port can't be bound. */
  public void start(int port, int udpPort) {
    try {
      // If the HTTP port binds but the UDP port fails, stop closes the socket that was already
      // bound before the exception is rethrown.
      serverSocket = new ServerSocket(port);
      ssdpSocket = new MulticastSocket(udpPort);
    } catch (IOException e) {
      stop();
      throw new RuntimeException("UpnpDevice can't bind port " + port + "/" + udpPort, e);
    }
    try {
      // Passing a null interface lets the system pick the default interface. A failure here is not
      // fatal, because searches sent straight to the UDP port are still answered.
      ssdpSocket.joinGroup(new InetSocketAddress(InetAddress.getByName(SSDP_GROUP), 0), null);
    } catch (IOException e) {
      LOG.log(Level.WARNING, "can't join the SSDP group, answering unicast searches only", e);
    }
    httpThread = new Thread(this::serveHttp, "UpnpDevice-http");
    ssdpThread = new Thread(this::serveSsdp, "UpnpDevice-ssdp");
    httpThread.start();
    ssdpThread.start();
  }

  /** Closes both sockets and waits for the threads to end. */
  public void stop() {
    // Closing the sockets makes the blocked accept and receive calls throw, so both loops see a
    // closed socket and end, and the joins below can return.
    if (serverSocket != null) {
      try {
        serverSocket.close();
      } catch (IOException e) {
        LOG.log(Level.WARNING, "closing the HTTP socket", e);
      }
    }
    if (ssdpSocket != null) {
      ssdpSocket.close();
    }
    try {
      if (httpThread != null) {
        httpThread.join();
      }
      if (ssdpThread != null) {
        ssdpThread.join();
      }
    } catch (InterruptedException e) {
      // The interrupt flag is set again so callers up the stack still see it; the fields are
      // cleared anyway, even if a thread may still be running.
      Thread.currentThread().interrupt();
    }
    serverSocket = null;
    ssdpSocket = null;
    httpThread = null;
    ssdpThread = null;
  }

  /** The HTTP server's bound address (all addresses, with its port). */
  public SocketAddress getSocketAddress() {
    // Valid only between start and stop; the field is null at any other time.
    return serverSocket.getLocalSocketAddress();
  }

  // One request per connection, answered in turn; the connection closes after the response.
  private void serveHttp() {
    // A local copy, so the loop keeps testing the socket it started with after stop has cleared
    // the field.
    ServerSocket server = serverSocket;
    while (!server.isClosed()) {
      try (Socket socket = server.accept()) {
        // With a 10 s read timeout, a silent client holds this single-threaded server for at most
        // that long; the timeout surfaces as an IOException that is logged before the loop
        // continues.
        socket.setSoTimeout(10000);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String requestLine = in.readLine();
        String line;
        // Headers are read up to the blank line so the whole head is consumed; a request body, if
        // any, is never read.
        while ((line = in.readLine()) != null && !line.isEmpty()) {
          // the request headers are not used
        }
        String[] parts = requestLine != null ? requestLine.split(" ") : new String[0];
        // A missing or malformed request line closes the connection with no response at all,
        // because try-with-resources closes the socket on continue.
        if (parts.length < 2) {
          continue;
        }
        // For example, "/description.xml?x=1" becomes "description.xml"; only one leading '/' is
        // removed.
        String path = parts[1].replaceFirst("^/", "").replaceFirst("\\?.*", "");
        FakeHttpMessage request = new FakeHttpMessage();
        request.method = parts[0];
        FakeHttpMessage response = new FakeHttpMessage();
        // The description is served only for GET. Any other method on that path falls through to
        // the listener map and otherwise gets 404.
        if (path.equals(DESCRIPTION_PATH) && request.method.equalsIgnoreCase("get")) {
          byte[] description = getDescription().getBytes(StandardCharsets.UTF_8);
          response.setHeader("Content-Type", "text/xml; charset=\"utf-8\"");
          response.setBody(new ByteArrayInputStream(description), description.length);
        } else if (listeners.containsKey(path)) {
          listeners.get(path).onRequest(request, response);
        }
        response.writeResponse(socket.getOutputStream());
      } catch (IOException | RuntimeException e) {
        // After stop, accept throws because the socket is closed; that expected exception is not
        // logged.
        if (!server.isClosed()) {
          LOG.log(Level.WARNING, "HTTP request failed", e);
        }
      }
    }
  }

  private void serveSsdp() {
    DatagramSocket socket = ssdpSocket;
    // The buffer is reused for every datagram; a datagram longer than 2048 bytes is truncated to
    // that size.
    byte[] buffer = new byte[2048];
    while (!socket.isClosed()) {
      try {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        socket.receive(packet);
        String[] lines = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1).split("\r\n");
        // Anything other than a search request, such as another device's NOTIFY, is ignored.
        if (!lines[0].startsWith("M-SEARCH ")) {
          continue;
        }
        String st = null;
        for (String line : lines) {
          // Header names match without regard to case; if ST appears more than once, the last one
          // wins.
          if (line.regionMatches(true, 0, "ST:", 0, 3)) {
            st = line.substring(3).trim();
          }
        }
        // ST "ssdp:all" gets three replies, one per target. ST "upnp:rootdevice" gets only the
        // first, and an ST matching none of the three gets no reply.
        String[] targets = {"upnp:rootdevice", "uuid:" + uuid, deviceType};
        for (String target : targets) {
          if (target.equals(st) || "ssdp:all".equals(st)) {
            byte[] reply = getSearchReply(target, packet.getAddress(), packet.getPort()).getBytes(StandardCharsets.ISO_8859_1);
            // Each reply goes to the searcher's own address and port rather than to the multicast
            // group.
            socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
          }
        }
      } catch (IOException e) {
        if (!socket.isClosed()) {
          LOG.log(Level.WARNING, "SSDP search failed", e);
        }
      }
    }
  }

  // LOCATION names the local address the system routes to the searcher by (a connected UDP
  // socket sends nothing).
  private String getSearchReply(String target, InetAddress searcher, int searcherPort) throws IOException {
    InetAddress local;
    try (DatagramSocket route = new DatagramSocket()) {
      // Connecting a UDP socket only selects a route, so getLocalAddress gives the interface
      // address the searcher can reach, which matters on a phone with several networks.
      route.connect(searcher, searcherPort);
      local = route.getLocalAddress();
    }
    return "HTTP/1.1 200 OK\r\n" +
           "CACHE-CONTROL: max-age=1800\r\n" +
           "EXT:\r\n" +
           "LOCATION: http://" + local.getHostAddress() + ":" + serverSocket.getLocalPort() + "/" + DESCRIPTION_PATH + "\r\n" +
           "SERVER: " + System.getProperty("os.name") + "/" + System.getProperty("os.version") + " UPnP/1.0 " + modelName + "/" + modelNumber + "\r\n" +
           "ST: " + target + "\r\n" +
           "USN: uuid:" + uuid + (target.equals("uuid:" + uuid) ? "" : "::" + target) + "\r\n" +
           "\r\n";
  }

  private String getDescription() {
    return "<?xml version=\"1.0\"?>\n" +
           "<root xmlns=\"urn:schemas-upnp-org:device-1-0\">\n" +
           "<specVersion><major>1</major><minor>0</minor></specVersion>\n" +
           "<device>\n" +
           element("deviceType", deviceType) +
           element("friendlyName", friendlyName) +
           element("manufacturer", manufacturer) +
           element("manufacturerURL", manufacturerUrl) +
           element("modelDescription", modelDescription) +
           element("modelName", modelName) +
           element("modelNumber", modelNumber) +
           element("modelURL", modelUrl) +
           element("serialNumber", serialNumber) +
           element("UDN", "uuid:" + uuid) +
           element("presentationURL", presentationUrl) +
           "</device>\n" +
           "</root>\n";
  }

  // Unset fields are left out.
  private static String element(String name, String value) {
    if (value == null) {
      return "";
    }
    // '&' is replaced first so that the entities added for '<' and '>' are not escaped a second
    // time; quotes are left as they are, which element text allows.
    String text = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    return "<" + name + ">" + text + "</" + name + ">\n";
  }
}
