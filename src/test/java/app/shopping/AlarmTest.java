package app.shopping;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.time.LocalDateTime;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The alarm clock end to end: what [Alarms] arms is delivered to [AlarmReceiver] as AlarmManager
 * would deliver it, and the loud ring is worked through [AlarmActivity]'s buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    private Context c;
    private Data d;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notes;
    private ShadowApplication app;

    @Before
    public void setUp() {
        Store.resetForTest();
        c = RuntimeEnvironment.getApplication();
        d = Store.data(c);
        alarms = shadowOf(c.getSystemService(AlarmManager.class));
        notes = shadowOf(c.getSystemService(NotificationManager.class));
        app = shadowOf((Application) c);
    }

    /** A whole minute n minutes from now: alarms are armed to the minute. */
    private static LocalDateTime inMinutes(int n) {
        return LocalDateTime.now().plusMinutes(n).withSecond(0).withNano(0);
    }

    private static String hm(LocalDateTime t) {
        return String.format(Locale.ROOT, "%02d:%02d", t.getHour(), t.getMinute());
    }

    /** A task due at `at` that reminds at its time, saved the way TaskScreen saves it. */
    private void task(String name, LocalDateTime at, boolean loud) {
        Data.Task t = new Data.Task();
        t.id = Data.newId('t');
        t.name = name;
        t.date = at.toLocalDate().toString();
        t.time = hm(at);
        t.before = 0;
        t.alarm = loud;
        d.put(t);
    }

    /** Takes the next armed alarm and hands its own broadcast to the receiver. */
    private void fireNext() {
        ShadowAlarmManager.ScheduledAlarm a = alarms.getNextScheduledAlarm();
        new AlarmReceiver().onReceive(c, shadowOf(a.operation).getSavedIntent());
        UiTest.idle();
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void assertServiceStarted() {
        assertEquals(AlarmService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void taskReminderIsArmedAtItsMinuteAndPostsTheTasksDueThen() {
        LocalDateTime at = inMinutes(5);
        task("Call the plumber", at, false);
        task("Water plants", at, false);
        assertEquals(at, Alarms.reschedule(c));
        assertEquals(Alarms.millis(at), alarms.peekNextScheduledAlarm().getTriggerAtMs());

        fireNext();
        Notification n = notes.getNotification(Alarms.NOTE_ID);
        assertEquals(c.getString(R.string.note_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // One note for both tasks, each with its time.
        assertTrue(text(n), text(n).contains("Call the plumber (" + hm(at) + ")"));
        assertTrue(text(n), text(n).contains("; ") && text(n).contains("Water plants (" + hm(at) + ")"));
        // A quiet reminder rings nothing, and one-off tasks leave nothing more to arm.
        assertNull(app.getNextStartedService());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void loudRingIsSnoozedAndStoppedFromTheAlarmScreen() {
        LocalDateTime at = inMinutes(3);
        task("Take pills", at, true);
        String note = "Take pills (" + hm(at) + ")";
        Alarms.reschedule(c);
        fireNext();
        assertServiceStarted();

        AlarmActivity first = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        assertNotNull(UiTest.text(first.getWindow().getDecorView(), note));
        UiTest.click(first.getWindow().getDecorView(), c.getString(R.string.note_snooze, Alarms.SNOOZE_MIN));
        assertNull(Alarms.ringing(c));
        assertTrue(first.isFinishing());
        assertEquals(AlarmService.class.getName(), app.getNextStoppedService().getComponent().getClassName());

        // The snooze is armed ten minutes on, and rings loud again when it fires.
        long want = System.currentTimeMillis() + Alarms.SNOOZE_MIN * 60_000L;
        assertTrue(Math.abs(alarms.peekNextScheduledAlarm().getTriggerAtMs() - want) < 5_000);
        fireNext();
        assertServiceStarted();
        assertEquals(note, Alarms.ringing(c)[1]);

        AlarmActivity second = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        assertFalse(second.isFinishing());
        UiTest.click(second.getWindow().getDecorView(), c.getString(R.string.alarm_stop));
        assertNull(Alarms.ringing(c));
        assertTrue(second.isFinishing());
        assertEquals(AlarmService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
        // Opened after the ring was stopped, the screen closes at once.
        assertTrue(Robolectric.buildActivity(AlarmActivity.class).setup().get().isFinishing());
    }

    @Test
    public void storeReminderPostsTheStoresOpenItems() {
        LocalDateTime at = inMinutes(2);
        Data.Store s = new Data.Store();
        s.id = Data.newId('s');
        s.name = "Bakery";
        s.tip = "cash only";
        s.remindTime = hm(at);
        s.order = 1;
        d.put(s);
        Rules.addItem(d, "Rolls", "", "t", s.id, "");
        Rules.addItem(d, "Bread", "", "t", s.id, "");
        Rules.toggleBought(d, Rules.addItem(d, "Cake", "", "t", s.id, ""));
        assertEquals(at, Alarms.reschedule(c));

        fireNext();
        Notification n = notes.getNotification(Alarms.STORE_NOTE_ID);
        assertEquals(c.getString(R.string.store_note_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Bought items are not open any more.
        assertEquals("Bakery: Bread, Rolls (cash only)", text(n));
    }

    @Test
    public void loudNotesRingingTogetherStackIntoOneEachOnce() {
        Alarms.ring(c, "A", "Take pills", true);
        Alarms.ring(c, "B", "Call mum", true);
        Alarms.ring(c, "C", "Take pills", true);
        // The latest title, every text once.
        assertEquals("C", Alarms.ringing(c)[0]);
        assertEquals("Take pills\nCall mum", Alarms.ringing(c)[1]);
    }

    @Test
    public void systemBroadcastsRearmAndTheRingCardAndUpdateNoticeWork() {
        LocalDateTime at = inMinutes(7);
        task("Feed the cat", at, false);
        // Through the manifest's filter, as after a reboot.
        c.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        UiTest.idle();
        assertEquals(Alarms.millis(at), alarms.peekNextScheduledAlarm().getTriggerAtMs());

        // The ring card's dismiss carries no extras, yet stops the ringing note.
        Alarms.test(c, true);
        Notification card = Alarms.ringNotification(c);
        new AlarmReceiver().onReceive(c, shadowOf(card.actions[1].actionIntent).getSavedIntent());
        assertNull(Alarms.ringing(c));

        new UpdateReceiver().onReceive(c, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(1, notes.size());
        Notification u = notes.getAllNotifications().get(0);
        assertTrue(text(u), text(u).matches(c.getString(R.string.app_name) + " \\S+ \\(\\d+\\)"));
        assertEquals(R.drawable.ic_bell, u.getSmallIcon().getResId());
    }
}
