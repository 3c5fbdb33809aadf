/*
 * Builds the shopping tab as a vertical stack: a header with a sync button, an add row, holders
 * for the store choice, audience chip, favourite toggle, suggestions and buy-again chips, and a
 * scrolling list below them. refresh() clears and rebuilds every holder and the list from act.d,
 * and the store, audience and favourite handlers call it directly after changing their field.
 * Edits to the document go through Rules or act.d.put and are followed by act.changed(). Typing in
 * the box runs suggest(), which also rebuilds the buy-again chips. The three add* fields keep the
 * add-row state between rebuilds, and addStore also filters which store groups the list shows.
 */
package app.shopping;

import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The shopping tab: an add box with suggestions, then the list grouped by store. */
final class ShoppingScreen extends LinearLayout implements MainActivity.Refreshable {
    private final MainActivity act;
    private final FixedCursorEditText box;
    private final LinearLayout storeHolder;
    private final LinearLayout audHolder;
    private final LinearLayout quickHolder;
    private final LinearLayout sugg;
    private final LinearLayout againHolder;
    private final LinearLayout list;

    /**
     * Store id given to the next added item and used as the list filter. Empty means no store is
     * chosen and every group is shown. refresh() resets it to empty when the id no longer matches
     * a store, or when there is at most one store.
     */
    private String addStore = "";
    /**
     * Audience passed to Rules.addItem for the next item. An empty value leaves the audience chip
     * unhighlighted, and add() clears it after each add.
     */
    private String addAudience = "";
    /**
     * When true, the next added item is also flagged quick. add() resets it after any add with a
     * non-empty name.
     */
    private boolean addQuick;

    ShoppingScreen(MainActivity a) {
        super(a);
        act = a;
        setOrientation(VERTICAL);
        setBackgroundColor(Ui.BG);

        addView(Ui.header(act, act.getString(R.string.tab_shopping), false,
                Ui.headButton(act, "⟳", v -> act.syncNow(false))), new LayoutParams(-1, -2));

        // Add row
        LinearLayout add = new LinearLayout(act);
        add.setGravity(Gravity.CENTER_VERTICAL);
        add.setPadding(Ui.dp(act, 16), 0, Ui.dp(act, 16), 0);
        box = Dlg.field(act, act.getString(R.string.add_hint), "", false);
        box.setImeOptions(EditorInfo.IME_ACTION_DONE);
        box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Any editor action, not only Done, runs add(). Returning true consumes the action.
        box.setOnEditorActionListener((v, id, e) -> { add(); return true; });
        box.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            // This runs on every edit, including the setText("") calls in add() and in the
            // suggestion chips. Clearing the box therefore rebuilds the suggestions and brings the
            // buy-again chips back.
            public void afterTextChanged(Editable s) { suggest(); }
        });
        add.addView(box, Ui.lp(0, -2, 1f));
        add.addView(Ui.button(act, "＋", Ui.ACCENT, Color.BLACK, v -> add()),
                Ui.lpMargin(act, -2, -2, 0, 8, 0, 0, 0));
        add.addView(Ui.button(act, "★", Ui.BTN, Ui.TEXT, v -> quickMenu()),
                Ui.lpMargin(act, -2, -2, 0, 8, 0, 0, 0));
        addView(add, new LayoutParams(-1, -2));

        storeHolder = new LinearLayout(act);
        storeHolder.setPadding(Ui.dp(act, 16), Ui.dp(act, 6), Ui.dp(act, 16), 0);
        addView(storeHolder, new LayoutParams(-1, -2));
        audHolder = new LinearLayout(act);
        audHolder.setPadding(Ui.dp(act, 16), Ui.dp(act, 4), Ui.dp(act, 16), 0);
        addView(audHolder, new LayoutParams(-1, -2));
        quickHolder = new LinearLayout(act);
        quickHolder.setPadding(Ui.dp(act, 16), Ui.dp(act, 4), Ui.dp(act, 16), 0);
        addView(quickHolder, new LayoutParams(-1, -2));
        sugg = new LinearLayout(act);
        sugg.setOrientation(VERTICAL);
        sugg.setPadding(Ui.dp(act, 16), Ui.dp(act, 4), Ui.dp(act, 16), 0);
        addView(sugg, new LayoutParams(-1, -2));
        againHolder = new LinearLayout(act);
        againHolder.setOrientation(VERTICAL);
        againHolder.setPadding(Ui.dp(act, 16), Ui.dp(act, 4), Ui.dp(act, 16), 0);
        addView(againHolder, new LayoutParams(-1, -2));

        list = Ui.column(act);
        // The scroll view has height 0 and weight 1, so the list fills whatever space the holders
        // above leave.
        addView(Ui.scroll(act, list), new LayoutParams(-1, 0, 1f));
    }

    private void add() {
        // Index 0 of the parsed text is used as the item name. Index 1 is the same value suggest()
        // hands to Rules.setQty. An empty name returns early, so the box, audience and quick
        // toggle stay as they were.
        String[] q = Rules.parseQuick(box.getText().toString());
        if (q[0].isEmpty()) return;
        // An empty id from Rules.addItem is treated as nothing created, so the quick flag is only
        // applied to a real item.
        String itemId = Rules.addItem(act.d, q[0], q[1], "t", addStore,
                act.d.me, addAudience);
        // With the quick toggle on, the new item is also marked as a favourite.
        if (addQuick && !itemId.isEmpty()) {
            // The item is rebuilt from the stored entry, flagged quick and written back with put.
            Data.Item it = Data.item(itemId, act.d.get(itemId));
            it.quick = true;
            act.d.put(it);
        }
        box.setText("");
        addAudience = "";
        addQuick = false;
        act.changed();
    }

    /**
     * Lists the favourite items with their cheapest known price; picking one hands it to
     * {@code Rules.quickPick}. The neutral button creates a new favourite.
     */
    private void quickMenu() {
        List<Data.Item> qs = Rules.quickItems(act.d);
        android.app.AlertDialog.Builder b = Dlg.builder(act).setTitle(R.string.quick_title);
        if (qs.isEmpty()) {
            b.setMessage(R.string.quick_none);
        } else {
            String[] labels = new String[qs.size()];
            for (int i = 0; i < labels.length; i++) {
                Data.Item it = qs.get(i);
                Rules.Priced top = Rules.cheapestPrice(act.d, it);
                // Example: an item that is on, with qty "2" and cheapest price 129 cents at a
                // store named Corner, is labelled "✓ Milk × 2   Corner " followed by
                // Rules.moneyText(129). An item that is off shows only its name and price.
                labels[i] = (it.on ? "✓ " : "") + it.name + (it.on && !it.qty.isEmpty() ? " × " + it.qty : "")
                        + (top == null ? "" : "   " + act.d.storeName(top.store) + " "
                            + Rules.moneyText(top.cents));
            }
            // w is the tapped row index. It indexes qs, the same list the labels were built from,
            // so the two stay aligned.
            b.setItems(labels, (d, w) -> {
                Rules.quickPick(act.d, qs.get(w).id);
                act.changed();
            });
        }
        // The neutral button opens the item editor with no existing item. It is offered whether or
        // not any favourites exist.
        b.setNeutralButton(R.string.quick_new, (d, w) -> ItemDialog.item(act, null, "r", false, true))
         .setNegativeButton(R.string.cancel, null)
         .show();
    }

    /**
     * "Buy again" chips, shown while the add box is empty. A tap adds the entry again; a long
     * press offers to forget it.
     */
    private void showAgain() {
        againHolder.removeAllViews();
        if (box.getText().toString().trim().length() > 0) return; // the typed-after list owns the spot
        // Today's date and the two Rules limits are passed on. An empty result leaves the holder
        // empty, with no title.
        List<Rules.Again> rows = Rules.buyAgain(act.d,
                java.time.LocalDate.now(), Rules.AGAIN_LIMIT, Rules.AGAIN_SHORT);
        if (rows.isEmpty()) return;

        againHolder.addView(Ui.note(act, act.getString(R.string.again_title)));
        HorizontalScrollView sv = new HorizontalScrollView(act);
        sv.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(act);
        for (Rules.Again a : rows) {
            TextView chip = Ui.chip(act, "＋ " + a.name
                    + (a.qty.isEmpty() ? "" : " (" + a.qty + ")"), false, v -> {
                // act.changed() runs only when Rules.addAgain returns a non-empty id.
                if (!Rules.addAgain(act.d, a.key, act.d.me).isEmpty()) act.changed();
            });
            // Returning true consumes the long press, so the chip's tap action does not also run.
            chip.setOnLongClickListener(v -> {
                Dlg.confirm(act, a.name, act.getString(R.string.again_forget_q, a.name),
                        act.getString(R.string.again_forget),
                        () -> { Rules.forgetAgain(act.d, a.key); act.changed(); });
                return true;
            });
            row.addView(chip, Ui.lpMargin(act, -2, -2, 0, 0, 0, 6, 0));
        }
        sv.addView(row);
        againHolder.addView(sv, new LayoutParams(-1, -2));
    }

    /** Typing shows matching items that are already known. */
    private void suggest() {
        // This is rebuilt first, so the buy-again row appears or vanishes as the box empties or
        // fills.
        showAgain();
        sugg.removeAllViews();
        String text = box.getText().toString();
        // 6 is the limit passed to Rules.suggestions for the typed text.
        for (Data.Item i : Rules.suggestions(act.d, text, 6)) {
            // The parse gives the same result for every chip. Each tap turns the item on, and sets
            // its quantity only when the typed text carried one.
            String[] q = Rules.parseQuick(text);
            TextView t = Ui.chip(act, "＋ " + i.name + (i.qty.isEmpty() ? "" : " (" + i.qty + ")"),
                    false, v -> {
                        Rules.setOn(act.d, i.id, true);
                        if (!q[1].isEmpty()) Rules.setQty(act.d, i.id, q[1]);
                        box.setText("");
                        act.changed();
                    });
            sugg.addView(t, Ui.lpMargin(act, -2, -2, 0, 0, 3, 0, 0));
        }
    }

    public void refresh() {
        Data d = act.d;
        storeHolder.removeAllViews();
        // The choice is built only when there are two or more stores. Its first entry, the
        // all-stores label, maps to the empty id.
        if (d.stores().size() > 1) {
            List<String> names = new ArrayList<>(), ids = new ArrayList<>();
            names.add(act.getString(R.string.stores_all)); ids.add("");
            for (Data.Store s : d.stores()) { names.add(s.name); ids.add(s.id); }
            if (d.storeById(addStore) == null) addStore = "";
            // Picking an entry stores the id and calls refresh() again, which also re-applies the
            // list filter.
            storeHolder.addView(new Ui.Choice(act, names, ids, addStore, v -> { addStore = v; refresh(); }),
                    new LayoutParams(-1, -2));
        } else addStore = "";

        // Toggle: mark the next added item as a favourite.
        quickHolder.removeAllViews();
        // The chip shows ★ and is highlighted while addQuick is on. A tap flips the flag and
        // rebuilds.
        quickHolder.addView(Ui.chip(act, (addQuick ? "★ " : "☆ ") + act.getString(R.string.add_quick),
                addQuick, v -> { addQuick = !addQuick; refresh(); }));

        audHolder.removeAllViews();
        // The audience chip appears only when there are two or more members. It is highlighted
        // while an audience is set.
        if (d.members().size() > 1) {
            audHolder.addView(Ui.chip(act, "👁 " + AudienceDialog.label(act, addAudience),
                    !addAudience.isEmpty(),
                    v -> AudienceDialog.show(act, addAudience, java.util.Collections.emptyList(), a -> {
                        addAudience = a; refresh();
                    })));
        }
        // Suggestions are rebuilt on each refresh, so they follow the current data and the text
        // still in the box.
        suggest();

        list.removeAllViews();
        java.time.LocalDate today = java.time.LocalDate.now();
        // Stores with a reminder; tapping one filters the list to that store.
        List<Data.Store> remind = Rules.reminderStores(d);
        if (!remind.isEmpty()) {
            LinearLayout r = Ui.card(act, Ui.CARD);
            r.addView(Ui.text(act, act.getString(R.string.remember_check), 13, Ui.WARN, true));
            for (Data.Store s : remind) {
                TextView t = Ui.text(act, "• " + s.name
                        + (s.tip.isEmpty() ? "" : " — " + s.tip), 14, Ui.TEXT, false);
                t.setPadding(0, Ui.dp(act, 2), 0, 0);
                // Tapping a reminder line sets the store filter, so the list shows only that
                // store's group.
                t.setOnClickListener(v -> { addStore = s.id; refresh(); });
                r.addView(t);
            }
            list.addView(r, Ui.lpMargin(act, -1, -2, 0, 0, 8, 0, 0));
        }
        List<Rules.Group> groups = Rules.shoppingGroups(d, today);
        // Only items in groups that pass the store filter are counted. With two groups and one
        // store chosen, bought items in the other group are not counted.
        int bought = 0;
        if (groups.isEmpty()) {
            list.addView(Ui.note(act, act.getString(R.string.list_empty)),
                    Ui.lpMargin(act, -1, -2, 0, 0, 16, 0, 0));
        }
        for (Rules.Group g : groups) {
            // Groups are skipped when a store is chosen and the group's store id differs. A group
            // with an empty store id is then skipped too.
            if (!addStore.isEmpty() && !g.storeId.equals(addStore)) continue;
            // An empty store name is shown as the usual-store label.
            String name = g.storeName.isEmpty() ? act.getString(R.string.store_usual) : g.storeName;
            Data.Store st = g.storeId.isEmpty() ? null : d.storeById(g.storeId);
            String sc = st == null ? "" : st.color;
            TextView head = Ui.heading(act, name);
            // The store colour is parsed with Ui.ACCENT as the fallback. An empty colour leaves
            // the heading as it is.
            if (!sc.isEmpty()) head.setTextColor(Ui.parseColor(sc, Ui.ACCENT));
            list.addView(head);
            for (Data.Item i : g.items) {
                if (i.bought) bought++;
                list.addView(itemRow(i, sc), Ui.lpMargin(act, -1, -2, 0, 0, 3, 0, 3));
            }
            for (Data.Task t : g.tasks) {
                list.addView(taskRow(t, today, sc), Ui.lpMargin(act, -1, -2, 0, 0, 3, 0, 3));
            }
        }
        if (bought > 0) {
            // The count shows only visible bought items, but Rules.finishShopping receives the
            // whole document.
            list.addView(Ui.button(act, act.getString(R.string.done_shopping, bought),
                    Ui.ACCENT, Color.BLACK, v -> { Rules.finishShopping(d); act.changed(); }),
                    Ui.lpMargin(act, -1, -2, 0, 0, 16, 0, 0));
        }

    }

    /**
     * One item row: a tap toggles bought (or puts a zero item back on the list), − and + change
     * the quantity, and a long press or ⋯ opens the editor.
     */
    private LinearLayout itemRow(Data.Item i, String storeColor) {
        // Items that Rules.isZero reports are drawn as past. A row is active only when it is
        // neither bought nor past.
        boolean past = Rules.isZero(i);
        boolean active = !i.bought && !past;
        // The store colour tints active rows at 0.28 and inactive rows at 0.16.
        LinearLayout row = Ui.card(act, Ui.tint(active ? Ui.CARD : Ui.CARD_OFF, storeColor,
                active ? 0.28f : 0.16f));
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        // For the marker symbol, the past check wins over bought. For its colour, bought wins over
        // past.
        row.addView(Ui.text(act, past ? "＋" : (i.bought ? "☑" : "☐"), 22,
                i.bought ? Ui.GOOD : (past ? Ui.DIM : Ui.TEXT), false),
                Ui.lpMargin(act, -2, -2, 0, 0, 0, 10, 0));

        LinearLayout mid = new LinearLayout(act);
        mid.setOrientation(VERTICAL);
        TextView nm = Ui.text(act, i.name, 16, active ? Ui.TEXT : Ui.DIM, false);
        if (i.bought) nm.setPaintFlags(nm.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        mid.addView(nm);
        if (!i.note.isEmpty()) mid.addView(Ui.note(act, i.note));
        if (!i.audience.isEmpty())
            mid.addView(Ui.note(act, "👁 " + AudienceDialog.label(act, i.audience)));

        // The price at the item's own store, or a hint when another store is cheaper.
        Rules.Priced better = (past || i.bought) ? null : Rules.cheaperElsewhere(act.d, i);
        // The item's price map is looked up by the store Rules.storeHere picks for it. A missing
        // entry gives null.
        Long here = (past || i.bought) ? null
                : Data.pricesOf(i.prices).get(Rules.storeHere(act.d, i));
        // The plain price is shown only when no cheaper store exists. Otherwise it is folded into
        // the start of the hint line.
        if (here != null && better == null)
            mid.addView(Ui.note(act, Rules.moneyText(here)));
        if (better != null) {
            String elsewhere = act.d.storeName(better.store);
            String saving = Rules.moneyText(better.cents);
            // Example: with here = 250 cents, the line reads Rules.moneyText(250), then "  ·  ",
            // then the cheaper-store text. That text is filled with the other store's name and
            // better.cents.
            TextView hint = Ui.text(act, (here == null ? "" : Rules.moneyText(here) + "  ·  ")
                    + act.getString(R.string.hint_cheaper, elsewhere, saving), 13, Ui.GOOD, true);
            hint.setPadding(0, Ui.dp(act, 2), Ui.dp(act, 12), Ui.dp(act, 2));
            hint.setOnClickListener(v -> Dlg.confirm(act, i.name,
                    act.getString(R.string.cheaper_move_q, i.name, elsewhere, saving),
                    act.getString(R.string.cheaper_move), () -> {
                        // Confirming moves the item to the cheaper store by changing it and
                        // writing it back with put.
                        i.store = better.store;
                        act.d.put(i);
                        act.changed();
                    }));
            mid.addView(hint);
        }
        row.addView(mid, Ui.lp(0, -2, 1f));

        // A tap on a past item puts it back on the list. Otherwise the tap toggles bought.
        row.setOnClickListener(v -> {
            if (past) Rules.setOn(act.d, i.id, true);
            else Rules.toggleBought(act.d, i.id);
            act.changed();
        });
        row.setOnLongClickListener(v -> { ItemDialog.item(act, i, i.type, true); return true; });

        // Bought items get no quantity controls, only the ⋯ button.
        if (!i.bought) {
            // Quantity controls only for items not yet bought.
            if (!past) row.addView(Ui.button(act, "−", Ui.BTN, Ui.TEXT,
                    v -> { Rules.bumpItem(act.d, i.id, -1); act.changed(); }),
                    Ui.lp(Ui.dp(act, 40), -2, 0));
            // Past items show "0". An empty quantity is shown as "1".
            TextView qty = Ui.text(act, past ? "0" : (i.qty.isEmpty() ? "1" : i.qty), 15,
                    past ? Ui.DIM : Ui.TEXT, true);
            qty.setGravity(Gravity.CENTER);
            qty.setMinWidth(Ui.dp(act, 34));
            row.addView(qty, Ui.lp(-2, -2, 0));
            row.addView(Ui.button(act, "+", Ui.BTN, Ui.TEXT,
                    v -> { Rules.bumpItem(act.d, i.id, 1); act.changed(); }),
                    Ui.lp(Ui.dp(act, 40), -2, 0));
        }
        row.addView(Ui.headButton(act, "⋯", v -> ItemDialog.item(act, i, i.type, true)), Ui.lp(-2, -2, 0));
        return row;
    }

    private LinearLayout taskRow(Data.Task t, java.time.LocalDate today, String storeColor) {
        // Task rows always use the active tint, 0.28 of the store colour.
        LinearLayout row = Ui.card(act, Ui.tint(Ui.CARD, storeColor, 0.28f));
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(Ui.text(act, "☐", 22, Ui.WARN, false), Ui.lpMargin(act, -2, -2, 0, 0, 0, 10, 0));
        LinearLayout mid = new LinearLayout(act);
        mid.setOrientation(VERTICAL);
        mid.addView(Ui.text(act, "✅ " + t.name, 16, Ui.TEXT, false));
        // The meta line is built from the today value given by refresh(). An empty line is left
        // out.
        String meta = Fmt.taskLine(act, act.d, t, today);
        if (!meta.isEmpty()) mid.addView(Ui.note(act, meta));
        if (!t.audience.isEmpty())
            mid.addView(Ui.note(act, "👁 " + AudienceDialog.label(act, t.audience)));
        row.addView(mid, Ui.lp(0, -2, 1f));
        // A tap marks the task done with the date at the moment of the tap, not the today value
        // passed in.
        row.setOnClickListener(v -> { Rules.markDone(act.d, t.id, java.time.LocalDate.now(), true); act.changed(); });
        row.setOnLongClickListener(v -> {
            act.editTask(t, t.person); return true;
        });
        row.addView(Ui.headButton(act, "⋯", v -> act.editTask(t, t.person)), Ui.lp(-2, -2, 0));
        return row;
    }
}
