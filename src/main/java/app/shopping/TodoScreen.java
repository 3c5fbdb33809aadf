package app.shopping;

import android.graphics.Paint;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * To-do tab: person filter chips, then the tasks grouped by due section.
 * Tap the box to toggle done. Tap the row to edit.
 */
final class TodoScreen extends LinearLayout implements MainActivity.Refreshable {

    private final MainActivity activity;
    private final LinearLayout chips, col;
    /**
     * Must match one of the chip values built in refresh(); if it does not, refresh() resets it to
     * "*".
     */
    private String filter = "*"; // "*" | "" (everyone) | member id

    TodoScreen(MainActivity a) {
        super(a);
        this.activity = a;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);

        // With the "*" filter a new task is offered to d.me; otherwise it goes to the filtered
        // value, which is the empty string when "everyone" is chosen.
        addView(Ui.header(a, a.getString(R.string.tab_todo), false,
                Ui.headButton(a, "＋", v -> a.editTask(null,
                        filter.equals("*") ? a.d.me : filter))),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        chips = new LinearLayout(a);
        chips.setPadding(Ui.dp(a, 16), 0, Ui.dp(a, 16), 0);
        addView(chips, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        col = Ui.column(a);
        // Height 0 with weight 1 lets the scroller take whatever height is left below the header
        // and chips.
        addView(Ui.scroll(a, col), new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    @Override
    public void refresh() {
        Data d = activity.d;
        // One date is used for sorting, headings and every row's due line, so the whole rebuild
        // sees the same day.
        LocalDate today = LocalDate.now();

        // filter chips: all / everyone / each person
        chips.removeAllViews();
        // labels and values are parallel lists. Index i of one belongs with index i of the other,
        // because Ui.Choice pairs them by position.
        List<String> labels = new ArrayList<>(), values = new ArrayList<>();
        labels.add(activity.getString(R.string.filter_all)); values.add("*");
        labels.add(activity.getString(R.string.filter_everyone)); values.add("");
        for (Data.Member m : d.members()) {
            // The star marks the current user's own chip.
            labels.add(m.name + (m.id.equals(d.me) ? " ★" : ""));
            values.add(m.id);
        }
        // This covers a member who was removed since the last refresh. Their id is no longer a
        // chip value, so the filter falls back to "*" and no chip is left unselected.
        if (!values.contains(filter)) filter = "*";
        // The callback calls refresh(), which replaces this Choice with a new one that shows the
        // new selection.
        chips.addView(new Ui.Choice(activity, labels, values, filter, v -> {
            filter = v;
            refresh();
        }), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        col.removeAllViews();
        // "*" becomes null here. Every other filter value, including "", is passed on unchanged.
        List<List<Data.Task>> secs = Rules.todoFor(d,
                filter.equals("*") ? null : filter, today);

        // Titles are looked up by the same index s as secs and Rules.SECTIONS, so all three must
        // list the sections in the same order.
        int[] titles = {R.string.sec_late, R.string.sec_today, R.string.sec_tomorrow,
                R.string.sec_week, R.string.sec_later, R.string.sec_none, R.string.sec_done};
        boolean any = false, anyDone = false;
        for (int s = 0; s < secs.size(); s++) {
            List<Data.Task> list = secs.get(s);
            // Empty sections are skipped, so neither a heading nor a row appears for them.
            if (list.isEmpty()) continue;
            any = true;
            if (Rules.SECTIONS[s].equals("done")) anyDone = true;
            TextView h = Ui.heading(activity, activity.getString(titles[s]));
            if (Rules.SECTIONS[s].equals("late")) h.setTextColor(Ui.BAD);
            col.addView(h);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, and each card gets 3dp of space above
            // and below.
            for (Data.Task t : list) col.addView(row(t, today), Ui.lpMargin(activity, -1, -2,
                    0, 0, 3, 0, 3));
        }
        if (!any) col.addView(Ui.note(activity, activity.getString(R.string.todo_empty)),
                Ui.lpMargin(activity, -1, -2, 0, 0, 16, 0, 0));

        // The clear button appears only when the done section has at least one task. It clears
        // with the same null-for-"*" mapping used for listing.
        if (anyDone) {
            col.addView(Ui.button(activity, activity.getString(R.string.clear_done),
                    Ui.BTN, Ui.TEXT, v -> {
                        Rules.clearDone(d, filter.equals("*") ? null : filter);
                        activity.changed();
                    }), Ui.lpMargin(activity, -1, -2, 0, 0, 16, 0, 0));
        }
    }

    private LinearLayout row(Data.Task t, LocalDate today) {
        // due is worked out once, when the card is built. The box and text styles, and the
        // done/undone direction of a tap, all follow that snapshot.
        Rules.Due due = Rules.taskDue(t, today);
        LinearLayout r = Ui.card(activity, due.done ? Ui.CARD_OFF : Ui.CARD);
        r.setOrientation(HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);

        // checkbox glyph toggles done
        TextView box = Ui.text(activity, due.done ? "☑" : "☐", 24, due.done ? Ui.GOOD : Ui.TEXT, false);
        box.setPadding(0, 0, Ui.dp(activity, 12), 0);
        box.setOnClickListener(v -> {
            // Passing !due.done flips the state. The date is read at tap time, not from the
            // refresh's today.
            Rules.markDone(activity.d, t.id, LocalDate.now(), !due.done);
            activity.changed();
        });
        r.addView(box);

        LinearLayout mid = new LinearLayout(activity);
        mid.setOrientation(VERTICAL);
        // glyph marks the task kind
        String icon = t.kind.equals("s") ? "📦 "
                : t.kind.equals("f") ? "📥 " : "";
        TextView n = Ui.text(activity, icon + t.name, 16,
                due.done ? Ui.DIM : Ui.TEXT, false);
        if (due.done) n.setPaintFlags(n.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        mid.addView(n);
        String line = Fmt.taskLine(activity, activity.d, t, today);
        if (!line.isEmpty()) mid.addView(Ui.note(activity, line));
        // Width 0 with weight 1 lets the name column fill the space between the checkbox and the
        // badge.
        r.addView(mid, Ui.lp(0, -2, 1f));

        // A badge is drawn only when the task names a person and that id still resolves to a
        // member.
        Data.Member who = t.person.isEmpty() ? null : activity.d.memberById(t.person);
        if (who != null) r.addView(Ui.badge(activity, who, 26),
                Ui.lpMargin(activity, -2, -2, 0, 6, 0, 0, 0));

        r.setOnClickListener(v -> activity.editTask(t, t.person));
        return r;
    }
}
