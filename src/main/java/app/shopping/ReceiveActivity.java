/*
 * Takes text shared from another app, hands it to Rules.addShared for the person set as this
 * phone's user, saves and reports the count only when something was added, then opens the main
 * screen on tab 0 with that count and closes itself.
 */
package app.shopping;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

/**
 * Receives shared text, adds it to the lists and opens the shopping tab.
 */
public class ReceiveActivity extends Activity {
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    Intent in = getIntent();
    CharSequence text = in == null ? null : in.getCharSequenceExtra(Intent.EXTRA_TEXT);
    // A missing intent or text extra becomes the empty string, so addShared never receives null.
    String raw = text == null ? "" : text.toString();

    Data d = Store.data(this);
    int added = Rules.addShared(d, raw, d.me);
    if (added > 0) {
      Store.save(this);
      Toast.makeText(this, getString(R.string.shared_added, added), Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(this, getString(R.string.shared_none), Toast.LENGTH_LONG).show();
    }

    Intent open = new Intent(this, MainActivity.class)
      .putExtra("tab", 0).putExtra("shared", added);
    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(open);
    finish();
  }
}
