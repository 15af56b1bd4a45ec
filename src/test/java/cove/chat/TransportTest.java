/*
 * Calls Transport.post directly against a local echo Server and checks the reply and the fallback
 * from a host|address pair to the server. It also checks the exception for each bad input: a wrong
 * pin, a pin of the wrong length, a host string of three parts and a non-200 status.
 */
package cove.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Base64;

import javax.net.ssl.SSLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public final class TransportTest {
  private Server server;

  @Before
  public void start() throws Exception {
    server = new Server(0);
  }

  @After
  public void stop() {
    server.stop();
  }

  @Test
  public void postReturnsTheReply() throws Exception {
    assertEquals("{\"say\":\"hi\"}", Transport.post("localhost", server.port(), server.pin, "{\"say\":\"hi\"}"));
  }

  @Test
  public void postGoesThroughTheEndpointOrFallsBackToTheServer() throws Exception {
    // Both parts reach the loopback listener here, so the reply comes back whichever one is used.
    assertEquals("{\"n\":1}", Transport.post("localhost|127.0.0.1", server.port(), server.pin, "{\"n\":1}"));
    // Nothing listens on 127.0.0.2, so the endpoint refuses the connection.
    assertEquals("{\"n\":2}", Transport.post("localhost|127.0.0.2", server.port(), server.pin, "{\"n\":2}"));
  }

  @Test
  public void refusesWrongPinShortPinThreePartsAndNon200() {
    // Thirty-two zero bytes have the length of a SHA-256 pin but match no certificate, so the
    // handshake fails with SSLException.
    String wrong = Base64.getUrlEncoder().encodeToString(new byte[32]);
    assertThrows(SSLException.class, () -> Transport.post("localhost", server.port(), wrong, "{}"));
    // Thirty-one bytes cannot be a SHA-256 digest, and post rejects such a pin with
    // CertificateException.
    String shortPin = Base64.getUrlEncoder().encodeToString(new byte[31]);
    assertThrows(CertificateException.class, () -> Transport.post("localhost", server.port(), shortPin, "{}"));
    assertThrows(IllegalArgumentException.class, () -> Transport.post("a|b|c", server.port(), server.pin, "{}"));
    // An empty body makes the Server answer 400, which post turns into an IOException.
    assertThrows(IOException.class, () -> Transport.post("localhost", server.port(), server.pin, ""));
  }
}
