package app.shopping;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * The alarm clock. Arms one [AlarmManager] alarm for the next due task or store alarm, and when it
 * fires posts the store notification and rings for the due tasks. A loud ring is carried by
 * [AlarmService]; a quiet one is a plain notification. Also snoozes and dismisses those notifications
 * and tells listeners (on the main thread) when ringing starts or stops.
 */
final class Alarms {

  /** The quiet notifications' channel. */
  static final String CH_NOTE = "todo_note_v1";
  static final int NOTE_ID = 7001;

  /** The loud alarm notification, a high-importance channel with NO sound: the tone comes from
   *  [AlarmService] (audio-focused, looping), not from the notification channel. */
  static final String CH_RING = "todo_ring_v1";
  static final int RING_ID = 7002;

  /** The store notification; several stores due at the same minute fold into this one notification. */
  static final int STORE_NOTE_ID = 7003;

  /** What [AlarmService] reads while a note rings: its title and text as two plain strings. */
  private static final String PREFS = "ring";

  /** The action that fires the alarm. */
  static final String ACT_FIRE = "app.shopping.FIRE";
  static final String ACT_SNOOZE = "app.shopping.SNOOZE";
  static final String ACT_SNOOZED = "app.shopping.SNOOZED";
  static final String ACT_DISMISS = "app.shopping.DISMISS";

  private Alarms() {}

  /**
   * Arm `fire` at `at` (epoch millis). Prefers an exact alarm, and when `show` is non-null posts it as
   * the alarm-clock card so the system shows it as the next alarm clock. Degrades to a non-exact
   * [AlarmManager#setAndAllowWhileIdle] when the exact-alarm permission is absent or refused.
   */
  static void armAt(AlarmManager am, long at, PendingIntent fire, PendingIntent show) {
    try {
      // Without the exact-alarm permission, the same inexact fallback is used as when the system
      // refuses, and the system may deliver that one late.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms())
        throw new SecurityException("no exact alarm permission");
      if (show != null)
        am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, show), fire);
      else
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, fire);
    } catch (SecurityException e) {
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, fire);
    }
  }

  /** The epoch millis of a local date-time, for AlarmManager (which only understands epoch time). */
  static long millis(LocalDateTime t) {
    // A time that falls in a daylight-saving gap is moved later by the gap's length, so 02:30 in a
    // one-hour gap becomes 03:30. In an overlap the earlier offset is used.
    return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
  }

  /** The wall-clock moment an alarm fired, back out of [AlarmManager]'s epoch millis. */
  static LocalDateTime time(long millis) {
    return Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDateTime();
  }

  /** The one alarm this app arms, carrying the moment it is due. */
  private static PendingIntent fireIntent(Context c, long at) {
    Intent i = new Intent(c, AlarmReceiver.class).setAction(ACT_FIRE).putExtra("at", at);
    // Request code 1 and the action identify this alarm, but the extra does not. Each arm
    // therefore replaces the previous one, and FLAG_UPDATE_CURRENT swaps in the new due time.
    return PendingIntent.getBroadcast(c, 1, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** Tapping an alarm card opens the app. */
  private static PendingIntent openApp(Context c) {
    Intent i = new Intent(c, MainActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
        .putExtra("tab", 2);
    return PendingIntent.getActivity(c, 0, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  /** Re-arm the one alarm for the next alarm after now, and return when it will fire. */
  static LocalDateTime reschedule(Context c) {
    return rescheduleAfter(c, LocalDateTime.now());
  }

  /**
   * Re-arm from `after` rather than now. Two kinds of alarm compete for the one pending alarm and the
   * earliest wins: the next task alarm and, when stores ring, the next store alarm. Returns the moment
   * armed, or `null` when nothing is due.
   */
  static LocalDateTime rescheduleAfter(Context c, LocalDateTime after) {
    AlarmManager am = c.getSystemService(AlarmManager.class);
    Data d = Store.data(c);
    Rules.Alarm next = Rules.nextAlarm(d, d.ringSet(), after, d.morning);
    Rules.Alarm st = d.ringStores ? Rules.nextStoreAlarm(d, after) : null;
    // The earlier alarm wins. On a tie the task alarm is kept, and onFire still handles the stores
    // due at that same minute.
    if (next == null || (st != null && st.at.isBefore(next.at)))
      next = st;
    // Without an AlarmManager nothing is armed, but the due moment is still returned.
    if (am == null)
      return next != null ? next.at : null;
    if (next == null) {
      am.cancel(fireIntent(c, 0)); /* Extras are ignored when matching, so this cancels the armed alarm. */
      return null;
    }
    long at = millis(next.at);
    armAt(am, at, fireIntent(c, at), openApp(c));
    return next.at;
  }

  /** The tasks whose alarm is due exactly at this minute. */
  static List<Data.Task> ringing(Data d, LocalDateTime t) {
    List<Data.Task> out = new ArrayList<>();
    // Looking for the next alarm after one minute earlier lets an alarm due in t's own minute
    // count, and it must then equal t cut to the minute. A fire at 07:30:02 looks after 07:29:02
    // and rings only for an alarm at 07:30:00.
    Rules.Alarm a = Rules.nextAlarm(d, d.ringSet(), t.minusMinutes(1), d.morning);
    if (a == null || !a.at.equals(t.withSecond(0).withNano(0)))
      return out;
    for (String id : a.ids) {
      JSONObject r = d.get(id);
      if (r != null)
        out.add(Data.task(id, r));
    }
    return out;
  }

  /** The stores whose alarm is due at this minute, when stores ring at all. */
  static List<Data.Store> ringingStores(Data d, LocalDateTime t) {
    List<Data.Store> out = new ArrayList<>();
    if (!d.ringStores)
      return out;
    // The same one-minute look-back as for tasks, so a store alarm in this very minute is found.
    Rules.Alarm a = Rules.nextStoreAlarm(d, t.minusMinutes(1));
    if (a == null || !a.at.equals(t.withSecond(0).withNano(0)))
      return out;
    for (String id : a.ids) {
      Data.Store s = d.storeById(id);
      if (s != null)
        out.add(s);
    }
    return out;
  }

  /** The store's name, its open items for today, and its tip in parentheses. */
  static String storeText(Context c, Data d, Data.Store s) {
    List<String> open = Rules.storeOpenItems(d, s.id, LocalDate.now());
    // For example "Bakery: bread, milk (cash only)". With no open items, the store_note_none text
    // follows the colon.
    StringBuilder sb = new StringBuilder(s.name).append(": ");
    if (open.isEmpty())
      sb.append(c.getString(R.string.store_note_none));
    else {
      for (int i = 0; i < open.size(); i++)
        sb.append(i > 0 ? ", " : "").append(open.get(i)); // NON-NLS
    }
    if (!s.tip.isEmpty())
      sb.append(" (").append(s.tip).append(')');
    return sb.toString();
  }

  /** React to a fired alarm: post the stores due now as one quiet notification, ring for the tasks due
   *  at this minute (loud when any of them has its alarm on), then re-arm after this moment. */
  static void onFire(Context c, long fired) {
    Data d = Store.data(c);
    LocalDateTime t = time(fired);
    List<Data.Store> stores = ringingStores(d, t);
    if (!stores.isEmpty()) {
      StringBuilder lines = new StringBuilder();
      for (Data.Store s : stores)
        lines.append(lines.length() > 0 ? "\n" : "").append(storeText(c, d, s));
      post(c, STORE_NOTE_ID, c.getString(R.string.store_note_title), lines.toString(), false);
    }
    List<Data.Task> ts = ringing(d, t);
    if (!ts.isEmpty()) {
      StringBuilder names = new StringBuilder();
      boolean loud = false;
      for (Data.Task k : ts) {
        if (names.length() > 0)
          names.append("; ");
        // Names are joined with "; ", as in "Call shop (09:00); Water plants".
        names.append(k.name);
        // The task's time goes out with its name.
        if (!k.time.isEmpty())
          names.append(" (").append(k.time).append(')');
        // One task with its alarm on makes the whole ring loud.
        loud |= k.alarm;
      }
      ring(c, c.getString(R.string.note_title), names.toString(), loud);
    }
    // Re-arms from the fired moment rather than now, so an alarm due between the fire and this
    // point is still armed. AlarmManager delivers a time already past at once.
    rescheduleAfter(c, t);
  }

  /**
   * Ring a note now. `loud` false means a plain notification. `loud` true stores the note and starts
   * [AlarmService], whose foreground notification plays the alarm tone; if starting the service is
   * refused, the note is posted as a loud notification on the alarm channel instead.
   */
  static void ring(Context c, String title, String text, boolean loud) {
    if (!loud) {
      post(c, title, text, false);
      return;
    }
    /* Notes that ring while another is still ringing stack into one, deduplicated on the text. */
    SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String old = sp.getString("text", ""); //$NON-NLS-1$
    // The new text is added on its own line unless the stored text already contains it, and the
    // title is always replaced by the latest one.
    String joined = old.isEmpty() ? text : (old.contains(text) ? old : old + "\n" + text); //$NON-NLS-1$
    sp.edit().putString("title", title).putString("text", joined).apply(); //$NON-NLS-1$ //$NON-NLS-2$
    try {
      c.getApplicationContext().startForegroundService(new Intent(c, AlarmService.class));
    } catch (RuntimeException e) {
      /* The ringing service was refused: post the alarm as a notification instead. */
      sp.edit().clear().apply();
      post(c, title, text, true);
    }
    notifyListeners();
  }

  /** The title and text of the ringing note, or null when nothing is ringing — kept in preferences, so a
   *  restarted service can read it again. */
  static String[] ringing(Context c) {
    SharedPreferences sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String text = sp.getString("text", "");
    return text.isEmpty() ? null : new String[] { sp.getString("title", ""), text };
  }

  /** Silence a ringing note: forget it, stop the service (and the sound) and cancel its notifications. */
  static void stopRinging(Context c) {
    c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    c.stopService(new Intent(c, AlarmService.class));
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    if (nm != null) {
      // Both ids are cancelled, since a loud note may have fallen back to a notification under
      // NOTE_ID.
      nm.cancel(RING_ID);
      nm.cancel(NOTE_ID);
    }
    notifyListeners();
  }

  /**
   * Change listeners, notified on the main thread whenever a ringing note starts or stops. The message
   * carries no payload: the listener re-reads the state.
   */
  interface Listener { void ringingChanged(); }

  /**
   * Copy-on-write lets listeners be added or removed while notifyListeners is iterating.
   */
  private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

  static void addListener(Listener l) {
    // Adding the same listener twice would deliver each change twice.
    if (!LISTENERS.contains(l))
      LISTENERS.add(l);
  }

  static void removeListener(Listener l) {
    LISTENERS.remove(l);
  }

  private static void notifyListeners() {
    for (Listener l : LISTENERS)
      Lib.MAIN.post(l::ringingChanged);
  }

  /** The foreground service's own notification: the alarm card with its full-screen intent and the
   *  snooze and dismiss buttons, shown immediately. */
  static Notification ringNotification(Context c) {
    createChannels(c);
    String[] r = ringing(c);
    // With nothing stored, the service still needs a notification to go to the foreground. It then
    // finds nothing ringing and stops.
    String title = r == null ? c.getString(R.string.note_title) : r[0];
    String text = r == null ? "" : r[1];
    Intent sn = new Intent(c, AlarmReceiver.class).setAction(ACT_SNOOZE).putExtra("title", title)
        .putExtra("text", text).putExtra("loud", true);
    PendingIntent snooze = PendingIntent.getBroadcast(c, 2, sn,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Intent ds = new Intent(c, AlarmReceiver.class).setAction(ACT_DISMISS);
    PendingIntent dismiss = PendingIntent.getBroadcast(c, 3, ds,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Intent full = new Intent(c, AlarmActivity.class).addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent fullPi = PendingIntent.getActivity(c, 5, full,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder pub = new Notification.Builder(c, CH_RING)
        .setSmallIcon(R.drawable.ic_bell).setContentTitle(title);
    Notification.Builder nb = new Notification.Builder(c, CH_RING)
        .setSmallIcon(R.drawable.ic_bell).setContentTitle(title).setContentText(text)
        .setStyle(new Notification.BigTextStyle().bigText(text))
        .setCategory(Notification.CATEGORY_ALARM).setVisibility(Notification.VISIBILITY_PRIVATE)
        .setPublicVersion(pub.build())
        .setOngoing(true)
        .setContentIntent(fullPi)
        .setFullScreenIntent(fullPi, true)
        .addAction(new Notification.Action.Builder(
            Icon.createWithResource(c, R.drawable.ic_bell),
            c.getString(R.string.note_snooze, SNOOZE_MIN), snooze).build())
        .addAction(new Notification.Action.Builder(
            Icon.createWithResource(c, R.drawable.ic_bell),
            c.getString(R.string.note_dismiss), dismiss).build());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      nb.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
    return nb.build();
  }

  /** Ensure the channels exist (a channel's settings are only given the first time it is made). */
  static void createChannels(Context c) {
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    if (nm == null)
      return;
    if (nm.getNotificationChannel(CH_ALARM) == null) {
      /* The fallback loud notification: it carries the alarm sound and vibration itself. */
      NotificationChannel ch = new NotificationChannel(CH_ALARM,
          c.getString(R.string.chan_alarm), NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription(c.getString(R.string.chan_alarm_desc));
      Uri snd = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
      if (snd == null)
        snd = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      ch.setSound(snd, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
      ch.enableVibration(true);
      // Three 600 ms buzzes with 300 ms gaps.
      ch.setVibrationPattern(new long[] { 0, 600, 300, 600, 300, 600 });
      ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      nm.createNotificationChannel(ch);
    }
    if (nm.getNotificationChannel(CH_RING) == null) {
      /* The loud alarm card: importance high (for the full-screen intent and the lock-screen card) but
       * NO sound, since the tone is played by the service with audio focus. */
      NotificationChannel ch = new NotificationChannel(CH_RING,
          c.getString(R.string.chan_alarm), NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription(c.getString(R.string.chan_alarm_desc));
      ch.setSound(null, null);
      ch.enableVibration(false);
      ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      nm.createNotificationChannel(ch);
    }
    if (nm.getNotificationChannel(CH_NOTE) == null) {
      NotificationChannel ch = new NotificationChannel(CH_NOTE,
          c.getString(R.string.chan_note), NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription(c.getString(R.string.chan_note_desc));
      ch.enableVibration(true);
      ch.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
      nm.createNotificationChannel(ch);
    }
  }

  static final String CH_ALARM = "todo_alarm_v1";

  static void post(Context c, String title, String text, boolean loud) {
    post(c, NOTE_ID, title, text, loud);
  }

  @SuppressWarnings("deprecation")
  static void post(Context c, int nid, String title, String text, boolean loud) {
    // Channels are ensured on every post, because a notification sent to a missing channel is not
    // shown.
    createChannels(c);
    NotificationManager nm = c.getSystemService(NotificationManager.class);
    if (nm == null)
      return;
    // Loud notes go to the channel that carries sound and vibration itself; quiet ones go to the
    // note channel.
    String ch = loud ? CH_ALARM : CH_NOTE;
    Notification.Builder pub = new Notification.Builder(c, ch)
        .setSmallIcon(R.drawable.ic_bell).setContentTitle(title);
    Intent sn = new Intent(c, AlarmReceiver.class).setAction(ACT_SNOOZE).putExtra("title", title)
        .putExtra("text", text).putExtra("loud", loud).putExtra("nid", nid);
    // Request codes built from the notification id keep each notification's actions apart. NOTE_ID
    // 7001 gives 70012, 70013 and, for its snooze alarm, 70014; STORE_NOTE_ID gives 70032 to
    // 70034.
    PendingIntent snooze = PendingIntent.getBroadcast(c, nid * 10 + 2, sn,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Intent ds = new Intent(c, AlarmReceiver.class).setAction(ACT_DISMISS).putExtra("loud", loud)
        .putExtra("nid", nid);
    PendingIntent dismiss = PendingIntent.getBroadcast(c, nid * 10 + 3, ds,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification n = new Notification.Builder(c, ch).setSmallIcon(R.drawable.ic_bell)
        .setContentTitle(title).setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text))
        .setCategory(loud ? Notification.CATEGORY_ALARM : Notification.CATEGORY_REMINDER)
        .setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(pub.build())
        .setAutoCancel(true).setTimeoutAfter(30 * 60_000L).setContentIntent(openApp(c))
        .addAction(new Notification.Action.Builder(
            Icon.createWithResource(c, R.drawable.ic_bell),
            c.getString(R.string.note_snooze, SNOOZE_MIN), snooze).build())
        .addAction(new Notification.Action.Builder(
            Icon.createWithResource(c, R.drawable.ic_bell),
            c.getString(R.string.note_dismiss), dismiss).build()).build();
    if (loud)
      n.flags |= Notification.FLAG_INSISTENT; // repeat the sound until dismissed
    try {
      nm.notify(nid, n);
    } catch (SecurityException ignored) {} // POST_NOTIFICATIONS not granted: drop it, do not crash the alarm
  }

  /** Dismiss the note and re-raise the same alert after the snooze interval, once. */
  static void snooze(Context c, String title, String text, boolean loud) {
    snooze(c, title, text, loud, NOTE_ID);
  }

  static void snooze(Context c, String title, String text, boolean loud, int nid) {
    endNote(c, loud, nid);
    AlarmManager am = c.getSystemService(AlarmManager.class);
    if (am == null)
      return;
    Intent i = new Intent(c, AlarmReceiver.class).setAction(ACT_SNOOZED).putExtra("title", title)
        .putExtra("text", text).putExtra("loud", loud).putExtra("nid", nid);
    PendingIntent pi = PendingIntent.getBroadcast(c, nid * 10 + 4, i,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Armed without a show intent, so the snooze is exact where allowed but never shown as the
    // next alarm clock.
    armAt(am, System.currentTimeMillis() + SNOOZE_MIN * 60_000L, pi, null);
  }

  static void snoozed(Context c, String title, String text, boolean loud, int nid) {
    // A snoozed store notification always comes back quiet; any other note rings again, loud if it
    // was loud.
    if (nid == STORE_NOTE_ID)
      post(c, nid, title, text, false);
    else
      ring(c, title, text, loud);
  }

  static void dismiss(Context c) {
    stopRinging(c);
  }

  static void dismiss(Context c, boolean loud, int nid) {
    endNote(c, loud, nid);
  }

  private static void endNote(Context c, boolean loud, int nid) {
    // Only a quiet notification other than NOTE_ID is simply cancelled. Everything else goes
    // through stopRinging, which also ends any loud ring and cancels both NOTE_ID and RING_ID.
    if (!loud && nid != NOTE_ID) {
      NotificationManager nm = c.getSystemService(NotificationManager.class);
      if (nm != null)
        nm.cancel(nid);
      return;
    }
    stopRinging(c);
  }

  /** Ring the test note at once, loud or quiet. */
  static void test(Context c, boolean loud) {
    ring(c, c.getString(R.string.note_title), c.getString(R.string.note_test), loud);
  }

  /** The snooze interval, in minutes, shown on the snooze action. */
  static final int SNOOZE_MIN = 10;

}
