/*
 * Shows the stores tab as one card per store, each with its name, flags, reminder time and tip.
 * refresh() rebuilds every card from act.d.stores(). Tapping a card opens the store editor, and
 * the ▲ and ▼ buttons call move() to reorder stores. move() reorders that same list in place, then
 * renumbers each store's order.
 */
package app.shopping;

import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.List;

/**
 * The stores tab: one card per store with its flags, reminder and tip; the arrows change the
 * order and a tap opens the store editor.
 */
final class StoresScreen extends LinearLayout implements MainActivity.Refreshable {
    private final MainActivity act;
    private final LinearLayout col;

    StoresScreen(MainActivity a) {
        super(a);
        act = a;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);

        addView(Ui.header(act, act.getString(R.string.tab_stores), false,
                Ui.headButton(act, "＋", v -> ItemDialog.store(act, null))), new LayoutParams(-1, -2));
        col = Ui.column(act);
        addView(Ui.scroll(act, col), new LayoutParams(-1, 0, 1f));
    }

    public void refresh() {
        col.removeAllViews();
        col.addView(Ui.note(act, act.getString(R.string.stores_note)),
                Ui.lpMargin(act, -1, -2, 0, 0, 4, 0, 6));
        List<Data.Store> ss = act.d.stores();
        String main = act.d.mainStore();
        for (int n = 0; n < ss.size(); n++) {
            Data.Store s = ss.get(n);
            // The index is captured so that each arrow moves this card's position in ss.
            final int idx = n;
            LinearLayout r = Ui.card(act, Ui.CARD);
            r.setOrientation(HORIZONTAL);
            r.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout mid = new LinearLayout(act);
            mid.setOrientation(VERTICAL);
            mid.addView(Ui.text(act, s.name, 16, Ui.TEXT, true));
            StringBuilder flags = new StringBuilder();
            if (s.id.equals(main)) flags.append(act.getString(R.string.store_usual_flag));
            // The usual and reminder flags are joined with " · " only when both are present.
            if (s.remind) flags.append(flags.length() > 0 ? " · " : "")
                    .append(act.getString(R.string.store_remind_flag));
            if (flags.length() > 0)
                mid.addView(Ui.text(act, flags.toString(), 12, Ui.WARN, false));
            // Reminder time, if one is set.
            if (!s.remindTime.isEmpty())
                mid.addView(Ui.text(act, "⏰ " + Fmt.storeReminder(act, s), 12, Ui.GOOD, false));
            if (!s.tip.isEmpty()) mid.addView(Ui.note(act, s.tip));
            r.addView(mid, Ui.lp(0, -2, 1f));
            r.setOnClickListener(v -> ItemDialog.store(act, s));
            r.addView(Ui.headButton(act, "▲", v -> move(ss, idx, -1)), Ui.lp(-2, -2, 0));
            r.addView(Ui.headButton(act, "▼", v -> move(ss, idx, 1)), Ui.lp(-2, -2, 0));
            col.addView(r, Ui.lpMargin(act, -1, -2, 0, 0, 4, 0, 4));
        }
    }

    /**
     * This moves the store at i by delta places within ss. A move past either end does nothing.
     * For example, i = 0 with delta = -1 gives j = -1, and the method returns.
     */
    private void move(List<Data.Store> ss, int i, int delta) {
        int j = i + delta;
        if (j < 0 || j >= ss.size()) return;
        Data.Store x = ss.remove(i);
        ss.add(j, x);
        // Each store's order is set to its new position, and only changed stores are put back. If
        // orders matched positions before, moving index 2 up in a list of four rewrites positions
        // 1 and 2.
        for (int n = 0; n < ss.size(); n++) {
            Data.Store s = ss.get(n);
            if (s.order != n) { s.order = n; act.d.put(s); }
        }
        act.changed();
    }
}
