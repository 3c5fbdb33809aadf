/*
 * Lists every item in three sections, for the types "f", "t" and "r". Each section is drawn from
 * one list sorted by folded name, with id breaking ties. refresh() clears the column and rebuilds
 * all of it from a.d. Each change made here goes through Rules or ItemDialog and is followed by
 * a.changed().
 */
package app.shopping;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class ThingsScreen extends LinearLayout implements MainActivity.Refreshable {

    private final MainActivity a;
    private final LinearLayout col;

    ThingsScreen(MainActivity act) {
        super(act);
        a = act;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);

        View head = Ui.header(a, a.getString(R.string.tab_things), false,
                Ui.headButton(a, "＋", v -> ItemDialog.item(a, null, "f", false)));
        addView(head, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        col = Ui.column(a);
        addView(Ui.scroll(a, col), new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    @Override
    public void refresh() {
        // Rebuilds the screen from scratch each time, so it reflects the current items, stores and
        // prices.
        Data d = a.d;
        col.removeAllViews();

        // types, titles and hints are parallel arrays. They must keep the same length and order.
        String[] types = {"f", "t", "r"};
        int[] titles = {R.string.type_f, R.string.type_t, R.string.type_r};
        int[] hints = {R.string.type_f_note, R.string.type_t_note, R.string.type_r_note};

        List<Data.Item> all = d.items();
        // Ordering by id when folded names are equal keeps items with the same name in a steady
        // order across refreshes.
        Collections.sort(all, (x, y) -> Data.cmp(Data.fold(x.name), Data.fold(y.name), x.id, y.id));

        for (int k = 0; k < types.length; k++) {
            String type = types[k];
            col.addView(Ui.heading(a, a.getString(titles[k])));
            col.addView(Ui.note(a, a.getString(hints[k])));

            List<Data.Item> these = new ArrayList<>();
            // Each pass goes over the whole sorted list, so the order within a section follows the
            // sort.
            for (Data.Item i : all) if (i.type.equals(type)) these.add(i);

            // Butoanele „toate pe listă / toate jos” nu apar la tipul "t"
            if (!type.equals("t") && !these.isEmpty()) {
                LinearLayout br = new LinearLayout(a);
                br.addView(Ui.button(a, a.getString(R.string.all_on), Ui.BTN, Ui.TEXT, v -> {
                    Rules.putAllOn(d, type, true);
                    a.changed();
                }), Ui.lpMargin(a, 0, LayoutParams.WRAP_CONTENT, 1f, 0, 0, 4, 0));
                br.addView(Ui.button(a, a.getString(R.string.all_off), Ui.BTN, Ui.TEXT, v -> {
                    Rules.putAllOn(d, type, false);
                    a.changed();
                }), Ui.lpMargin(a, 0, LayoutParams.WRAP_CONTENT, 1f, 4, 0, 0, 0));
                col.addView(br, Ui.lpMargin(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 6, 0, 2));
            }

            // An empty section still shows its heading and hint, plus a "none" note; the bulk
            // buttons above are left out.
            if (these.isEmpty())
                col.addView(Ui.note(a, a.getString(R.string.things_none)),
                        Ui.lpMargin(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 4, 0, 0));

            for (Data.Item i : these) col.addView(row(i),
                    Ui.lpMargin(a, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0, 0, 3, 0, 3));
        }
    }

    private LinearLayout row(Data.Item i) {
        // Items on the list and items off it use different card colours and text colours.
        LinearLayout card = Ui.card(a, i.on ? Ui.CARD : Ui.CARD_OFF);
        card.setOrientation(HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout left = new LinearLayout(a);
        left.setOrientation(VERTICAL);
        // A quantity is added after the name, for example "Milk  × 2", and is left out when empty.
        left.addView(Ui.text(a, i.name + (i.qty.isEmpty() ? "" : "  × " + i.qty), 16,
                i.on ? Ui.TEXT : Ui.DIM, false));

        String stName = a.d.storeName(i.store);
        if (!stName.isEmpty()) left.addView(Ui.note(a, stName));

        StringBuilder meta = new StringBuilder();
        // The preset tag takes precedence over the menu tag. A price summary is joined to either
        // with " · ", or stands alone.
        if (i.preset) meta.append("★ ").append(a.getString(R.string.tag_preset));
        else if (i.quick) meta.append(a.getString(R.string.tag_menu));
        String pr = Rules.pricesSummary(a.d, i);
        if (!pr.isEmpty()) meta.append(meta.length() > 0 ? " · " : "").append(pr);
        if (meta.length() > 0) left.addView(Ui.note(a, meta.toString()));

        card.addView(left, Ui.lp(0, LayoutParams.WRAP_CONTENT, 1f));

        // Atingerea cardului deschide editarea
        card.setOnClickListener(v -> ItemDialog.item(a, i, i.type, i.on));

        TextView on = Ui.button(a, a.getString(i.on ? R.string.on_list : R.string.put_on_list),
                i.on ? Ui.GOOD : Ui.BTN,
                i.on ? Color.BLACK : Ui.TEXT, v -> {
                    // The new value is the opposite of i.on as it was when this row was built.
                    Rules.setOn(a.d, i.id, !i.on);
                    a.changed();
                });
        card.addView(on, Ui.lp(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f));

        return card;
    }
}
