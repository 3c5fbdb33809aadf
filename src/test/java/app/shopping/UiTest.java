/*
 * Drives MainActivity and ReceiveActivity under Robolectric as a person would. Helpers find views
 * by exact text or by class, in the window or in the latest dialog, then click the nearest
 * ancestor that has a click listener. After each click the main looper is drained so posted
 * updates and dialog results have landed before the next lookup. Store is reset before every test,
 * and the checks read both the activity's data d and the rebuilt views.
 */
package app.shopping;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each job of the screens, driven from MainActivity as a person taps it. */
@RunWith(RobolectricTestRunner.class)
public class UiTest {
    private Context c;

    @Before
    public void fresh() {
        // Reset before each test so the first Store.data call loads afresh rather than reusing the
        // previous test's data.
        Store.resetForTest();
        c = RuntimeEnvironment.getApplication();
    }

    @Test
    public void shoppingListFromTheLauncher() {
        // Resolves the activity through the manifest's launcher intent, as tapping the app icon
        // would.
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        View root = root(a);
        TextView box = find(root, FixedCursorEditText.class);
        box.setText("2 kg äpplen");
        // The keyboard's Done action adds the typed line, as ＋ does below; "2 kg äpplen" is split
        // into quantity "2 kg" and name "äpplen".
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        box.setText("mjölk x3");
        // A trailing "x3" becomes quantity "3" for mjölk.
        click(root, "＋");
        assertEquals("2 kg", item(a.d, "äpplen").qty);
        assertEquals("3", item(a.d, "mjölk").qty);
        // The input box is cleared after an add.
        assertEquals("", box.getText().toString());
        // Both land in the one store's group.
        assertNotNull(text(root, "ICA"));
        // After tapping the äpplen row, the done-shopping button is expected with the count 1 in
        // its label. Pressing it removes äpplen but keeps its name in hist, while the untapped
        // mjölk stays on screen.
        row(text(root, "äpplen")).performClick();
        idle();
        click(root, c.getString(R.string.done_shopping, 1));
        assertNull(item(a.d, "äpplen"));
        assertTrue(a.d.hist.containsKey("äpplen"));
        assertNotNull(text(root, "mjölk"));
    }

    @Test
    public void thingsTab() {
        // Tab index 1 is the things tab.
        MainActivity a = open(1);
        addNamed(a, "Tvål");
        // Nothing is stored while the dialog is still open.
        assertTrue(a.d.items().isEmpty());
        switchOn(dialogView(), R.string.item_menu);
        switchOn(dialogView(), R.string.item_preset);
        ok(dialog());
        Data.Item i = item(a.d, "Tvål");
        // The new thing gets type "f" and is not on the list, while both switches turned on in the
        // dialog have taken effect.
        assertEquals("f", i.type);
        assertFalse(i.on);
        assertTrue(i.quick && i.preset);
        // The put-on-list button switches the thing on and is replaced by the on-list label.
        click(root(a), c.getString(R.string.put_on_list));
        assertTrue(item(a.d, "Tvål").on);
        assertNotNull(text(root(a), c.getString(R.string.on_list)));
        // On the shopping tab, the ★ menu's first entry shows Tvål marked with ✓.
        click(root(open(0)), "★");
        assertEquals("✓ Tvål", shadowOf((AlertDialog) dialog()).getItems()[0].toString());
    }

    @Test
    public void todoWithTaskScreen() {
        MainActivity a = open(2);
        click(root(a), "＋");
        // Saving with no name is refused with a toast, and the task screen stays, since its field
        // is found again next.
        click(root(a), c.getString(R.string.save));
        assertEquals(c.getString(R.string.need_name), ShadowToast.getTextOfLatestToast());
        find(root(a), FixedCursorEditText.class).setText("Vattna");
        // The no-date button opens a date picker. DatePickerDialog counts months from zero, hence
        // the minus one.
        click(root(a), c.getString(R.string.task_no_date));
        LocalDate today = LocalDate.now();
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dp.updateDate(today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth());
        ok(dp);
        click(root(a), c.getString(R.string.rep_weekly));
        click(root(a), c.getString(R.string.save));
        Data.Task t = a.d.tasks().get(0);
        assertEquals(today.toString(), t.date);
        assertEquals("w", t.repeat);
        // A weekly repeat stores today's ISO weekday number, from 1 for Monday to 7 for Sunday, so
        // a Wednesday gives "3".
        assertEquals(String.valueOf(today.getDayOfWeek().getValue()), t.weekdays);
        // Back on the to-do tab, in today's section.
        View name = text(root(a), "Vattna");
        View heading = text(root(a), c.getString(R.string.sec_today));
        ViewGroup col = (ViewGroup) heading.getParent();
        // The task's card must sit directly after the today heading in the same column.
        assertEquals(col.indexOfChild(heading) + 1, col.indexOfChild(row(name)));
    }

    @Test
    public void storesTab() {
        // Tab index 3 is the stores tab; ICA is already at index 0, so Lidl is added second.
        MainActivity a = open(3);
        addNamed(a, "Lidl");
        switchOn(dialogView(), R.string.store_remind_note);
        switchOn(dialogView(), R.string.store_main_note);
        ok(dialog());
        Data.Store lidl = a.d.stores().get(1);
        assertEquals("Lidl", lidl.name);
        assertTrue(lidl.remind && lidl.main);
        // The ▲ is looked up inside Lidl's own card, two levels above its name, so no other
        // store's arrow is pressed.
        ViewGroup card = (ViewGroup) text(root(a), "Lidl").getParent().getParent();
        text(card, "▲").performClick();
        idle();
        List<Data.Store> ss = a.d.stores();
        // Moving Lidl up swaps the two stores.
        assertEquals("Lidl", ss.get(0).name);
        assertEquals("ICA", ss.get(1).name);
    }

    @Test
    public void peopleGroupsAndAudience() {
        MainActivity a = open(4);
        for (String n : new String[] {"Ana", "Bo", "Cy"}) {
            click(root(a), c.getString(R.string.person_add));
            find(dialogView(), FixedCursorEditText.class).setText(n);
            ok(dialog());
        }
        // The first member added, Ana, becomes this phone's member me.
        assertEquals(3, a.d.members().size());
        String ana = a.d.members().get(0).id, bo = a.d.members().get(1).id;
        assertEquals(ana, a.d.me);
        click(root(a), c.getString(R.string.group_add));
        // A group with no name is refused with need_name, and a named group with nobody ticked
        // with group_need.
        ok(dialog());
        assertEquals(c.getString(R.string.need_name), ShadowToast.getTextOfLatestToast());
        click(root(a), c.getString(R.string.group_add));
        find(dialogView(), FixedCursorEditText.class).setText("Kids");
        ok(dialog());
        assertEquals(c.getString(R.string.group_need), ShadowToast.getTextOfLatestToast());
        click(root(a), c.getString(R.string.group_add));
        find(dialogView(), FixedCursorEditText.class).setText("Kids");
        // Member rows in the group dialog read "☐" plus the name until ticked.
        click(dialogView(), "☐ Bo");
        click(dialogView(), "☐ Cy");
        ok(dialog());
        assertEquals(1, a.d.groups().size());
        assertNotNull(text(root(a), "Kids"));
        // The group's row names its members in id order, which is random.
        assertTrue(text(root(a), "Bo, Cy") != null || text(root(a), "Cy, Bo") != null);

        // Shopping: an item only Ana (this phone) and Bo see.
        click(root(a), c.getString(R.string.tab_shopping));
        // The audience picker starts at everyone; after ticking Bo it reads Ana and Bo, with Ana
        // included as this phone's member.
        click(root(a), "👁 " + c.getString(R.string.aud_everyone));
        click(dialogView(), "☐ Bo");
        ok(dialog());
        assertNotNull(text(root(a), "👁 Ana, Bo"));
        TextView box = find(root(a), FixedCursorEditText.class);
        box.setText("tårta");
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The new item carries the two ids as idList builds them for members, and the picker is
        // back at everyone afterwards.
        assertEquals(Data.idList(ana + "," + bo, 'm'), item(a.d, "tårta").audience);
        assertNotNull(text(root(a), "👁 " + c.getString(R.string.aud_everyone)));
    }

    @Test
    public void asksWhoUsesThisPhone() {
        Data.Member m = new Data.Member();
        m.id = Data.newId('m');
        m.name = "Ana";
        // One member and no me in the fresh data make the app ask who uses this phone; picking the
        // first entry sets me to that member.
        Store.data(c).put(m);
        MainActivity a = open(0);
        AlertDialog who = (AlertDialog) dialog();
        assertEquals(c.getString(R.string.who_title), shadowOf(who).getTitle().toString());
        shadowOf(who).clickOnItem(0);
        idle();
        assertEquals(m.id, a.d.me);
    }

    @Test
    public void shareViaReceiveActivity() {
        // Two bulleted lines plus trailing blank lines. The toast counts 2 added items, and both
        // names are shown, so the bullets and the "2 kg" quantity are stripped from the names.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "- mjölk\n• 2 kg äpplen\n\n");
        // Checks the manifest routes plain-text shares to ReceiveActivity, as the system resolves
        // them.
        assertEquals(ReceiveActivity.class.getName(),
                c.getPackageManager().queryIntentActivities(send, 0).get(0).activityInfo.name);
        ReceiveActivity r = Robolectric.buildActivity(ReceiveActivity.class, send).setup().get();
        assertEquals(c.getString(R.string.shared_added, 2), ShadowToast.getTextOfLatestToast());
        // ReceiveActivity then starts MainActivity on tab 0, which is built here from that very
        // intent.
        Intent next = shadowOf(r).getNextStartedActivity();
        assertEquals(0, next.getIntExtra("tab", -1));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(text(root(a), "mjölk"));
        assertNotNull(text(root(a), "äpplen"));
    }

    // ---- helpers ----

    private static MainActivity open(int tab) {
        // The tab extra chooses the starting tab by index: 0 shopping, 1 things, 2 to-do, 3
        // stores, 4 settings.
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("tab", tab)).setup().get();
    }

    static void idle() {
        // Runs every queued main-looper task, so posted updates, redraws and dialog results take
        // effect after a click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View root(MainActivity a) {
        return a.getWindow().getDecorView();
    }

    private static Dialog dialog() {
        // Only the most recently shown dialog is reachable through this helper.
        return ShadowDialog.getLatestDialog();
    }

    private static View dialogView() {
        return dialog().getWindow().getDecorView();
    }

    private static void ok(Dialog d) {
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static Data.Item item(Data d, String name) {
        // First item whose name is exactly this, or null if none matches.
        for (Data.Item i : d.items()) if (i.name.equals(name)) return i;
        return null;
    }

    /** The clickable card a text sits in. */
    private static View row(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    static void click(View root, String s) {
        View v = text(root, s);
        // The searched text is the failure message, so a missing label is named in the report.
        assertNotNull(s, v);
        row(v).performClick();
        idle();
    }

    /** Taps ＋ and saves with no name, which is refused; then taps ＋ again and types the name. */
    private void addNamed(MainActivity a, String name) {
        click(root(a), "＋");
        ok(dialog());
        assertEquals(c.getString(R.string.need_name), ShadowToast.getTextOfLatestToast());
        click(root(a), "＋");
        // The second dialog is left open for the caller's switches and OK.
        find(dialogView(), FixedCursorEditText.class).setText(name);
    }

    /** Taps "On" in the switch under a note. */
    private void switchOn(View root, int note) {
        // The switch is the next sibling after the note in its column, and "On" is searched only
        // inside that switch.
        View n = text(root, c.getString(note));
        ViewGroup col = (ViewGroup) n.getParent();
        click(col.getChildAt(col.indexOfChild(n) + 1), c.getString(R.string.on));
    }

    static TextView text(View v, String s) {
        // Depth first, and the first match wins, unlike Start.find, which keeps the last match.
        if (v instanceof TextView && s.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = text(((ViewGroup) v).getChildAt(i), s);
                if (t != null) return t;
            }
        return null;
    }

    private static <T extends View> T find(View v, Class<T> k) {
        // Returns the first view of the class in depth-first order, counting the starting view
        // itself.
        if (k.isInstance(v)) return k.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), k);
                if (t != null) return t;
            }
        return null;
    }
}
