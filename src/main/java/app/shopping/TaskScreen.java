/*
 * A full-screen editor for one task: it keeps a single Data.Task, builds a scrolling form from it,
 * and rebuilds the whole form through build() whenever a choice changes which fields apply, such
 * as setting a date, turning a reminder on or picking a repeat kind. Choice widgets write straight
 * into the task object, and for an existing task that is the object passed in. The three text
 * fields are read back into the task only by save(). save() checks the name, trims the text,
 * clears the fields that depend on a date when there is none, and normalizes the audience before
 * it hands the task to a.d.put, closes the screen and signals the change.
 */
package app.shopping;

import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class TaskScreen extends LinearLayout {

    private final MainActivity a;
    private final boolean isNew;
    /**
     * The task being edited. A new task gets an id from Data.newId('t'), and the current user
     * (a.d.me) is recorded as its author.
     */
    private final Data.Task task;

    private final LinearLayout col;
    /**
     * These stay null until the first build(), and build() takes that as the sign to start from
     * the task's saved values.
     */
    private FixedCursorEditText name, note, place;

    TaskScreen(MainActivity act, Data.Task existing, String focusPerson) {
        super(act);
        a = act;
        isNew = existing == null;

        if (existing == null) {
            task = new Data.Task();
            task.id = Data.newId('t');
            // A null focus person or "*" means no person was preset, so the task starts as being
            // for everyone ("").
            task.person = (focusPerson == null || focusPerson.equals("*")) ? "" : focusPerson;
            task.by = a.d.me;
        } else {
            task = existing;
        }

        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);

        // The header's save button is the only path that stores the task; the text fields are read
        // only there.
        addView(Ui.header(a, a.getString(isNew ? R.string.task_new : R.string.task_edit), true,
                        Ui.button(a, a.getString(R.string.save), Ui.ACCENT, Color.BLACK, v -> save())),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        col = Ui.column(a);
        // Zero height with weight 1 makes the scroll area take all the space left under the
        // header.
        addView(Ui.scroll(a, col), new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        build();
    }

    /**
     * Spacing above each field, reused for most rows of the form.
     */
    private LayoutParams gap() {
        return Ui.lpMargin(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 8, 0, 0);
    }

    /**
     * Each call clears the column and recreates every widget from the task's current state, so a
     * change that shows or hides fields only needs to call build() again.
     */
    private void build() {
        Data d = a.d;
        // The text fields are recreated below, so the text typed so far is captured first;
        // otherwise a rebuild would throw away unsaved typing.
        String n = name == null ? task.name : name.getText().toString();
        String nt = note == null ? task.note : note.getText().toString();
        String p = place == null ? task.place : place.getText().toString();
        col.removeAllViews();

        name = Dlg.field(a, a.getString(R.string.task_name_hint), n, false);
        col.addView(name, gap());

        // Tipul
        col.addView(Ui.heading(a, a.getString(R.string.task_kind)));
        // The values "t", "s" and "f" pair by position with the three labels. Changing the kind
        // needs no rebuild because no other field depends on it.
        col.addView(new Ui.Choice(a,
                Arrays.asList(a.getString(R.string.kind_todo), a.getString(R.string.kind_send),
                        a.getString(R.string.kind_fetch)),
                Arrays.asList("t", "s", "f"), task.kind, v -> task.kind = v));

        place = Dlg.field(a, a.getString(R.string.task_place_hint), p, false);
        col.addView(place, gap());

        // Pentru cine
        col.addView(Ui.heading(a, a.getString(R.string.task_who)));
        List<String> pl = new ArrayList<>();
        List<String> pv = new ArrayList<>();
        pl.add(a.getString(R.string.filter_everyone));
        pv.add("");
        for (Data.Member m : d.members()) {
            pl.add(m.name);
            pv.add(m.id);
        }
        // If the saved person is not a current member id, it falls back to everyone, so the choice
        // always has a matching value.
        if (!pv.contains(task.person)) task.person = "";
        col.addView(new Ui.Choice(a, pl, pv, task.person, v -> task.person = v));

        // The audience picker only makes sense with more than one member. Its callback rebuilds
        // the form so the button label shows the new audience.
        if (d.members().size() > 1) {
            col.addView(Ui.heading(a, a.getString(R.string.aud_title)));
            col.addView(Ui.button(a, "👁 " + AudienceDialog.label(a, task.audience),
                    Ui.BTN, Ui.TEXT, v -> AudienceDialog.show(a, task.audience,
                            task.person.isEmpty() ? Collections.emptyList() : Collections.singletonList(task.person),
                            s -> {task.audience = s; build();})), gap());
        }

        // Când
        col.addView(Ui.heading(a, a.getString(R.string.task_when)));
        LinearLayout dr = new LinearLayout(a);
        // A null date means the task has no date; the time, reminder and repeat sections below are
        // then left out.
        LocalDate date = Data.parseDate(task.date);
        dr.addView(Ui.button(a, date == null ? a.getString(R.string.task_no_date) : Fmt.date(date),
                        Ui.BTN, Ui.TEXT, v -> pickDate()),
                Ui.lpMargin(a, 0, LayoutParams.WRAP_CONTENT, 1f, 0, 0, 4, 0));
        if (date != null) {
            // Clearing the date also resets everything that depends on it: the time, the reminder
            // (-1, the same value save() uses for none) and the repeat.
            dr.addView(Ui.button(a, "✕", Ui.BTN, Ui.BAD, v -> {
                task.date = "";
                task.time = "";
                task.before = -1;
                task.repeat = "";
                build();
            }), Ui.lp(Ui.dp(a, 48), LayoutParams.WRAP_CONTENT, 0f));
        }
        col.addView(dr, gap());

        if (date != null) {
            // Ora
            LinearLayout tr = new LinearLayout(a);
            // With no time set, the button text is built from the default morning time in
            // a.d.morning.
            tr.addView(Ui.button(a, task.time.isEmpty()
                            ? a.getString(R.string.task_no_time, a.d.morning) : task.time, Ui.BTN, Ui.TEXT, v -> pickTime()),
                    Ui.lpMargin(a, 0, LayoutParams.WRAP_CONTENT, 1f, 0, 0, 4, 0));
            if (!task.time.isEmpty()) {
                tr.addView(Ui.button(a, "✕", Ui.BTN, Ui.BAD, v -> {
                    task.time = "";
                    build();
                }), Ui.lp(Ui.dp(a, 48), LayoutParams.WRAP_CONTENT, 0f));
            }
            col.addView(tr, gap());

            // Reminder
            col.addView(Ui.heading(a, a.getString(R.string.task_reminder)));
            List<String> rl = new ArrayList<>();
            List<String> rv = new ArrayList<>();
            // -1 is the "no reminder" value used elsewhere in this class; each entry is shown
            // through Fmt.reminder.
            int[] opts = {-1, 0, 10, 30, 60, 120, 1440};
            boolean inList = false;
            for (int o : opts) {
                rl.add(Fmt.reminder(a, o));
                rv.add(String.valueOf(o));
                if (o == task.before) inList = true;
            }
            // A stored value outside the preset list, for example 45, is added as an extra option
            // so the choice still shows it and keeps it.
            if (!inList) {
                rl.add(Fmt.reminder(a, task.before));
                rv.add(String.valueOf(task.before));
            }
            col.addView(new Ui.Choice(a, rl, rv, String.valueOf(task.before), v -> {
                // A rebuild is needed because the loud or normal alarm choice appears only when
                // before >= 0.
                task.before = Integer.parseInt(v);
                build();
            }));

            if (task.before >= 0) {
                col.addView(Ui.note(a, a.getString(R.string.task_loud_note)), gap());
                col.addView(new Ui.Choice(a,
                        Arrays.asList(a.getString(R.string.task_normal), a.getString(R.string.task_loud)),
                        Arrays.asList("0", "1"), task.alarm ? "1" : "0",
                        v -> task.alarm = v.equals("1")));
            }

            // Repetare
            col.addView(Ui.heading(a, a.getString(R.string.task_repeat)));
            col.addView(new Ui.Choice(a,
                    Arrays.asList(a.getString(R.string.rep_none), a.getString(R.string.rep_daily),
                            a.getString(R.string.rep_weekly), a.getString(R.string.rep_monthly),
                            a.getString(R.string.rep_yearly)),
                    Arrays.asList("", "d", "w", "m", "y"), task.repeat, v -> {
                task.repeat = v;
                // Turning repeat off resets the interval to 1, so a later repeat starts from every
                // 1 again.
                if (v.isEmpty()) task.every = 1;
                build();
            }));

            if (!task.repeat.isEmpty()) {
                // The lambda cannot refer to a local while it is still being assigned, so a
                // one-slot array holds the stepper. Its value is kept between 1 and 99 in steps of
                // 1.
                Ui.Stepper[] st = new Ui.Stepper[1]; // se autoreferă, ca să-și citească valoarea
                st[0] = new Ui.Stepper(a, a.getString(R.string.task_every), task.every,
                        1, 99, 1, "%d", () -> task.every = st[0].value);
                col.addView(st[0], gap());

                if (task.repeat.equals("w")) {
                    col.addView(Ui.note(a, a.getString(R.string.task_weekdays)), gap());
                    LinearLayout days = new LinearLayout(a);
                    // Days use ISO numbers, where 1 is Monday and 7 is Sunday, matching
                    // DayOfWeek.of.
                    for (int i = 1; i <= 7; i++) {
                        days.addView(dayChip(i), Ui.lpMargin(a, 0, LayoutParams.WRAP_CONTENT, 1f, 1, 0, 1, 0));
                    }
                    col.addView(days);
                }
            }
        }

        // Magazin
        col.addView(Ui.heading(a, a.getString(R.string.task_store)));
        col.addView(Ui.note(a, a.getString(R.string.task_store_note)));
        List<String> sl = new ArrayList<>();
        List<String> sv = new ArrayList<>();
        sl.add(a.getString(R.string.task_no_store));
        sv.add("");
        for (Data.Store s : d.stores()) {
            sl.add(s.name);
            sv.add(s.id);
        }
        // This works like the person choice: a store id that is no longer listed falls back to no
        // store.
        if (!sv.contains(task.store)) task.store = "";
        col.addView(new Ui.Choice(a, sl, sv, task.store, v -> task.store = v), gap());

        note = Dlg.field(a, a.getString(R.string.note_hint), nt, true);
        col.addView(Ui.heading(a, a.getString(R.string.note_hint)));
        col.addView(note, gap());

        // Deleting is offered only for an existing task. After confirmation it removes the task by
        // id, closes the screen and signals the change.
        if (!isNew) {
            col.addView(Ui.button(a, a.getString(R.string.delete), Ui.BTN, Ui.BAD, v ->
                    Dlg.confirm(a, task.name, a.getString(R.string.task_delete_q),
                            a.getString(R.string.delete), () -> {
                        d.kill(task.id);
                        a.pop();
                        a.changed();
                    })), Ui.lpMargin(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 20, 0, 0));
        }
    }

    /**
     * task.weekdays is a string of ISO day digits, for example "135" for Monday, Wednesday and
     * Friday. A click rebuilds the string in the order 1 to 7 with this day toggled, so tapping 1
     * on "35" gives "135".
     */
    private TextView dayChip(int iso) {
        boolean on = task.weekdays.indexOf(Character.forDigit(iso, 10)) >= 0;
        TextView t = Ui.chip(a, DayOfWeek.of(iso).getDisplayName(TextStyle.SHORT, Locale.getDefault()), on, null);
        // Horizontal padding is removed so seven equal-weight chips fit across one row.
        t.setPadding(0, t.getPaddingTop(), 0, t.getPaddingBottom());
        t.setOnClickListener(v -> {
            StringBuilder s = new StringBuilder();
            for (int i = 1; i <= 7; i++) {
                boolean keep = task.weekdays.indexOf(Character.forDigit(i, 10)) >= 0;
                if (i == iso) keep = !keep;
                if (keep) s.append(i);
            }
            task.weekdays = s.toString();
            build();
        });
        return t;
    }

    private void pickDate() {
        LocalDate d0 = Data.parseDate(task.date);
        if (d0 == null) d0 = LocalDate.now();
        android.app.DatePickerDialog dlg = new android.app.DatePickerDialog(
                a, android.R.style.Theme_Material_Dialog, (view, y, mo, dd) -> {
            // DatePickerDialog months run from 0, hence the +1. LocalDate.toString gives the
            // yyyy-MM-dd form that Data.parseDate reads back.
            task.date = LocalDate.of(y, mo + 1, dd).toString();
            // O dată nouă fără repetare primește implicit un reminder la oră.
            if (task.before < 0 && task.repeat.isEmpty()) task.before = 0;
            build();
        }, d0.getYear(), d0.getMonthValue() - 1, d0.getDayOfMonth());
        dlg.show();
    }

    private void pickTime() {
        // It expects "HH:mm": characters 0 to 1 are the hour and 3 to 4 the minute, so "07:30"
        // gives 7 and 30. If parsing fails partway, whatever was already read is kept, and 8:00 is
        // the fallback.
        String t0 = task.time.isEmpty() ? a.d.morning : task.time;
        int h = 8;
        int m = 0;
        try {
            h = Integer.parseInt(t0.substring(0, 2));
            m = Integer.parseInt(t0.substring(3, 5));
        } catch (Exception ignored) {
        }
        android.app.TimePickerDialog dlg = new android.app.TimePickerDialog(a, android.R.style.Theme_Material_Dialog,
                (view, hh, mm) -> {
                    // Locale.ROOT keeps the digits ASCII and zero-padded, so the result keeps the
                    // shape that pickTime parses.
                    task.time = String.format(Locale.ROOT, "%02d:%02d", hh, mm);
                    build();
                }, h, m, true);
        dlg.show();
    }

    /**
     * A blank name stops the save with a toast. Longer names are cut to 120 characters.
     */
    private void save() {
        String nm = name.getText().toString().trim();
        if (nm.isEmpty()) {
            a.toast(a.getString(R.string.need_name));
            return;
        }
        task.name = nm.length() > 120 ? nm.substring(0, 120) : nm;
        task.note = note.getText().toString().trim();
        task.place = place.getText().toString().trim();

        // A weekly repeat with no day picked uses the date's own weekday; a date that falls on a
        // Wednesday gives "3".
        if (task.repeat.equals("w") && task.weekdays.isEmpty() && Data.parseDate(task.date) != null) {
            task.weekdays = String.valueOf(Data.parseDate(task.date).getDayOfWeek().getValue());
        }
        // Without a valid date, the reminder, time and repeat are cleared so nothing is scheduled
        // from them.
        if (Data.parseDate(task.date) == null) {
            task.before = -1;
            task.time = "";
            task.repeat = "";
        }
        if (!task.audience.isEmpty()) {
            // Vizibilitatea se normalizează față de autor și persoana aleasă
            task.audience = a.d.normAudience(Arrays.asList(task.audience.split(",")),
                    a.d.me, task.person.isEmpty() ? Collections.emptyList() : Collections.singletonList(task.person));
        }
        // The task is stored before the screen is closed and the change is signalled.
        a.d.put(task);
        a.pop();
        a.changed();
    }
}
