package app.shopping;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The full-screen face of a loud ring, opened by the ring card's full-screen intent: the ringing
 * note over the lock screen with a stop and a snooze button. It only acts through [Alarms] and
 * closes itself once nothing rings, whoever stopped it.
 */
public class AlarmActivity extends Activity {

  private TextView title, text;
  private final Alarms.Listener listener = this::refresh;

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // The manifest's showWhenLocked and turnScreenOn only work from Android 8.1; 8.0 needs the
    // window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER_HORIZONTAL);
    root.setBackgroundColor(Ui.BG);
    int pad = Ui.dp(this, 24);
    root.setPadding(pad, pad * 2, pad, pad);
    int bell = Ui.dp(this, 72);
    root.addView(Ui.icon(this, R.drawable.ic_bell, Ui.ACCENT), new LinearLayout.LayoutParams(bell, bell));
    title = Ui.text(this, "", 26, Ui.TEXT, true);
    title.setGravity(Gravity.CENTER);
    root.addView(title, Ui.lpMargin(this, -1, -2, 0, 0, 16, 0, 12));
    // Stacked notes can make the text long, so it scrolls and keeps the buttons on screen.
    LinearLayout col = Ui.column(this);
    text = Ui.text(this, "", 20, Ui.TEXT, false);
    text.setGravity(Gravity.CENTER);
    col.addView(text, Ui.lp(-1, -2, 0));
    root.addView(Ui.scroll(this, col), Ui.lp(-1, 0, 1f));
    root.addView(Ui.button(this, getString(R.string.alarm_stop), Ui.ACCENT, Color.BLACK,
        v -> Alarms.dismiss(this)), Ui.lpMargin(this, -1, -2, 0, 0, 12, 0, 0));
    root.addView(Ui.button(this, getString(R.string.note_snooze, Alarms.SNOOZE_MIN), Ui.BTN, Ui.TEXT,
        v -> snooze()), Ui.lpMargin(this, -1, -2, 0, 0, 12, 0, 0));
    setContentView(root);

    // Both buttons only change the ring; the listener then closes this screen, as it does when
    // the ring is stopped from the notification.
    Alarms.addListener(listener);
    refresh();
  }

  @Override protected void onDestroy() {
    Alarms.removeListener(listener);
    super.onDestroy();
  }

  private void snooze() {
    String[] r = Alarms.ringing(this);
    // This screen only shows a loud ring, so the snoozed note comes back loud.
    if (r != null)
      Alarms.snooze(this, r[0], r[1], true);
  }

  /** Shows the ringing note, or closes when nothing rings (also when opened late, after a stop). */
  private void refresh() {
    String[] r = Alarms.ringing(this);
    if (r == null) {
      // Stops listening at once rather than in onDestroy, which may come much later.
      Alarms.removeListener(listener);
      finish();
      return;
    }
    title.setText(r[0]);
    text.setText(r[1]);
  }
}
