package app.shopping;

import android.content.Context;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.time.format.TextStyle;
import java.util.Locale;

/**
 * One place for display formatting: dates, reminders, repeats and the task line.
 */
final class Fmt {

    private Fmt() {
    }

    /**
     * A date with its short day of week first, followed by the medium localized date.
     */
    static String date(LocalDate d) {
        // A null date yields an empty string, so callers can append the result without checking.
        if (d == null) return "";
        return d.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.getDefault())
                + " "
                + d.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                .withLocale(Locale.getDefault()));
    }

    /**
     * before is in minutes, and a negative value means no reminder. Hours and days are
     * whole-number divisions that round down: 90 shows as 1 hour, and 2880 as 2 days.
     */
    static String reminder(Context c, int before) {
        if (before < 0) return c.getString(R.string.rem_none);
        if (before == 0) return c.getString(R.string.rem_at);
        if (before < 60) return c.getString(R.string.rem_min, before);
        if (before < 1440) return c.getString(R.string.rem_hours, before / 60);
        return c.getString(R.string.rem_days, before / 1440);
    }

    /** The task's schedule as a phrase: "every 3 days", "weekly", or "" when it does not repeat. */
    static String repeat(Context c, Data.Task t) {
        // An interval of 0 or 1 both use the single form, such as "daily" rather than "every 1
        // days".
        boolean many = t.every > 1;
        switch (t.repeat) {
            case "d": return many ? c.getString(R.string.rep_every_d, t.every) : c.getString(R.string.rep_daily);
            case "w": return many ? c.getString(R.string.rep_every_w, t.every) : c.getString(R.string.rep_weekly);
            case "m": return many ? c.getString(R.string.rep_every_m, t.every) : c.getString(R.string.rep_monthly);
            case "y": return many ? c.getString(R.string.rep_every_y, t.every) : c.getString(R.string.rep_yearly);
            default: return "";
        }
    }

    /**
     * Label for a shop's remind-me-at row. Empty when no daily time is set, "18:00" alone when it
     * fires every day, and "18:00 · Mon Fri" when it is limited to certain weekdays.
     */
    static String storeReminder(Context c, Data.Store s) {
        if (s.remindTime.isEmpty()) return "";
        StringBuilder sb = new StringBuilder(s.remindTime);
        // remindDays holds ISO weekday digits '1' to '7'. Empty or all seven means every day, so
        // no days are listed. DayOfWeek.of throws for any character outside '1' to '7'.
        if (!s.remindDays.isEmpty() && s.remindDays.length() < 7) {
            sb.append(" \u00b7");
            for (char ch : s.remindDays.toCharArray()) {
                sb.append(' ').append(DayOfWeek.of(ch - '0').getDisplayName(TextStyle.SHORT, Locale.getDefault()));
            }
        }
        return sb.toString();
    }

    /**
     * The second line under a task on the list.
     */
    static String taskLine(Context c, Data d, Data.Task t, LocalDate today) {
        StringBuilder sb = new StringBuilder();
        Rules.Due due = Rules.taskDue(t, today);
        if (due.date != null) sb.append(date(due.date));
        // The space is added only when a date is already written before the time.
        if (!t.time.isEmpty()) sb.append(sb.length() > 0 ? " " : "").append(t.time);
        String rep = repeat(c, t);
        if (!rep.isEmpty()) sb.append(" \u00b7 ").append(rep);
        // If the name lookup gives an empty string, no separator is added for it.
        String who = t.person.isEmpty() ? "" : d.memberName(t.person);
        if (!who.isEmpty()) sb.append(" \u00b7 ").append(who);
        if (t.kind.equals("s")) sb.append(" \u00b7 ").append(c.getString(R.string.kind_send));
        if (t.kind.equals("f")) sb.append(" \u00b7 ").append(c.getString(R.string.kind_fetch));
        if (!t.place.isEmpty()) sb.append(" \u00b7 ").append(t.place);
        String st = t.store.isEmpty() ? "" : d.storeName(t.store);
        if (!st.isEmpty()) sb.append(" \u00b7 ").append(st);
        // The reminder mark appears only for a task with both a reminder and a due date. An alarm
        // shows the clock and anything else shows the bell.
        if (t.before >= 0 && due.date != null) sb.append(" \u00b7 ").append(t.alarm ? "\u23f0" : "\uD83D\uDD14");
        return sb.toString();
    }
}
