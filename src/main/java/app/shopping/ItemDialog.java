/*
 * Builds the edit dialogs for items, shops and people as plain view trees inside a scrollable
 * AlertDialog. Each entry point fills a vertical box from box() and gap(), copies the record's
 * current values into text fields and Ui.Choice controls, and passes a save closure and a delete
 * closure to show(). Save checks the name, writes the widget values back onto the same record
 * object, stores it with d.put and calls a.changed(). Delete goes through Dlg.confirm before
 * d.kill; for shops and people it also clears task references to the removed id. The shop colour
 * and reminder widgets keep their picks in one-element arrays that a self-calling repaint runnable
 * reads each time it rebuilds its views.
 */
package app.shopping;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.DayOfWeek;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** The dialogs that create or edit an item, a shop, or a person. */
final class ItemDialog {

    private ItemDialog() {
    }

    /**
     * Every dialog starts from this vertical container, padded 20dp at the sides and 8dp at the
     * top, with no bottom padding.
     */
    static LinearLayout box(MainActivity a) {
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(Ui.dp(a, 20), Ui.dp(a, 8), Ui.dp(a, 20), 0);
        return l;
    }

    /**
     * Full-width, wrap-content params with an 8dp margin, passed with nearly every addView so the
     * rows are spaced evenly.
     */
    static LinearLayout.LayoutParams gap(MainActivity a) {
        return Ui.lpMargin(a, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 0, 8, 0, 0);
    }

    /**
     * Build the scrollable dialog with save, cancel and (when editing) delete buttons, and focus the
     * first field when it is empty. The caller supplies what "save" and "delete" mean.
     */
    private static void show(MainActivity a, CharSequence title, LinearLayout l, FixedCursorEditText focus,
                             boolean editing, Runnable onSave, Runnable onDelete) {
        // Wrapping the form in a ScrollView lets long forms scroll inside the dialog, such as an
        // item with one price field per shop.
        ScrollView sv = new ScrollView(a);
        sv.addView(l);
        // The cancel button has no listener, so pressing it only closes the dialog and nothing is
        // written to Data.
        AlertDialog.Builder b = Dlg.builder(a)
                .setTitle(title)
                .setView(sv)
                .setPositiveButton(R.string.save, (x, y) -> onSave.run())
                .setNegativeButton(R.string.cancel, null);
        // Delete is offered only when editing an existing record, so onDelete never runs for a new
        // one.
        if (editing) b.setNeutralButton(R.string.delete, (x, y) -> onDelete.run());
        // The dialog is created before it is shown so that its window's soft input mode can be set
        // first.
        AlertDialog dlg = b.create();
        // resize for the keyboard so the focused field stays in view
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The focus request and the keyboard mode below run after show, once the dialog's views
        // are attached.
        dlg.show();
        // show the keyboard only when the first field is still empty
        if (focus != null && focus.getText().length() == 0) {
            focus.requestFocus();
            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    // -- item ----------------------------------------------------------------

    /** Edit an item, or create one when {@code old} is null. */
    static void item(MainActivity a, Data.Item old, String listType, boolean applyNow) {
        // With menuOnly false, a new item starts off the menu unless it is saved as a preset.
        item(a, old, listType, applyNow, false);
    }

    /**
     * When old is given, that same object is edited in place; the chosen audience is written onto
     * it as soon as it is picked, and every other field only on save.
     */
    static void item(MainActivity a, Data.Item old, String listType, boolean applyNow,
                     boolean menuOnly) {
        Data d = a.d;
        Data.Item it = old != null ? old : new Data.Item();
        if (old == null) {
            // A new item takes the type of the list it was opened from and records the current
            // member as its creator.
            it.id = Data.newId('i');
            it.type = listType;
            it.on = applyNow;
            it.by = d.me;
            // a new item starts on the menu only when the caller asks for it
            it.quick = menuOnly;
        }
        LinearLayout l = box(a);
        FixedCursorEditText name = Dlg.field(a, a.getString(R.string.name_hint), it.name, false);
        FixedCursorEditText qty = Dlg.field(a, a.getString(R.string.qty_hint), it.qty, false);
        FixedCursorEditText note = Dlg.field(a, a.getString(R.string.note_hint), it.note, true);
        l.addView(name, gap(a));
        l.addView(qty, gap(a));

        l.addView(Ui.note(a, a.getString(R.string.item_type)), gap(a));
        // The labels and values lists are parallel, so "f", "t" and "r" map to the three type
        // strings and the item's current type is preselected.
        Ui.Choice kind = new Ui.Choice(a,
                Arrays.asList(a.getString(R.string.type_f), a.getString(R.string.type_t), a.getString(R.string.type_r)),
                Arrays.asList("f", "t", "r"), it.type, null);
        l.addView(kind);

        l.addView(Ui.note(a, a.getString(R.string.item_store)), gap(a));
        // The first entry has the value "" and stands for the usual shop; the shops follow in
        // d.stores() order.
        List<String> labs = new ArrayList<>();
        List<String> vals = new ArrayList<>();
        labs.add(a.getString(R.string.store_usual));
        vals.add("");
        for (Data.Store s : d.stores()) {
            labs.add(s.name);
            vals.add(s.id);
        }
        // If the item's store id no longer resolves to a shop, the choice starts on "" so it never
        // points at a missing shop.
        Ui.Choice store = new Ui.Choice(a, labs, vals,
                d.storeById(it.store) == null ? "" : it.store, null);
        l.addView(store);

        l.addView(Ui.note(a, a.getString(R.string.item_menu)), gap(a));
        // The menu switch starts on for presets too, because save forces quick on for any preset.
        Ui.Choice menu = Ui.onOff(a, it.quick || it.preset, null);
        l.addView(menu);

        l.addView(Ui.note(a, a.getString(R.string.item_preset)), gap(a));
        Ui.Choice preset = Ui.onOff(a, it.preset, null);
        l.addView(preset);

        l.addView(Ui.note(a, a.getString(R.string.item_prices)), gap(a));
        // Existing prices are keyed by store id; each shop's field is prefilled with
        // Rules.moneyText of its amount, or left blank.
        Map<String, Long> have = Data.pricesOf(it.prices);
        Map<String, FixedCursorEditText> priceFields = new LinkedHashMap<>();
        for (Data.Store s : d.stores()) {
            l.addView(Ui.text(a, s.name, 14, Ui.TEXT, true), gap(a));
            FixedCursorEditText price = Dlg.field(a, a.getString(R.string.price_hint),
                    have.containsKey(s.id) ? Rules.moneyText(have.get(s.id)) : "", false);
            // decimal number, with either , or . as separator
            price.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // Only digits and both separators can be typed, so parseMoney receives either "1.50"
            // or "1,50".
            price.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
            priceFields.put(s.id, price);
            l.addView(price, gap(a));
        }

        // who can see this; only shown when there is more than one member
        if (d.members().size() > 1) {
            l.addView(Ui.note(a, a.getString(R.string.aud_title)), gap(a));
            TextView chooser = Ui.button(a, "\uD83D\uDC41 " + AudienceDialog.label(a, it.audience),
                    Ui.BTN, Ui.TEXT, null);
            // The picker's callback writes it.audience at once and relabels the button with the
            // new value.
            chooser.setOnClickListener(v -> AudienceDialog.show(a, it.audience, Collections.emptyList(), val -> {
                it.audience = val;
                chooser.setText("\uD83D\uDC41 " + AudienceDialog.label(a, val));
            }));
            l.addView(chooser, gap(a));
        }

        l.addView(note, gap(a));

        String title = a.getString(old == null ? R.string.item_new : R.string.item_edit);
        // The name field is the focus target, so a new item opens with the keyboard up on its
        // empty name.
        show(a, title, l, name, old != null,
                () -> {
                    String n = name.getText().toString().trim();
                    if (n.isEmpty()) {
                        a.toast(a.getString(R.string.need_name));
                        return;
                    }
                    // The name is capped at 80 characters; an 81-character name keeps only its
                    // first 80.
                    it.name = n.length() > 80 ? n.substring(0, 80) : n;
                    it.qty = qty.getText().toString().trim();
                    // prices: read each field, and fail on the first one that is not a number
                    // rather than silently dropping it.
                    Map<String, Long> cents = new TreeMap<>();
                    for (Map.Entry<String, FixedCursorEditText> e : priceFields.entrySet()) {
                        String v = e.getValue().getText().toString().trim();
                        // A blank field means no price for that shop, which drops any price it had
                        // before.
                        if (v.isEmpty()) continue;
                        // A negative result from parseMoney marks text that is not a price; the
                        // toast quotes it and the save stops before d.put.
                        long c = Rules.parseMoney(v);
                        if (c < 0) {
                            a.toast(a.getString(R.string.bad_price, v));
                            return;
                        }
                        cents.put(e.getKey(), c);
                    }
                    // keep any price that has no field behind it, rather than lose it.
                    for (Map.Entry<String, Long> e : have.entrySet()) {
                        if (!priceFields.containsKey(e.getKey())) cents.put(e.getKey(), e.getValue());
                    }
                    it.prices = Data.pricesText(cents);
                    // The on/off choices hold "1" for on.
                    it.preset = preset.value.equals("1");
                    // a preset belongs on the menu by definition
                    it.quick = menu.value.equals("1") || it.preset;
                    it.type = kind.value;
                    it.store = store.value;
                    it.note = note.getText().toString().trim();
                    // a preset with a count of 0 has its count cleared and is taken off the list
                    if (it.preset && it.qty.equals("0")) {
                        it.qty = "";
                        it.on = false;
                    }
                    // a new item with the same folded name as an existing one replaces that row
                    if (old == null) {
                        // The first existing item whose folded name matches lends its id, so d.put
                        // overwrites that row instead of adding a duplicate. This applies only to
                        // new items.
                        for (Data.Item e : d.items()) {
                            if (Data.fold(e.name).equals(Data.fold(it.name))) {
                                it.id = e.id;
                                break;
                            }
                        }
                    }
                    d.put(it);
                    a.changed();
                },
                () -> Dlg.confirm(a, it.name, a.getString(R.string.item_delete_q),
                        a.getString(R.string.delete), () -> {
                            d.kill(it.id);
                            a.changed();
                        }));
    }

    // -- shop ----------------------------------------------------------------

    static void store(MainActivity a, Data.Store old) {
        Data d = a.d;
        Data.Store s = old != null ? old : new Data.Store();
        if (old == null) {
            s.id = Data.newId('s');
            // A new shop's order is the current shop count, so with three shops it gets 3.
            s.order = d.stores().size();
        }
        LinearLayout l = box(a);
        FixedCursorEditText name = Dlg.field(a, a.getString(R.string.name_hint), s.name, false);
        FixedCursorEditText tip = Dlg.field(a, a.getString(R.string.store_tip_hint), s.tip, true);
        l.addView(name, gap(a));
        l.addView(Ui.note(a, a.getString(R.string.store_remind_note)), gap(a));
        Ui.Choice rem = Ui.onOff(a, s.remind, null);
        l.addView(rem);
        l.addView(Ui.note(a, a.getString(R.string.store_main_note)), gap(a));
        Ui.Choice main = Ui.onOff(a, s.main, null);
        l.addView(main);

        // a colour picked from the palette; the first swatch clears it back to no colour.
        l.addView(Ui.note(a, a.getString(R.string.store_colour)), gap(a));
        // A one-element array lets the click lambdas change the picked colour while the variable
        // itself stays effectively final.
        String[] colour = {s.color};
        // the swatches sit in a row that scrolls rather than wraps
        LinearLayout colours = new LinearLayout(a);
        HorizontalScrollView sw = new HorizontalScrollView(a);
        sw.setHorizontalScrollBarEnabled(false);
        sw.addView(colours);
        // The runnable sits in an array so the swatch click handlers it creates can call it again.
        Runnable[] paint = new Runnable[1];
        paint[0] = () -> {
            colours.removeAllViews();
            // The options are "" followed by the palette. "" shows a dash, the selected swatch
            // shows a check mark, and palette swatches get black text.
            String[] opts = new String[Data.PALETTE.length + 1];
            opts[0] = "";
            System.arraycopy(Data.PALETTE, 0, opts, 1, Data.PALETTE.length);
            for (String hex : opts) {
                boolean sel = hex.equals(colour[0]);
                TextView sq = Ui.text(a, sel ? "\u2713" : hex.isEmpty() ? "\u2013" : "", 18,
                        hex.isEmpty() ? Ui.TEXT : Color.BLACK, true);
                sq.setGravity(Gravity.CENTER);
                sq.setMinWidth(Ui.dp(a, 42));
                sq.setMinHeight(Ui.dp(a, 42));
                // The no-colour swatch uses the button colour; palette entries go through
                // Ui.parseColor with Ui.BTN as its fallback.
                Ui.pressable(sq, hex.isEmpty() ? Ui.BTN : Ui.parseColor(hex, Ui.BTN), 21, a);
                // Each tap rebuilds the whole row so the check mark moves to the new pick.
                sq.setOnClickListener(v -> {
                    colour[0] = hex;
                    paint[0].run();
                });
                colours.addView(sq, Ui.lpMargin(a, LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 0, 0, 8, 0));
            }
        };
        paint[0].run();
        l.addView(sw);

        // remind me at a time of day, optionally limited to certain weekdays.
        l.addView(Ui.note(a, a.getString(R.string.store_rt_note)), gap(a));
        // The time and the days use the same array-and-repaint pattern; they are copied onto the
        // shop only on save.
        String[] rtime = {s.remindTime};
        String[] rdays = {s.remindDays};
        LinearLayout rt = new LinearLayout(a);
        Runnable[] repaint = new Runnable[1];
        repaint[0] = () -> {
            rt.removeAllViews();
            LinearLayout row = new LinearLayout(a);
            // The button reads "none" when no time is set. Tapping it opens a 24-hour TimePicker
            // seeded with the current time, or with 18:00.
            row.addView(Ui.button(a, rtime[0].isEmpty() ? a.getString(R.string.store_rt_none) : rtime[0],
                            rtime[0].isEmpty() ? Ui.BTN : Ui.ACCENT,
                            rtime[0].isEmpty() ? Ui.TEXT : Color.BLACK, v -> {
                        int h = 18;
                        int m = 0;
                        if (!rtime[0].isEmpty()) {
                            // This assumes the "HH:MM" form written by the picker below, reading
                            // characters 0–1 as the hour and 3–4 as the minute.
                            h = Integer.parseInt(rtime[0].substring(0, 2));
                            m = Integer.parseInt(rtime[0].substring(3, 5));
                        }
                        new TimePickerDialog(a, android.R.style.Theme_Material_Dialog, (x, hh, mm) -> {
                            // With Locale.ROOT the digits are ASCII and zero-padded, so 7:05
                            // becomes "07:05", the form the substring parsing above and
                            // Fmt.storeReminder read.
                            rtime[0] = String.format(Locale.ROOT, "%02d:%02d", hh, mm);
                            repaint[0].run();
                        }, h, m, true).show();
                    }),
                    Ui.lpMargin(a, 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f, 0, 0, 4, 0));
            if (!rtime[0].isEmpty()) {
                // Clear appears only when a time is set, and it empties the days as well.
                row.addView(Ui.button(a, a.getString(R.string.store_rt_clear), Ui.BTN, Ui.BAD, v -> {
                    rtime[0] = "";
                    rdays[0] = "";
                    repaint[0].run();
                }), Ui.lpMargin(a, LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 0f, 4, 0, 0, 0));
            }
            rt.addView(row);
            // weekday chips, only once a time is set; each chip toggles its day.
            if (!rtime[0].isEmpty()) {
                LinearLayout days = new LinearLayout(a);
                for (int i = 1; i <= 7; i++) {
                    final int iso = i;
                    String n = DayOfWeek.of(i).getDisplayName(TextStyle.SHORT, Locale.getDefault());
                    // rdays holds ISO weekday digits, 1 for Monday through 7 for Sunday.
                    boolean on = rdays[0].indexOf(Character.forDigit(i, 10)) >= 0;
                    TextView chip = Ui.chip(a, n, on, v -> {
                        // The string is rebuilt by walking days 1 to 7, so it stays sorted with no
                        // repeats; with "15", tapping Wednesday gives "135".
                        StringBuilder sb = new StringBuilder();
                        for (int k = 1; k <= 7; k++) {
                            boolean was = rdays[0].indexOf(Character.forDigit(k, 10)) >= 0;
                            boolean now = k == iso ? !was : was;
                            if (now) sb.append(k);
                        }
                        rdays[0] = sb.toString();
                        repaint[0].run();
                    });
                    // Horizontal padding is removed so that seven equal-weight chips fit across
                    // the row.
                    chip.setPadding(0, chip.getPaddingTop(), 0, chip.getPaddingBottom());
                    days.addView(chip, Ui.lpMargin(a, 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f, 1, 6, 1, 0));
                }
                rt.setOrientation(LinearLayout.VERTICAL);
                rt.addView(days);
                rt.addView(Ui.note(a, a.getString(R.string.store_rd_note)));
            }
        };
        // Vertical orientation is set before the first paint so the button row, chips and note
        // stack.
        rt.setOrientation(LinearLayout.VERTICAL);
        repaint[0].run();
        l.addView(rt);
        l.addView(tip, gap(a));
        String title = a.getString(old == null ? R.string.store_new : R.string.store_edit);
        show(a, title, l, name, old != null,
                () -> {
                    String n = name.getText().toString().trim();
                    if (n.isEmpty()) {
                        a.toast(a.getString(R.string.need_name));
                        return;
                    }
                    // Shop names are capped at 60 characters.
                    s.name = n.length() > 60 ? n.substring(0, 60) : n;
                    s.tip = tip.getText().toString().trim();
                    s.remind = rem.value.equals("1");
                    s.color = colour[0];
                    s.remindTime = rtime[0];
                    // days without a time are meaningless, so they are not kept
                    s.remindDays = rtime[0].isEmpty() ? "" : rdays[0];
                    boolean wantMain = main.value.equals("1");
                    // Only one shop may be main: any other main shop is switched off and saved
                    // before this one is stored.
                    if (wantMain) {
                        for (Data.Store x : d.stores()) {
                            if (x.main && !x.id.equals(s.id)) {
                                x.main = false;
                                d.put(x);
                            }
                        }
                    }
                    s.main = wantMain;
                    d.put(s);
                    a.changed();
                },
                () -> {
                    // The last remaining shop cannot be deleted; this check runs before the
                    // confirm dialog.
                    if (d.stores().size() <= 1) {
                        a.toast(a.getString(R.string.store_last));
                        return;
                    }
                    Dlg.confirm(a, s.name, a.getString(R.string.store_delete_q),
                            a.getString(R.string.delete), () -> {
                                d.kill(s.id);
                                // tasks pointing at this shop fall back to "usual"
                                for (Data.Task t : d.tasks()) {
                                    if (t.store.equals(s.id)) {
                                        t.store = "";
                                        d.put(t);
                                    }
                                }
                                a.changed();
                            });
                });
    }

    // -- person --------------------------------------------------------------

    static void member(MainActivity a, Data.Member old) {
        Data d = a.d;
        Data.Member m = old != null ? old : new Data.Member();
        if (old == null) {
            m.id = Data.newId('m');
            // Colours cycle through the palette in order. With 8 colours, the ninth person
            // (order 8) gets the first colour again.
            m.order = d.members().size();
            m.color = Data.PALETTE[m.order % Data.PALETTE.length];
        }
        LinearLayout l = box(a);
        FixedCursorEditText name = Dlg.field(a, a.getString(R.string.name_hint), m.name, false);
        l.addView(name, gap(a));

        l.addView(Ui.note(a, a.getString(R.string.person_colour)), gap(a));
        List<String> labs = new ArrayList<>();
        List<String> vals = new ArrayList<>();
        for (String c : Data.PALETTE) {
            labs.add("\u25CF");
            vals.add(c);
        }
        // Each swatch is labelled with a dot and carries its palette colour as the value, starting
        // on the person's colour.
        Ui.Choice col = new Ui.Choice(a, labs, vals, m.color, null);
        l.addView(col);

        String title = a.getString(old == null ? R.string.person_new : R.string.person_edit);
        show(a, title, l, name, old != null,
                () -> {
                    String n = name.getText().toString().trim();
                    if (n.isEmpty()) {
                        a.toast(a.getString(R.string.need_name));
                        return;
                    }
                    // Person names are capped at 40 characters.
                    m.name = n.length() > 40 ? n.substring(0, 40) : n;
                    m.color = col.value;
                    d.put(m);
                    // The first person saved when no current member is set becomes "me".
                    if (d.me.isEmpty()) d.me = m.id;
                    a.changed();
                },
                () -> Dlg.confirm(a, m.name, a.getString(R.string.person_delete_q),
                        a.getString(R.string.delete), () -> {
                            d.kill(m.id);
                            // their tasks are no longer assigned to anyone
                            for (Data.Task t : d.tasks()) {
                                if (t.person.equals(m.id)) {
                                    t.person = "";
                                    d.put(t);
                                }
                            }
                            // Deleting yourself clears d.me, and the person's entry in ringFor is
                            // removed.
                            if (d.me.equals(m.id)) d.me = "";
                            d.ringFor.remove(m.id);
                            a.changed();
                        }));
    }
}
