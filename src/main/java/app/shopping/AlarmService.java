package app.shopping;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * The loud half of the alarm. A foreground [Service] that holds the [Alarms] ringing notification and,
 * while it runs, plays the alarm tone with ALARM-usage audio focus (falling back to the default alarm,
 * notification and ringtone sounds, and finally to a tone-generator beep), raises a muted alarm stream,
 * keeps the CPU awake, vibrates, and gives up on the sound after ten minutes. The notification it holds
 * carries the snooze and dismiss buttons; stopping the service stops the sound.
 */
public class AlarmService extends Service {

  private static final AudioAttributes ALARM =
      new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();

  /** An alarm nobody dismisses stops its sound after this long. */
  private static final long GIVE_UP_MS = 10 * 60_000L;

  /** Whether the service is currently created. */
  static volatile boolean alive;

  private MediaPlayer player;
  private Ringtone ringtone;
  private ToneGenerator tone;
  private AudioFocusRequest focus;
  private PowerManager.WakeLock wake;
  private boolean sounding;

  /**
   * Stops only the sound; the service and its notification stay until snoozed or dismissed.
   */
  private final Runnable giveUp = this::stopSound;
  private final Runnable beep = new Runnable() {
    @Override public void run() {
      if (tone == null)
        return;
      try {
        // Beeps for 900 ms and reposts itself every 1500 ms, leaving 600 ms of silence between
        // beeps. It keeps going until stopSound removes this callback.
        tone.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 900);
      } catch (RuntimeException ignored) {}
      Lib.MAIN.postDelayed(this, 1500);
    }
  };

  @Override public void onCreate() {
    super.onCreate();
    alive = true;
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  @Override public int onStartCommand(Intent i, int flags, int id) {
    try {
      Notification n = Alarms.ringNotification(this);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        startForeground(Alarms.RING_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
      else
        startForeground(Alarms.RING_ID, n);
    } catch (RuntimeException e) {
      /* Going to the foreground was refused: deliver the ringing note as a loud notification instead. */
      String[] r = Alarms.ringing(this);
      if (r != null)
        Alarms.post(this, r[0], r[1], true);
      stopSelf();
      return START_NOT_STICKY;
    }
    /* A Stop button may have stopped ringing while the service was being set up. */
    if (Alarms.ringing(this) == null) {
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      return START_NOT_STICKY;
    }
    startSound();
    // Sticky, so a killed service is restarted. The restart ignores the intent and reads the
    // ringing note back from preferences.
    return START_STICKY;
  }

  @Override public void onDestroy() {
    stopSound();
    alive = false;
    super.onDestroy();
  }

  private void startSound() {
    // Repeated start commands, from another note stacking or a sticky restart, must not start a
    // second player or post the give-up timer again.
    if (sounding)
      return;
    sounding = true;
    try {
      PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
      if (pm != null) {
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "app.shopping:alarm");
        // Times out after 630,000 ms (ten and a half minutes), so the CPU is let go shortly after
        // the give-up even if stopSound never runs.
        wake.acquire(GIVE_UP_MS + 30_000L);
      }
    } catch (RuntimeException ignored) {}
    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
    if (am != null) {
      /* Raise a muted alarm stream so the alarm is heard. */
      try {
        // The volume is only raised from zero, to 60% of the maximum but at least 1: a maximum of
        // 7 gives 4. A nonzero level is left as the user set it.
        if (am.getStreamVolume(AudioManager.STREAM_ALARM) == 0)
          am.setStreamVolume(AudioManager.STREAM_ALARM,
              Math.max(1, Math.round(am.getStreamMaxVolume(AudioManager.STREAM_ALARM) * 0.6f)), 0);
      } catch (RuntimeException ignored) {}
      try {
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(ALARM).build();
        am.requestAudioFocus(focus);
      } catch (RuntimeException e) {
        focus = null;
      }
    }
    // Tries the chosen alarm sound, then the default alarm, notification and ringtone sounds. The
    // beep plays only when none of them starts.
    if (!playUri(alarmUri()) && !playUri(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        && !playUri(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        && !playUri(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)))
      startBeep();
    vibrate(true);
    Lib.MAIN.postDelayed(giveUp, GIVE_UP_MS);
  }

  private Uri alarmUri() {
    try {
      return RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
    } catch (RuntimeException e) {
      return null;
    }
  }

  private boolean playUri(Uri uri) {
    if (uri == null)
      return false;
    try {
      MediaPlayer mp = new MediaPlayer();
      try {
        mp.setAudioAttributes(ALARM);
        mp.setDataSource(this, uri);
        mp.setLooping(true);
        mp.prepare();
        mp.start();
      } catch (Exception e) {
        mp.release();
        // A URI that MediaPlayer cannot open still gets one try through Ringtone.
        return playRingtone(uri);
      }
      player = mp;
      return true;
    } catch (RuntimeException e) {
      return false;
    }
  }

  private boolean playRingtone(Uri uri) {
    try {
      Ringtone r = RingtoneManager.getRingtone(this, uri);
      if (r == null)
        return false;
      r.setAudioAttributes(ALARM);
      // Before Android P a Ringtone cannot loop, so it plays only once.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        r.setLooping(true);
      r.play();
      ringtone = r;
      return true;
    } catch (RuntimeException e) {
      return false;
    }
  }

  private void startBeep() {
    try {
      tone = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
      Lib.MAIN.post(beep);
    } catch (RuntimeException e) {
      tone = null;
    }
  }

  @SuppressWarnings("deprecation")
  private void vibrate(boolean on) {
    try {
      Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
      if (v == null)
        return;
      if (!on) {
        v.cancel();
        return;
      }
      if (!v.hasVibrator())
        return;
      // Off 0, on 700, off 500, on 700, off 500, on 700, off 1500 ms, repeated from index 0: three
      // buzzes every 4.6 s.
      long[] timings = { 0, 700, 500, 700, 500, 700, 1500 };
      v.vibrate(VibrationEffect.createWaveform(timings, 0), ALARM);
    } catch (RuntimeException ignored) {}
  }

  private void stopSound() {
    // Cancelled first, so a pending give-up or beep cannot run once the sound is gone.
    Lib.MAIN.removeCallbacks(giveUp);
    Lib.MAIN.removeCallbacks(beep);
    sounding = false;
    if (player != null) {
      try {
        player.stop();
      } catch (RuntimeException ignored) {}
      player.release();
      player = null;
    }
    if (ringtone != null) {
      try {
        ringtone.stop();
      } catch (RuntimeException ignored) {}
      ringtone = null;
    }
    if (tone != null) {
      try {
        tone.release();
      } catch (RuntimeException ignored) {}
      tone = null;
    }
    vibrate(false);
    AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
    if (am != null && focus != null) {
      try {
        am.abandonAudioFocusRequest(focus);
      } catch (RuntimeException ignored) {}
      focus = null;
    }
    if (wake != null) {
      try {
        // A timed wake lock may have expired already, and releasing one that is not held throws.
        if (wake.isHeld())
          wake.release();
      } catch (RuntimeException ignored) {}
      wake = null;
    }
  }
}
