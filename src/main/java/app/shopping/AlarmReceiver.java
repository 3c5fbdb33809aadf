package app.shopping;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Where every [Alarms] broadcast lands: the armed alarm firing, the snooze and dismiss buttons of
 * the notifications, the snoozed note coming back, and the system broadcasts after which the one
 * alarm must be armed again.
 */
public class AlarmReceiver extends BroadcastReceiver {

  @Override public void onReceive(Context c, Intent i) {
    String act = i == null ? null : i.getAction();
    if (act == null)
      return;
    // The ring card's buttons carry no "nid" and its dismiss carries nothing at all, so the
    // defaults stand for the ringing note: NOTE_ID, loud.
    boolean loud = i.getBooleanExtra("loud", true);
    int nid = i.getIntExtra("nid", Alarms.NOTE_ID);
    switch (act) {
      case Alarms.ACT_FIRE:
        // Without the armed moment, the fire is taken as due now.
        Alarms.onFire(c, i.getLongExtra("at", System.currentTimeMillis()));
        break;
      case Alarms.ACT_SNOOZE:
        Alarms.snooze(c, title(c, i), text(c, i), loud, nid);
        break;
      case Alarms.ACT_SNOOZED:
        Alarms.snoozed(c, title(c, i), text(c, i), loud, nid);
        break;
      case Alarms.ACT_DISMISS:
        Alarms.dismiss(c, loud, nid);
        break;
      case Intent.ACTION_BOOT_COMPLETED:
      case Intent.ACTION_TIME_CHANGED:
      case Intent.ACTION_TIMEZONE_CHANGED:
        // AlarmManager forgets its alarms on reboot, and an alarm armed in epoch millis is at the
        // wrong wall-clock time once the clock or the zone moves.
        Alarms.reschedule(c);
        break;
      default:
        break;
    }
  }

  /** The note's title, or the ringing note's when the intent has none. */
  private static String title(Context c, Intent i) {
    String s = i.getStringExtra("title");
    if (s != null)
      return s;
    String[] r = Alarms.ringing(c);
    return r != null ? r[0] : c.getString(R.string.note_title);
  }

  private static String text(Context c, Intent i) {
    String s = i.getStringExtra("text");
    if (s != null)
      return s;
    String[] r = Alarms.ringing(c);
    return r != null ? r[1] : "";
  }
}
