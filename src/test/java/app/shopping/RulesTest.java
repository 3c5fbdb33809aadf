/*
 * In-memory JUnit checks of Rules' static functions over a Data built for each test. Covered are
 * quick-entry parsing, money in cents, adding and bumping items, finishing a trip with its
 * buy-again offers, price comparison, grouping the list by store, repeat rules and due dates for
 * tasks, to-do sections, and the next task and store alarms. The helpers store records through
 * Data.put, so each one is cleaned and stamped. They read items back from the stored records, so
 * assertions see what Rules saved.
 */
package app.shopping;

import static org.junit.Assert.*;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** Rules: quick entry, money, the list, prices, the trip, task dates, sections and alarms. */
public class RulesTest {
    static LocalDate day(String s) { return LocalDate.parse(s); }
    static LocalDateTime at(String s) { return LocalDateTime.parse(s); }

    /**
     * Stores an item under a fresh id from Data.newId. preset marks an item that goes to zero
     * rather than being deleted, as bumpItem and finishShopping show below.
     */
    static Data.Item item(Data d, String name, String qty, String store, boolean on, boolean bought, boolean preset) {
        Data.Item i = new Data.Item(); i.id = Data.newId('i'); i.name = name; i.qty = qty; i.store = store;
        i.on = on; i.bought = bought; i.preset = preset; d.put(i); return i;
    }
    /**
     * Rebuilds the item from its stored record, so the result reflects what Rules wrote rather
     * than the caller's object.
     */
    static Data.Item item(Data d, String id) { return Data.item(id, d.get(id)); }
    static Data.Store store(Data d, String id, String name, boolean main, int order, String rt, String rd) {
        Data.Store s = new Data.Store(); s.id = id; s.name = name; s.main = main; s.order = order;
        s.remindTime = rt; s.remindDays = rd; d.put(s); return s;
    }
    /**
     * Builds a task without storing it. occursOn and taskDue take the task itself, and the other
     * tests store it through put.
     */
    static Data.Task task(String date, String rp, int every, String wd) {
        Data.Task t = new Data.Task(); t.id = Data.newId('t'); t.name = "task"; t.date = date;
        t.repeat = rp; t.every = every; t.weekdays = wd; return t;
    }
    static Data.Task put(Data d, Data.Task t) { d.put(t); return t; }
    static List<String> names(List<Data.Item> l) { List<String> o = new ArrayList<>(); for (Data.Item i : l) o.add(i.name); return o; }
    static List<String> ids(List<Data.Task> l) { List<String> o = new ArrayList<>(); for (Data.Task t : l) o.add(t.id); return o; }

    @Test public void parseQuickReadsLeadingAndTrailingQuantities() {
        // The result is {name, quantity}: a leading number with a unit moves into the quantity.
        assertArrayEquals(new String[] {"smör", "400 g"}, Rules.parseQuick("400 g smör"));
        // The unit is lowered to kg and the run of spaces collapses.
        assertArrayEquals(new String[] {"potatis", "2,5 kg"}, Rules.parseQuick("2,5KG   potatis"));
        assertArrayEquals(new String[] {"ägg", "2"}, Rules.parseQuick("2 st ägg"));  // counting unit dropped
        assertArrayEquals(new String[] {"ägg", "3"}, Rules.parseQuick("3 x ägg"));
        assertArrayEquals(new String[] {"gurkor", "2"}, Rules.parseQuick("2 gurkor"));  // "g" is not taken from the word
        assertArrayEquals(new String[] {"smör", "3"}, Rules.parseQuick("smör x3"));
        assertArrayEquals(new String[] {"smör", "3"}, Rules.parseQuick("smör \u00d73"));
        assertArrayEquals(new String[] {"mjölk", ""}, Rules.parseQuick("  mjölk  "));
        // A lone number stays as the name, since there would be nothing left to buy.
        assertArrayEquals(new String[] {"12", ""}, Rules.parseQuick("12"));
        // null gives two empty strings.
        assertArrayEquals(new String[] {"", ""}, Rules.parseQuick(null));
    }

    /**
     * Amounts are whole cents in an int, with -1 as the failure value.
     */
    @Test public void moneyIsParsedAndShown() {
        assertEquals(1250, Rules.parseMoney("12,50"));
        assertEquals(1250, Rules.parseMoney("12.5"));  // one digit is tens of cents
        assertEquals(1200, Rules.parseMoney("12"));
        // Surrounding text such as a currency word and the ":-" ending is ignored.
        assertEquals(1200, Rules.parseMoney(" kr 12 "));
        assertEquals(1200, Rules.parseMoney("12:-"));
        // The largest accepted amount has six whole digits and two decimals; seven whole digits
        // give -1.
        assertEquals(99999999, Rules.parseMoney("999999,99"));
        assertEquals(-1, Rules.parseMoney("1234567"));
        // Three decimals, a zero amount, letters and null are all refused.
        assertEquals(-1, Rules.parseMoney("12,505"));
        assertEquals(-1, Rules.parseMoney("0,00"));
        assertEquals(-1, Rules.parseMoney("abc"));
        assertEquals(-1, Rules.parseMoney(null));
        // moneyText drops ",00" and pads one-digit cents: 5 shows as "0,05" and a negative shows
        // as "0".
        assertEquals("12,50", Rules.moneyText(1250));
        assertEquals("12", Rules.moneyText(1200));
        assertEquals("0,05", Rules.moneyText(5));
        assertEquals("0", Rules.moneyText(-3));
    }

    @Test public void addItemMergesByFoldedName() {
        Data d = new Data();
        // The arguments after the name are quantity, type, store, by and an optional audience.
        String id = Rules.addItem(d, "Mjölk", "1 l", "f", "", "m_aaaaaa", "m_aaaaaa,m_bbbbbb");
        Data.Item i = item(d, id);
        i.on = false; d.put(i);
        d.me = "m_aaaaaa";
        // The same name in other case and with spaces finds the switched-off item. It is switched
        // on and unbought, with quantity, store and by overwritten.
        assertEquals(id, Rules.addItem(d, "  MJÖLK ", "2 l", "t", "s_aaaaaa", "m_bbbbbb"));
        i = item(d, id);
        assertTrue(i.on); assertFalse(i.bought);
        assertEquals("2 l", i.qty); assertEquals("s_aaaaaa", i.store); assertEquals("m_bbbbbb", i.by);
        assertEquals("f", i.type); assertEquals("m_aaaaaa,m_bbbbbb", i.audience);  // type and audience stay
        assertEquals("Mjölk", i.name);
        // Setting bought here lets the next add show that it is reset.
        Rules.toggleBought(d, id);
        assertEquals(id, Rules.addItem(d, "mjölk", "", "t", "", ""));  // empty values keep the old
        assertFalse(item(d, id).bought);
        assertEquals("2 l", item(d, id).qty);
        assertEquals("s_aaaaaa", item(d, id).store);
        // A blank name adds nothing and returns an empty id.
        assertEquals("", Rules.addItem(d, "   ", "1", "t", "", ""));
        String longName = "a".repeat(80);
        // Names are cut at 80 characters, so two names that differ only after that merge into one
        // item.
        String l1 = Rules.addItem(d, longName + "b", "", "t", "", "");
        assertEquals(longName, item(d, l1).name);  // cut at 80
        assertEquals(l1, Rules.addItem(d, longName + "c", "", "t", "", ""));
        // Only the Mjölk item and the long-named item exist.
        assertEquals(2, d.items().size());
    }

    @Test public void bumpItemAndPresetsAtZero() {
        Data d = new Data();
        Data.Item a = item(d, "a", "2", "", true, false, false);
        // Going down stops at 1 for a normal item, which stays on.
        Rules.bumpItem(d, a.id, -1);
        assertEquals("1", item(d, a.id).qty);
        Rules.bumpItem(d, a.id, -1);
        assertEquals("1", item(d, a.id).qty);  // held at 1
        assertTrue(item(d, a.id).on);
        Data.Item b = item(d, "b", "", "", true, false, false);
        Rules.bumpItem(d, b.id, 1);
        assertEquals("2", item(d, b.id).qty);  // empty means one
        Data.Item c = item(d, "c", "400 g", "", true, false, false);
        Rules.bumpItem(d, c.id, 1);
        // The number in front of a unit is bumped: "400 g" becomes "401 g".
        assertEquals("401 g", item(d, c.id).qty);
        assertEquals("", Rules.qtyBump("", -1));
        // qtyBump leaves text without a number as it is, and an empty quantity going down stays
        // empty.
        assertEquals("lite", Rules.qtyBump("lite", 1));

        // A preset, even a bought one, goes from 2 to 1 and then to zero. Zero means switched off
        // with the quantity left at 1, which is what isZero detects.
        Data.Item p = item(d, "p", "2", "", true, true, true);
        Rules.bumpItem(d, p.id, -1);
        assertEquals("1", item(d, p.id).qty);
        Rules.bumpItem(d, p.id, -1);
        assertFalse(item(d, p.id).on);  // a preset at 1 goes to zero
        assertTrue(Rules.isZero(item(d, p.id)));
        assertEquals("1", item(d, p.id).qty);
        Rules.bumpItem(d, p.id, -1);
        assertFalse(item(d, p.id).on);  // minus at zero is ignored
        // Plus from zero switches the preset back on and unbought at 1, not 2.
        Rules.bumpItem(d, p.id, 1);
        Data.Item back = item(d, p.id);
        assertTrue(back.on); assertFalse(back.bought); assertEquals("1", back.qty);
        Data.Item q = item(d, "q", "", "", true, false, true);
        Rules.bumpItem(d, q.id, -1);
        assertFalse(item(d, q.id).on);  // no qty counts as 1
        // An eleven-digit quantity goes down without overflowing and, being above 1, keeps the
        // item on.
        Data.Item huge = item(d, "huge", "99999999999", "", true, false, true);
        Rules.bumpItem(d, huge.id, -1);  // must not overflow
        assertTrue(item(d, huge.id).on);
        Data.Task t = put(d, task("2024-03-04", "", 1, ""));
        d.dirty.clear();
        // A task id is ignored and nothing is marked dirty.
        Rules.bumpItem(d, t.id, 1);  // not an item: nothing
        assertTrue(d.dirty.isEmpty());
    }

    @Test public void finishShoppingAndBuyAgainOffers() {
        Data d = new Data();
        Data.Item milk = item(d, "Milk", "2", "s_aaaaaa", true, true, false);
        Data.Item salt = item(d, "Salt", "", "", true, true, false);
        salt.type = "f"; d.put(salt);
        Data.Item butter = item(d, "Butter", "", "", true, true, true);
        Data.Item bread = item(d, "Bread", "", "", true, false, false);
        // It returns 3, the count of bought items; unbought bread stays on the list.
        assertEquals(3, Rules.finishShopping(d, day("2024-03-10")));
        assertNull(d.get(milk.id));  // one-off: deleted
        // The deleted item leaves a tombstone in recs.
        assertNotNull(d.recs.get(milk.id));
        // The bought item of type f is switched off, not deleted.
        assertFalse(item(d, salt.id).on);
        assertTrue(Rules.isZero(item(d, butter.id)));
        assertTrue(item(d, bread.id).on);
        // Each bought item records the trip day in history under its folded name, together with
        // the store it came from.
        assertEquals(List.of("2024-03-10"), d.hist.get("milk").days);
        assertEquals("s_aaaaaa", d.hist.get("milk").store);
        assertTrue(d.hist.containsKey("salt") && d.hist.containsKey("butter"));
        // A second finish on the same day finds nothing bought.
        assertEquals(0, Rules.finishShopping(d, day("2024-03-10")));

        Data e = new Data();
        e.hist.put("coffee", Data.cleanBought("coffee", "Coffee", "1", "", "", List.of("2024-01-01", "2024-01-08")));
        e.hist.put("jam", Data.cleanBought("jam", "Jam", "", "", "", List.of("2023-12-28", "2024-01-05")));
        e.hist.put("once", Data.cleanBought("once", "Once", "", "", "", List.of("2024-01-01")));
        // gaps 2 and 10: the median is the upper one, 10
        e.hist.put("tea", Data.cleanBought("tea", "Tea", "", "", "", List.of("2024-01-01", "2024-01-03", "2024-01-13")));
        Data.Item coffee = item(e, "coffee", "", "", false, false, false);
        // On 2024-01-15, jam (8-day gap) is 10 days on and coffee (7-day gap) 7 days on, so both
        // are offered. once has no gap, and tea is only 2 days past its last day. The third
        // argument caps the count, as 1 below shows.
        List<Rules.Again> off = Rules.buyAgain(e, day("2024-01-15"), 6, 5);
        assertEquals(2, off.size());
        assertEquals("jam", off.get(0).key);  // most overdue first
        assertEquals("coffee", off.get(1).key);
        // An offer carries the existing item's id where there is one; jam has no item, so it gets
        // an empty id.
        assertEquals(coffee.id, off.get(1).id);
        assertEquals("", off.get(0).id);
        assertEquals(1, Rules.buyAgain(e, day("2024-01-15"), 1, 5).size());
        assertTrue(keys(Rules.buyAgain(e, day("2024-01-11"), 6, 5)).contains("jam"));  // day 6 of 8: three quarters
        assertFalse(keys(Rules.buyAgain(e, day("2024-01-13"), 6, 5)).contains("coffee"));  // day 5: too early
        assertFalse(keys(Rules.buyAgain(e, day("2024-01-20"), 6, 5)).contains("tea"));  // 7 days of a 10-day gap
        assertTrue(keys(Rules.buyAgain(e, day("2024-04-03"), 6, 5)).contains("coffee"));  // day 86: still offered
        assertFalse(keys(Rules.buyAgain(e, day("2024-04-04"), 6, 5)).contains("coffee"));  // day 87: long overdue
        coffee.on = true; e.put(coffee);
        assertEquals(List.of("jam"), keys(Rules.buyAgain(e, day("2024-01-15"), 6, 5)));  // on the list
        // With 0 as the last argument, nothing is offered.
        assertEquals(List.of(), keys(Rules.buyAgain(e, day("2024-01-15"), 6, 0)));  // list not short
        coffee.on = false; coffee.preset = true; e.put(coffee);
        assertEquals(List.of("jam"), keys(Rules.buyAgain(e, day("2024-01-15"), 6, 5)));  // presets are never offered
    }
    static List<String> keys(List<Rules.Again> l) { List<String> o = new ArrayList<>(); for (Rules.Again a : l) o.add(a.key); return o; }

    @Test public void cheapestAndCheaperElsewhere() {
        Data d = new Data();
        store(d, "s_aaaaaa", "A", true, 0, "", "");
        store(d, "s_bbbbbb", "B", false, 1, "", "");
        store(d, "s_cccccc", "C", false, 2, "", "");
        store(d, "s_dddddd", "D", false, 3, "", "");
        d.kill("s_cccccc");
        Data.Item i = item(d, "x", "", "s_aaaaaa", true, false, false);
        // Prices are store=cents pairs separated by ";".
        i.prices = "s_aaaaaa=2500;s_bbbbbb=1990;s_cccccc=1000;s_dddddd=1990";
        Rules.Priced p = Rules.cheapestPrice(d, i);
        assertEquals("s_bbbbbb", p.store); assertEquals(1990, p.cents);  // deleted store ignored, tie: first id
        p = Rules.cheaperElsewhere(d, i);
        // The saving is the price at the item's store, 2500 at A, minus the cheapest, 1990 at B:
        // 510.
        assertEquals("s_bbbbbb", p.store); assertEquals(510, p.cents);
        i.store = "s_cccccc";  // gone: counts as the main store
        assertEquals(510, Rules.cheaperElsewhere(d, i).cents);
        i.store = "s_bbbbbb";
        assertNull(Rules.cheaperElsewhere(d, i));  // already cheapest here
        i.prices = "s_bbbbbb=1990"; i.store = "s_aaaaaa";
        assertNull(Rules.cheaperElsewhere(d, i));  // no price here
        i.prices = "";
        // No prices at all give null.
        assertNull(Rules.cheapestPrice(d, i));
    }

    @Test public void shoppingGroupsByStoreWithOrder() {
        Data d = new Data();
        store(d, "s_aaaaaa", "A", false, 0, "", "");
        store(d, "s_bbbbbb", "B", true, 1, "", "");
        store(d, "s_cccccc", "C", false, 2, "", "");
        store(d, "s_dddddd", "D", false, 3, "", "");
        item(d, "x", "", "s_bbbbbb", true, false, false);
        item(d, "y", "", "s_gone00", true, false, false);  // unknown store -> main
        item(d, "zeta", "", "s_aaaaaa", true, true, false);
        item(d, "omega", "", "s_aaaaaa", true, false, false);
        item(d, "alpha", "", "s_aaaaaa", false, false, true);  // preset at zero
        item(d, "off", "", "s_aaaaaa", false, false, false);
        Data.Task open = task("2024-03-10", "", 1, ""); open.store = "s_cccccc"; put(d, open);
        Data.Task done = task("2024-03-10", "", 1, ""); done.store = "s_aaaaaa"; done.done = true; put(d, done);
        Data.Task nowhere = task("2024-03-10", "", 1, ""); nowhere.store = "s_gone00"; put(d, nowhere);
        // Groups follow store order o: A, then main store B, then C. D has nothing on it and gets
        // no group.
        List<Rules.Group> g = Rules.shoppingGroups(d, day("2024-03-10"));
        assertEquals(3, g.size());
        assertEquals("s_aaaaaa", g.get(0).storeId);
        assertEquals(List.of("omega", "zeta", "alpha"), names(g.get(0).items));  // open, bought, zero
        // The done task leaves A's group without tasks.
        assertTrue(g.get(0).tasks.isEmpty());
        // y, whose store is gone, joins main store B's group after x.
        assertEquals(List.of("x", "y"), names(g.get(1).items));
        assertEquals("s_cccccc", g.get(2).storeId);
        // C has a group for its open task alone.
        assertEquals(List.of(open.id), ids(g.get(2).tasks));
        // storeOpenItems lists the open names for a store, including y, which was moved there from
        // a gone store.
        assertEquals(List.of("x", "y"), Rules.storeOpenItems(d, "s_bbbbbb", day("2024-03-10")));

        // With no stores at all, every item lands in one group with an empty store id.
        Data bare = new Data();
        item(bare, "x", "", "s_gone00", true, false, false);
        g = Rules.shoppingGroups(bare, day("2024-03-10"));
        assertEquals(1, g.size());
        assertEquals("", g.get(0).storeId);
    }

    @Test public void occursOnForEachRepeat() {
        Data.Task once = task("2024-03-10", "", 1, "");
        assertTrue(Rules.occursOn(once, day("2024-03-10")));
        assertFalse(Rules.occursOn(once, day("2024-03-11")));
        // An undated task never occurs, even when it repeats.
        assertFalse(Rules.occursOn(task("", "d", 1, ""), day("2024-03-11")));
        Data.Task d3 = task("2024-03-10", "d", 3, "");
        assertFalse(Rules.occursOn(d3, day("2024-03-07")));  // before the start
        // Every 3 days from 2024-03-10: 03-13 is 3 days on and 03-12 only 2.
        assertTrue(Rules.occursOn(d3, day("2024-03-13")));
        assertFalse(Rules.occursOn(d3, day("2024-03-12")));
        Data.Task w = task("2024-01-03", "w", 1, "");  // a Wednesday
        // Weekly with no weekdays given repeats on the start's own weekday.
        assertTrue(Rules.occursOn(w, day("2024-01-10")));
        assertFalse(Rules.occursOn(w, day("2024-01-08")));
        // every 2 weeks on Mon and Wed, counted by calendar week from the start's week
        Data.Task w2 = task("2024-01-03", "w", 2, "13");
        assertFalse(Rules.occursOn(w2, day("2024-01-01")));
        assertFalse(Rules.occursOn(w2, day("2024-01-08")));
        assertFalse(Rules.occursOn(w2, day("2024-01-10")));
        assertTrue(Rules.occursOn(w2, day("2024-01-15")));
        assertTrue(Rules.occursOn(w2, day("2024-01-17")));
        // Tuesday 01-16 is in an on week but is not a listed day.
        assertFalse(Rules.occursOn(w2, day("2024-01-16")));
        // Monthly on the 31st falls back to the last day of shorter months: 2024-02-29, 04-30 and
        // 2025-02-28. In May it is back on the 31st.
        Data.Task m = task("2024-01-31", "m", 1, "");
        assertTrue(Rules.occursOn(m, day("2024-02-29")));
        assertFalse(Rules.occursOn(m, day("2024-02-28")));
        assertTrue(Rules.occursOn(m, day("2024-04-30")));
        assertTrue(Rules.occursOn(m, day("2025-02-28")));
        assertTrue(Rules.occursOn(m, day("2024-05-31")));
        // 05-30 is not May's last day.
        assertFalse(Rules.occursOn(m, day("2024-05-30")));
        // Every 2 months from January: February is off and March 31 is on. 2025-01 is 12 months
        // on, an even step.
        Data.Task m2 = task("2024-01-31", "m", 2, "");
        assertFalse(Rules.occursOn(m2, day("2024-02-29")));
        assertTrue(Rules.occursOn(m2, day("2024-03-31")));
        assertTrue(Rules.occursOn(m2, day("2025-01-31")));  // across the year
        // A 29 February start falls on 28 February in a non-leap year and on the 29th again in
        // 2028.
        Data.Task leap = task("2024-02-29", "y", 1, "");
        assertTrue(Rules.occursOn(leap, day("2025-02-28")));
        assertFalse(Rules.occursOn(leap, day("2025-03-01")));
        assertTrue(Rules.occursOn(leap, day("2028-02-29")));
        assertFalse(Rules.occursOn(leap, day("2028-02-28")));
        // Every 2 years from 2024: 2025 is off, and in 2026 only the same day counts.
        Data.Task y2 = task("2024-05-17", "y", 2, "");
        assertFalse(Rules.occursOn(y2, day("2025-05-17")));
        assertTrue(Rules.occursOn(y2, day("2026-05-17")));
        assertFalse(Rules.occursOn(y2, day("2026-05-18")));
    }

    @Test public void taskDueAndMarkDone() {
        Data.Task once = task("2024-03-10", "", 1, "");
        // A one-off is due on its own date even long after it.
        assertEquals(day("2024-03-10"), Rules.taskDue(once, day("2024-05-01")).date);
        once.done = true;
        assertTrue(Rules.taskDue(once, day("2024-05-01")).done);
        Data.Task undated = task("", "d", 1, ""); undated.done = true;
        Rules.Due u = Rules.taskDue(undated, day("2024-05-01"));
        assertNull(u.date); assertTrue(u.done);
        Data.Task w = task("2024-01-01", "d", 7, ""); w.done = true;  // done flag unused when repeating
        Rules.Due due = Rules.taskDue(w, day("2024-03-10"));
        // Every 7 days from 01-01 gives 03-04 and 03-11. On 03-10 the latest occurrence not done
        // is 03-04.
        assertEquals(day("2024-03-04"), due.date); assertFalse(due.done);  // latest, even if late
        w.doneDate = "2024-03-04";
        // Once 03-04 is done, the next occurrence, 03-11, is due.
        assertEquals(day("2024-03-11"), Rules.taskDue(w, day("2024-03-10")).date);
        assertEquals(day("2025-01-10"), Rules.taskDue(task("2023-01-10", "y", 1, ""), day("2024-03-20")).date);  // 70 days back is too far
        // From 01-01, before the start, the first Monday in an on week is 01-15.
        assertEquals(day("2024-01-15"), Rules.taskDue(task("2024-01-03", "w", 2, "1"), day("2024-01-01")).date);
        // For a leap-day start, the next occurrence after 2024-06-01 is 2025-02-28.
        assertEquals(day("2025-02-28"), Rules.taskDue(task("2024-02-29", "y", 1, ""), day("2024-06-01")).date);

        Data d = new Data();
        Data.Task r = put(d, task("2024-03-04", "w", 1, ""));
        // Done on 03-12 records the occurrence due then, 03-11, in doneDate and leaves done false.
        Rules.markDone(d, r.id, day("2024-03-12"), true);
        Data.Task r2 = Data.task(r.id, d.get(r.id));
        assertEquals("2024-03-11", r2.doneDate); assertFalse(r2.done);
        assertEquals(day("2024-03-18"), Rules.taskDue(r2, day("2024-03-12")).date);
        // Unmarking a repeating task clears doneDate.
        Rules.markDone(d, r.id, day("2024-03-12"), false);
        assertEquals("", Data.task(r.id, d.get(r.id)).doneDate);
        Data.Task o = put(d, task("2024-03-04", "", 1, ""));
        // A one-off is marked by setting done.
        Rules.markDone(d, o.id, day("2024-03-12"), true);
        assertTrue(Data.task(o.id, d.get(o.id)).done);
        Data.Item i = item(d, "x", "", "", true, false, false);
        d.dirty.clear();
        // An item id changes nothing.
        Rules.markDone(d, i.id, day("2024-03-12"), true);
        assertTrue(d.dirty.isEmpty());
    }

    @Test public void todoForSectionsAndOrder() {
        Data d = new Data();
        LocalDate today = day("2024-03-10");
        Data.Task late = put(d, task("2024-03-09", "", 1, ""));
        Data.Task t9 = task("2024-03-10", "", 1, ""); t9.time = "09:00"; put(d, t9);
        Data.Task t8 = task("2024-03-10", "", 1, ""); t8.time = "08:00"; put(d, t8);
        Data.Task tNone = task("2024-03-10", "", 1, ""); tNone.name = "a"; put(d, tNone);
        Data.Task tom = put(d, task("2024-03-11", "", 1, ""));
        // 03-17 is 7 days on and still counts as this week; 03-18 goes to later.
        Data.Task week = put(d, task("2024-03-17", "", 1, ""));
        Data.Task later = put(d, task("2024-03-18", "", 1, ""));
        Data.Task none = put(d, task("", "", 1, ""));
        Data.Task doneA = task("", "", 1, ""); doneA.name = "a"; doneA.done = true; put(d, doneA);
        Data.Task doneB = task("2024-03-01", "", 1, ""); doneB.name = "b"; doneB.done = true; put(d, doneB);
        Data.Task other = task("2024-03-10", "", 1, ""); other.person = "m_bbbbbb"; put(d, other);
        // With "" only tasks without a person are listed. null lists everyone, 4 for today, and an
        // id lists only that person's tasks.
        List<List<Data.Task>> s = Rules.todoFor(d, "", today);
        assertEquals(Arrays.asList("late", "today", "tomorrow", "week", "later", "none", "done"), Arrays.asList(Rules.SECTIONS));
        assertEquals(List.of(late.id), ids(s.get(0)));
        assertEquals(List.of(t8.id, t9.id, tNone.id), ids(s.get(1)));  // empty time last
        assertEquals(List.of(tom.id), ids(s.get(2)));
        assertEquals(List.of(week.id), ids(s.get(3)));
        assertEquals(List.of(later.id), ids(s.get(4)));
        assertEquals(List.of(none.id), ids(s.get(5)));
        assertEquals(List.of(doneB.id, doneA.id), ids(s.get(6)));  // dated before undated
        assertEquals(4, Rules.todoFor(d, null, today).get(1).size());  // everyone
        assertEquals(List.of(other.id), ids(Rules.todoFor(d, "m_bbbbbb", today).get(1)));
    }

    @Test public void nextAlarmForTasks() {
        Data d = new Data();
        Data.Task a = task("2024-03-10", "", 1, ""); a.time = "09:00"; a.before = 30; put(d, a);
        Data.Task a2 = task("2024-03-10", "", 1, ""); a2.time = "09:00"; a2.before = 30; put(d, a2);
        Data.Task b = task("2024-03-10", "", 1, ""); b.before = 0; put(d, b);  // no time: the morning
        Data.Task done = task("2024-03-10", "", 1, ""); done.before = 0; done.time = "07:05"; done.done = true; put(d, done);
        Data.Task never = task("2024-03-10", "", 1, ""); never.time = "07:05"; put(d, never);
        Data.Task notMine = task("2024-03-10", "", 1, ""); notMine.before = 0; notMine.time = "07:05"; notMine.person = "m_bbbbbb"; put(d, notMine);
        // The arguments are data, the people to ring for ("" covers unassigned tasks), now and the
        // morning time. b has no time, so it rings at the morning time, 07:15. The done task,
        // never (no before set) and notMine are skipped.
        Rules.Alarm al = Rules.nextAlarm(d, Set.of("", "m_aaaaaa"), at("2024-03-10T07:00"), "07:15");
        assertEquals(at("2024-03-10T07:15"), al.at); assertEquals(List.of(b.id), al.ids);
        al = Rules.nextAlarm(d, Set.of(""), at("2024-03-10T07:15"), "07:15");  // strictly after
        // a and a2 ring 30 minutes before 09:00, at 08:30.
        assertEquals(at("2024-03-10T08:30"), al.at);
        List<String> both = new ArrayList<>(List.of(a.id, a2.id)); java.util.Collections.sort(both);
        // Tasks sharing the minute come back together, sorted by id.
        assertEquals(both, al.ids);
        // Nothing remains after 08:30.
        assertNull(Rules.nextAlarm(d, Set.of(""), at("2024-03-10T08:30"), "07:15"));
        // Asking for m_bbbbbb finds only that person's task.
        assertEquals(List.of(notMine.id), Rules.nextAlarm(d, Set.of("m_bbbbbb"), at("2024-03-10T07:00"), "07:15").ids);

        Data r = new Data();
        // daily at 07:00, rung 8 hours ahead: 23:00 the evening before, every evening
        Data.Task e = task("2024-01-01", "d", 1, ""); e.time = "07:00"; e.before = 480; put(r, e);
        // From 12:00 on 03-10, the 03-11 occurrence at 07:00 minus 480 minutes rings at 23:00 on
        // 03-10.
        assertEquals(at("2024-03-10T23:00"), Rules.nextAlarm(r, Set.of(""), at("2024-03-10T12:00"), "08:00").at);
        // From 23:00 exactly, the next ring is the following evening.
        assertEquals(at("2024-03-11T23:00"), Rules.nextAlarm(r, Set.of(""), at("2024-03-10T23:00"), "08:00").at);
        e.before = 3 * 1440; put(r, e);
        // With 4320 minutes ahead, the first ring after now belongs to the 03-14 occurrence: 03-11
        // at 07:00.
        assertEquals(at("2024-03-11T07:00"), Rules.nextAlarm(r, Set.of(""), at("2024-03-10T12:00"), "08:00").at);
        e.before = 0; e.doneDate = "2024-03-11"; put(r, e);  // that occurrence is done
        // With 03-11 done, the 03-12 occurrence rings.
        assertEquals(at("2024-03-12T07:00"), Rules.nextAlarm(r, Set.of(""), at("2024-03-10T12:00"), "08:00").at);
        Data.Task f = task("2024-04-01", "w", 1, ""); f.time = "10:00"; f.before = 0; put(r, f);
        r.kill(e.id);
        assertEquals(at("2024-04-01T10:00"), Rules.nextAlarm(r, Set.of(""), at("2024-03-10T12:00"), "08:00").at);  // not before start
    }

    @Test public void nextStoreAlarmByDayAndTime() {
        Data d = new Data();
        // rd "5" is Friday only and "" is every day. A store without a remind time never rings.
        store(d, "s_aaaaaa", "Fri", false, 0, "18:00", "5");
        store(d, "s_bbbbbb", "Daily", false, 1, "18:00", "");
        store(d, "s_cccccc", "None", false, 2, "", "");
        Rules.Alarm a = Rules.nextStoreAlarm(d, at("2024-03-08T17:00"));  // a Friday
        // On Friday 03-08 both stores ring at 18:00.
        assertEquals(at("2024-03-08T18:00"), a.at); assertEquals(List.of("s_aaaaaa", "s_bbbbbb"), a.ids);
        // Strictly after: from 18:00, only the daily store rings next, on Saturday.
        a = Rules.nextStoreAlarm(d, at("2024-03-08T18:00"));
        assertEquals(at("2024-03-09T18:00"), a.at); assertEquals(List.of("s_bbbbbb"), a.ids);
        d.kill("s_bbbbbb");
        assertEquals(at("2024-03-15T18:00"), Rules.nextStoreAlarm(d, at("2024-03-08T18:00")).at);  // a week on
        d.kill("s_aaaaaa");
        // With no timed store left, the result is null.
        assertNull(Rules.nextStoreAlarm(d, at("2024-03-08T18:00")));
    }
}
