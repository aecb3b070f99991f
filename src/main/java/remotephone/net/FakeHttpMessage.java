/*
 * Holds one HTTP exchange for UpnpDevice's server. A request carries only its method; a response
 * collects headers and an optional body stream, which writeResponse turns into bytes. Headers and
 * body must be set before writeResponse. That method reads and closes the body, so a response can
 * be written only once.
 */
package remotephone.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request or response of the UpnpDevice's small HTTP server: the method of a request, the
 * headers and body of a response.
 */
public class FakeHttpMessage {

  public String method;

  /**
   * The LinkedHashMap keeps headers in insertion order on the wire; setting a name again replaces
   * its value but keeps its first position.
   */
  private final Map<String, String> headers = new LinkedHashMap<String, String>();

  private InputStream body;

  private long bodyLength;

  public void setHeader(String name, String value) {
    headers.put(name, value);
  }

  /** A negative length (unknown) sends the body until its end, without Content-Length. */
  public void setBody(InputStream body, long length) {
    this.body = body;
    this.bodyLength = length;
  }

  /**
   * Writes this message as the HTTP/1.1 response of a connection that then closes: 200 with its
   * headers and body, or 404 when no body was set. Closes the body.
   */
  public void writeResponse(OutputStream out) throws IOException {
    StringBuilder head = new StringBuilder();
    if (body == null) {
      head.append("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n");
    } else {
      head.append("HTTP/1.1 200 OK\r\n");
      for (Map.Entry<String, String> header : headers.entrySet()) {
        head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
      }
      if (bodyLength >= 0) {
        head.append("Content-Length: ").append(bodyLength).append("\r\n");
      }
    }
    // Every response closes its connection, which marks the end of a body sent without
    // Content-Length.
    head.append("Connection: close\r\n\r\n");
    // ISO-8859-1 turns each header character into exactly one byte.
    out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
    if (body != null) {
      try {
        byte[] buffer = new byte[8192];
        // A known length stops the copy after exactly that many bytes even if the stream holds
        // more. For example, a length of 10000 reads 8192 bytes and then 1808; the loop also ends
        // early if read returns 0 or -1.
        long remaining = bodyLength < 0 ? Long.MAX_VALUE : bodyLength;
        int n;
        while (remaining > 0 && (n = body.read(buffer, 0, (int)Math.min(buffer.length, remaining))) > 0) {
          out.write(buffer, 0, n);
          remaining -= n;
        }
      } finally {
        body.close();
      }
    }
    out.flush();
  }
}
