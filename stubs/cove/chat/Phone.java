/*
 * Stand-in for the phone: Robolectric runs the app here. It installs the key store stand-in,
 * starts Chat with the extras server, port and pin from -Dserver, -Dport and -Dpin, types -Dtext,
 * taps Send, waits for the reply or an error and prints the screen; then it starts Chat again and
 * prints what that start shows. It is the host, not a test, so it asserts nothing.
 * Run: mvn -B -q test -Dtest=Phone -Dserver=localhost -Dport=PORT -Dpin=PIN -Dtext='{"say":"hi"}'
 */
package cove.chat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.security.Security;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public final class Phone {
  @Test
  public void run() throws Exception {
    String server = System.getProperty("server");
    int port = Integer.getInteger("port", 8443);
    String pin = System.getProperty("pin");
    System.out.println(send(start(server, port, pin), System.getProperty("text")));
    System.out.println("-- after a new start --");
    System.out.println(start(server, port, pin).conversation.getText());
  }

  /**
   * Starts Chat as the launcher would and returns it once its first screen shows.
   */
  static Chat start(String server, int port, String pin) throws Exception {
    Security.addProvider(new DeviceKeyStore());
    Intent intent = new Intent().putExtra("server", server).putExtra("port", port).putExtra("pin", pin);
    return settle(Robolectric.buildActivity(Chat.class, intent).setup().get());
  }

  /**
   * Types text, taps Send and returns the screen once the reply or the error shows.
   */
  static String send(Chat chat, String text) throws Exception {
    chat.request.setText(text);
    chat.send.performClick();
    return settle(chat).conversation.getText().toString();
  }

  // Waits, bounded, for the worker's queue, then runs what it handed to the main thread.
  private static Chat settle(Chat chat) throws Exception {
    chat.worker.submit(() -> {}).get(20, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
    return chat;
  }
}
