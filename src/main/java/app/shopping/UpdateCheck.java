package app.shopping;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.text.DateFormat;
import java.util.Date;

/**
 * The installed version: the line shown in Settings and About, the status dialog behind the
 * Settings button, and the notice posted once the app has been updated.
 */
final class UpdateCheck {

    /** The notice's small icon; set by UpdateReceiver before afterReplaced runs. */
    static int SMALL_ICON;

    /** The update notice's own id, apart from the alarm notes' 7001 to 7003. */
    private static final int NOTE_ID = 7004;

    private UpdateCheck() {
    }

    private static PackageInfo info(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Version name and code, for example "1.0 (1)"; empty when the package cannot be read. */
    static String versionLine(Context c) {
        PackageInfo p = info(c);
        return p == null ? "" : p.versionName + " (" + p.getLongVersionCode() + ")";
    }

    /** The Settings button's label, which the caller follows with the version line. */
    static String label(Context c) {
        return c.getString(R.string.set_update_title);
    }

    /** The installed version and when it was installed or last updated. */
    static void status(MainActivity a) {
        PackageInfo p = info(a);
        StringBuilder sb = new StringBuilder(a.getString(R.string.app_name)).append(' ')
                .append(versionLine(a));
        // lastUpdateTime equals firstInstallTime until the first update, so it dates either one.
        if (p != null && p.lastUpdateTime > 0)
            sb.append('\n').append(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(new Date(p.lastUpdateTime)));
        Dlg.builder(a).setTitle(R.string.set_update_title).setMessage(sb.toString())
                .setPositiveButton(R.string.close, null).show();
    }

    /** Tells the user the app was updated, on the reminders' channel; tapping it opens the app. */
    static void afterReplaced(Context c) {
        Alarms.createChannels(c);
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        if (nm == null)
            return;
        Intent open = new Intent(c, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(c, NOTE_ID, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new Notification.Builder(c, Alarms.CH_NOTE).setSmallIcon(SMALL_ICON)
                .setContentTitle(c.getString(R.string.set_update_title))
                .setContentText(c.getString(R.string.app_name) + " " + versionLine(c))
                .setContentIntent(pi).setAutoCancel(true).build();
        try {
            nm.notify(NOTE_ID, n);
        } catch (SecurityException ignored) {
            // POST_NOTIFICATIONS not granted: the notice is only a courtesy.
        }
    }
}
