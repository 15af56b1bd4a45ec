/*
 * The app's start: a field for a JSON request, a Send button and the conversation, made in code.
 * The conversation is kept sealed in a Vault and shown again at the next start. The server, port
 * and pin come from the intent's extras "server", "port" and "pin". Reading, sending and writing
 * run in order on one worker thread, and the screen is updated through runOnUiThread.
 */
package cove.chat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Chat extends Activity {
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  EditText request;
  Button send;
  TextView conversation;
  private Vault vault;
  /**
   * The conversation as last kept; read and written only on the worker thread.
   */
  private String kept = "";

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    vault = new Vault(getFilesDir());
    request = new EditText(this);
    send = new Button(this);
    send.setText("Send");
    conversation = new TextView(this);
    LinearLayout column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);
    column.addView(request);
    column.addView(send);
    column.addView(conversation);
    setContentView(column);
    worker.execute(() -> {
      try {
        kept = vault.read();
        show(kept);
      } catch (Exception e) {
        show(message(e));
      }
    });
    send.setOnClickListener(view -> {
      String text = request.getText().toString();
      worker.execute(() -> {
        try {
          String reply = Transport.post(getIntent().getStringExtra("server"),
              getIntent().getIntExtra("port", 0), getIntent().getStringExtra("pin"), text);
          String next = kept + "> " + text + "\n< " + reply + "\n";
          vault.write(next);
          kept = next;
          show(kept);
        } catch (Exception e) {
          // A failure is shown under the conversation and nothing is kept.
          show(kept + message(e));
        }
      });
    });
  }

  private void show(String text) {
    runOnUiThread(() -> conversation.setText(text));
  }

  private static String message(Exception e) {
    return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
  }
}
