package app.shopping;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

/** Who may see an item or a task, and the saved groups that make the choice quick. */
final class AudienceDialog {

    private AudienceDialog() {
    }

    /** The audience as the screens name it: everyone, only me, a group's name or the members. */
    static String label(Context c, String audience) {
        if (audience == null || audience.isEmpty()) return c.getString(R.string.aud_everyone);
        Data d = Store.data(c);
        List<String> who = d.groupMembers(audience);
        if (who.size() == 1 && who.get(0).equals(d.me)) return c.getString(R.string.aud_only_me);
        return d.audienceLabel(audience);
    }

    /** Ticks members (a group ticks all of its members); hands back the audience as Data keeps it. */
    static void show(MainActivity a, String audience, List<String> extra, Consumer<String> chosen) {
        Data d = a.d;
        Set<String> ticked = new TreeSet<>(d.groupMembers(audience == null ? "" : audience));
        LinearLayout l = ItemDialog.box(a);
        l.addView(Ui.note(a, a.getString(R.string.aud_note)));
        LinearLayout rows = new LinearLayout(a);
        rows.setOrientation(LinearLayout.VERTICAL);
        l.addView(rows);
        l.addView(Ui.note(a, a.getString(R.string.aud_warn)), ItemDialog.gap(a));
        Runnable[] paint = new Runnable[1];
        paint[0] = () -> {
            rows.removeAllViews();
            memberChips(a, d, ticked, rows, paint[0]);
            for (Data.Group g : d.groups())
                rows.addView(Ui.chip(a, "\uD83D\uDC65 " + g.name, ticked.containsAll(g.members), v -> {
                    ticked.addAll(g.members);
                    paint[0].run();
                }), Ui.lpMargin(a, -2, -2, 0, 0, 6, 0, 0));
        };
        paint[0].run();
        Dlg.builder(a).setTitle(R.string.aud_title).setView(l)
                .setPositiveButton(R.string.ok, (x, y) -> chosen.accept(d.normAudience(ticked, d.me, extra)))
                .setNeutralButton(R.string.aud_everybody, (x, y) -> chosen.accept(""))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Creates a saved group (g null), or edits or deletes one. */
    static void group(MainActivity a, Data.Group old) {
        Data d = a.d;
        Data.Group g = old != null ? old : new Data.Group();
        Set<String> ticked = new TreeSet<>(g.members);
        LinearLayout l = ItemDialog.box(a);
        FixedCursorEditText name = Dlg.field(a, a.getString(R.string.group_name_hint), g.name, false);
        l.addView(name);
        l.addView(Ui.note(a, a.getString(R.string.group_who)), ItemDialog.gap(a));
        LinearLayout rows = new LinearLayout(a);
        rows.setOrientation(LinearLayout.VERTICAL);
        l.addView(rows);
        Runnable[] paint = new Runnable[1];
        paint[0] = () -> {
            rows.removeAllViews();
            memberChips(a, d, ticked, rows, paint[0]);
        };
        paint[0].run();
        android.app.AlertDialog.Builder b = Dlg.builder(a)
                .setTitle(old == null ? R.string.group_new : R.string.group_edit).setView(l)
                .setPositiveButton(R.string.save, (x, y) -> {
                    String n = name.getText().toString().trim();
                    if (n.isEmpty()) {
                        a.toast(a.getString(R.string.need_name));
                        return;
                    }
                    if (ticked.isEmpty()) {
                        a.toast(a.getString(R.string.group_need));
                        return;
                    }
                    if (old == null) {
                        g.id = Data.newId('g');
                        // A new group goes last.
                        g.order = d.groups().size();
                    }
                    g.name = n.length() > 40 ? n.substring(0, 40) : n;
                    g.members = new ArrayList<>(ticked);
                    d.put(g);
                    a.changed();
                })
                .setNegativeButton(R.string.cancel, null);
        if (old != null)
            b.setNeutralButton(R.string.delete, (x, y) -> Dlg.confirm(a, g.name,
                    a.getString(R.string.group_delete_q), a.getString(R.string.delete), () -> {
                        d.kill(g.id);
                        a.changed();
                    }));
        b.show();
    }

    /** One toggle chip per member; a tap ticks or unticks and repaints. */
    private static void memberChips(MainActivity a, Data d, Set<String> ticked, LinearLayout rows,
                                    Runnable repaint) {
        for (Data.Member m : d.members()) {
            boolean on = ticked.contains(m.id);
            rows.addView(Ui.chip(a, (on ? "\u2611 " : "\u2610 ") + m.name, on, v -> {
                if (!ticked.remove(m.id)) ticked.add(m.id);
                repaint.run();
            }), Ui.lpMargin(a, -2, -2, 0, 0, 6, 0, 0));
        }
    }
}
