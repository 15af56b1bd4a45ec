/*
 * Runs Chat on Robolectric through Phone against a local echo Server. It checks that a reply shows
 * and survives a new start, and that a refused request leaves nothing kept.
 */
package cove.chat;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class ChatTest {
  private Server server;

  @Before
  public void start() throws Exception {
    // Port 0 lets the system choose a free port, which the tests read back through port().
    server = new Server(0);
  }

  @After
  public void stop() {
    server.stop();
  }

  @Test
  public void replyShowsAndIsKeptForTheNextStart() throws Exception {
    String shown = Phone.send(Phone.start("localhost", server.port(), server.pin), "{\"say\":\"hi\"}");
    assertEquals("> {\"say\":\"hi\"}\n< {\"say\":\"hi\"}\n", shown);
    // A fresh Chat reads the conversation back from the Vault, so its first screen must equal what
    // the earlier one showed after the reply.
    assertEquals(shown, Phone.start("localhost", server.port(), server.pin).conversation.getText().toString());
  }

  @Test
  public void refusalShowsAndNothingIsKept() throws Exception {
    // The Server answers an empty body with 400, so the screen shows only the error text and the
    // next start shows an empty conversation.
    assertEquals("Server unavailable", Phone.send(Phone.start("localhost", server.port(), server.pin), ""));
    assertEquals("", Phone.start("localhost", server.port(), server.pin).conversation.getText().toString());
  }
}
