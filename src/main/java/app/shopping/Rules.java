package app.shopping;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The rules that decide what a tap, a typed line or a clock minute means —
 * plain and stateless. Every function reads a Data document (or plain
 * values) and returns a plain answer: give it a document on a date, get
 * the answer.
 */
final class Rules {
    static final int SHARE_MAX = 100;

    private Rules() {}

    // ── quick entry ────────────────────────────────────────────────────────
    private static final Pattern LEAD = Pattern.compile(
        "^(\\d+(?:[.,]\\d+)?)\\s?(kg|g|hg|l|dl|cl|ml|st|pcs|pk|pkt|x|msk|tsk|krm|tbsp|tsp)?\\s+(\\S.*)$",
        Pattern.CASE_INSENSITIVE);
    private static final Pattern TRAIL = Pattern.compile("^(\\S.*?)\\s+[x\u00d7](\\d+)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern QTY = Pattern.compile("^\\s*(\\d+)(.*)$", Pattern.DOTALL);

    /** [name, qty] from a typed line. "400 g smör" and "smör x3" are answers;
     *  anything else is just the literal name with no qty. */
    static String[] parseQuick(String text) {
        String t = (text == null ? "" : text).replaceAll("\\s+", " ").trim();
        Matcher m = LEAD.matcher(t);
        if (m.matches()) {
            String num = m.group(1), unit = m.group(2) == null ? "" : m.group(2).toLowerCase(Locale.ROOT);
            String name = m.group(3).trim();
            // Counting units are dropped: "2 st ägg" gives ["ägg", "2"], while "400 g smör" gives
            // ["smör", "400 g"].
            return new String[] {name, unit.equals("x") || unit.equals("st") || unit.equals("pcs") || unit.isEmpty()
                ? num : num + " " + unit};
        }
        m = TRAIL.matcher(t);
        // "smör x3" and "smör ×3" give ["smör", "3"].
        if (m.matches()) return new String[] {m.group(1).trim(), m.group(2)};
        return new String[] {t, ""};
    }

    /** A shared text made of lines, one item per line. */
    private static final Pattern BULLET = Pattern.compile("^[\\s\\-*\\u2022\\u00b7\\u2013\\u2014\\u2610\\u2611\\u2713\\u2714]+");
    static List<String[]> parseIngredientLines(String text) {
        List<String[]> out = new ArrayList<>();
        // Handles all three line-ending kinds.
        for (String raw : (text == null ? "" : text).split("\\r\\n|\\r|\\n", -1)) {
            // Strips leading bullets, dashes, check marks and spaces.
            String line = BULLET.matcher(raw).replaceFirst("").trim();
            if (line.isEmpty()) continue;
            String[] q = parseQuick(line);
            if (!q[0].trim().isEmpty()) out.add(q);
            // At most SHARE_MAX (100) items are taken from one text.
            if (out.size() >= SHARE_MAX) break;
        }
        return out;
    }

    /** Add every line of a shared text as a lone item. Returns how many lines
     *  landed on the list; duplicates merge into the existing item. */
    static int addShared(Data d, String text, String by) {
        int n = 0;
        for (String[] q : parseIngredientLines(text))
            if (!addItem(d, q[0], q[1], "t", "", by).isEmpty()) n++;
        return n;
    }

    static String qtyBump(String q, int delta) {
        String t = q == null ? "" : q;
        Matcher m = QTY.matcher(t);
        if (m.matches() && m.group(1).length() <= 9)
            return String.valueOf(Math.max(1, Integer.parseInt(m.group(1)) + delta)) + m.group(2);
        // An empty qty means one, so a plus makes it "2" and a minus leaves it empty. Text that
        // doesn't start with a digit, or starts with more than nine, is returned as is.
        if (t.trim().isEmpty()) return delta > 0 ? "2" : "";
        return t;
    }

    // ── lists ──────────────────────────────────────────────────────────────
    /** Put a named thing on the list. A merge keeps its audience and takes
     *  over a given qty, store and adder; the id returned either way. */
    static String addItem(Data d, String name, String qty, String type, String store, String by) {
        return addItem(d, name, qty, type, store, by, "");
    }
    /** Same, with an audience — who the thing is for. "" means the whole
     *  family shops for it. */
    static String addItem(Data d, String name, String qty, String type, String store, String by,
                          String audience) {
        String s = (name == null ? "" : name).trim();
        // Cut at 80 characters before folding, so two long names alike in their first 80 merge.
        if (s.length() > 80) s = s.substring(0, 80);
        if (s.isEmpty()) return "";
        String fk = Data.fold(s);
        // A merge puts the item back on the list unbought. Type and audience stay as they were.
        for (Data.Item i : d.items()) if (Data.fold(i.name).equals(fk)) {
            i.on = true; i.bought = false;
            if (qty != null && !qty.isEmpty()) i.qty = qty;
            if (store != null && !store.isEmpty()) i.store = store;
            if (by != null && !by.isEmpty()) i.by = by;
            d.put(i);
            return i.id;
        }
        Data.Item i = new Data.Item();
        i.id = Data.newId('i'); i.name = s; i.qty = qty == null ? "" : qty;
        // Any type other than "f" or "r" becomes "t".
        i.type = "f".equals(type) || "r".equals(type) ? type : "t";
        i.store = store == null ? "" : store; i.on = true;
        i.by = by == null ? "" : by; i.audience = audience == null ? "" : audience;
        d.put(i);
        return i.id;
    }

    /** Suggestions for auto-complete: catalog items matching a fragment,
     *  starts-with ahead of contains. */
    static List<Data.Item> suggestions(Data d, String text, int limit) {
        // The typed qty is dropped before matching, and items already on the list are never
        // suggested.
        String t = Data.fold(parseQuick(text)[0]);
        List<Data.Item> out = new ArrayList<>();
        if (t.isEmpty()) return out;
        List<String[]> keys = new ArrayList<>();
        Map<String, Data.Item> byId = new LinkedHashMap<>();
        for (Data.Item i : d.items()) {
            if (i.on) continue;
            String n = Data.fold(i.name);
            if (n.contains(t)) {
                keys.add(new String[] {n.startsWith(t) ? "0" : "1", n, i.id});
                byId.put(i.id, i);
            }
        }
        Collections.sort(keys, (a, b) -> {
            int c = a[0].compareTo(b[0]);
            if (c == 0) c = a[1].compareTo(b[1]);
            return c != 0 ? c : a[2].compareTo(b[2]);
        });
        for (String[] k : keys) {
            if (out.size() >= limit) break;
            out.add(byId.get(k[2]));
        }
        return out;
    }

    static void setOn(Data d, String id, boolean on) {
        ItemHolder h = new ItemHolder(d, id);
        if (h.item == null) return;
        h.item.on = on; h.item.bought = false;
        d.put(h.item);
    }

    static void toggleBought(Data d, String id) {
        ItemHolder h = new ItemHolder(d, id);
        // Only items on the list can be marked bought.
        if (h.item == null || !h.item.on) return;
        h.item.bought = !h.item.bought;
        d.put(h.item);
    }

    static void setQty(Data d, String id, String q) {
        ItemHolder h = new ItemHolder(d, id);
        if (h.item == null) return;
        // qty is kept to at most 20 characters.
        h.item.qty = q == null ? "" : q.length() > 20 ? q.substring(0, 20) : q;
        d.put(h.item);
    }

    /** A preset item that is off the list sits at zero; it stays in the
     *  list, sorted last. */
    static boolean isZero(Data.Item i) { return i.preset && !i.on; }

    static void bumpItem(Data d, String id, int delta) {
        ItemHolder h = new ItemHolder(d, id);
        if (h.item == null) return;
        Data.Item i = h.item;
        // A preset at zero only reacts to a plus, which puts it back on the list. A minus is
        // ignored.
        if (isZero(i)) { if (delta > 0) setOn(d, id, true); return; }
        if (i.preset && delta < 0) {
            Matcher m = QTY.matcher(i.qty);
            // Leading zeros are stripped first, so "0" stays one digit. More than nine digits
            // counts as huge instead of reaching parseInt, which would overflow.
            int n = m.matches() ? (m.group(1).replaceFirst("^0+(?=.)", "").length() > 9
                ? Integer.MAX_VALUE : Integer.parseInt(m.group(1))) : 1;
            // A preset at 1 or less goes to zero (off the list) instead of being held at 1 by
            // qtyBump.
            if (n <= 1) { setOn(d, id, false); return; }
        }
        setQty(d, id, qtyBump(i.qty, delta));
    }

    /** A quick-pick card: adds one, or bumps an item already on the list. */
    static void quickPick(Data d, String id) {
        ItemHolder h = new ItemHolder(d, id);
        if (h.item == null) return;
        // An item that is off the list or already bought goes back on unbought, keeping its qty.
        if (h.item.on && !h.item.bought) setQty(d, id, qtyBump(h.item.qty, 1));
        else setOn(d, id, true);
    }

    static List<Data.Item> quickItems(Data d) {
        List<Data.Item> out = new ArrayList<>();
        for (Data.Item i : d.items()) if (i.quick || i.preset) out.add(i);
        Collections.sort(out, (a, b) -> Data.cmp(Data.fold(a.name), Data.fold(b.name), a.id, b.id));
        return out;
    }

    // ── prices and stores ─────────────────────────────────────────────────
    /** The store an item is grouped under: its own, or the main one when the
     *  own one has since been deleted. */
    static String storeHere(Data d, Data.Item i) {
        // Falls back to the main store when the item has none or its store is gone.
        return !i.store.isEmpty() && d.storeById(i.store) != null ? i.store : d.mainStore();
    }

    /** Where an item is cheapest right now, or null with nothing priced yet. */
    static final class Priced {
        final String store; final long cents;
        Priced(String s, long c) { store = s; cents = c; }
    }
    static Priced cheapestPrice(Data d, Data.Item i) {
        Priced best = null;
        for (Map.Entry<String, Long> e : Data.pricesOf(i.prices).entrySet())
            if (d.storeById(e.getKey()) != null && (best == null || e.getValue() < best.cents))
                best = new Priced(e.getKey(), e.getValue());
        return best;
    }

    /** What an item would save you if bought where it is cheapest instead.
     *  Null when here is the cheapest place, or not priced. */
    static Priced cheaperElsewhere(Data d, Data.Item i) {
        Map<String, Long> pr = Data.pricesOf(i.prices);
        String here = storeHere(d, i);
        Long mine = pr.get(here);
        if (mine == null || mine <= 0) return null;
        Priced best = null;
        for (Map.Entry<String, Long> e : pr.entrySet())
            if (!e.getKey().equals(here) && d.storeById(e.getKey()) != null && e.getValue() < mine
                && (best == null || e.getValue() < best.cents))
                best = new Priced(e.getKey(), e.getValue());
        // Returns the saving: 2500 here against 1990 elsewhere gives 510.
        return best == null ? null : new Priced(best.store, mine - best.cents);
    }

    /** Read a price the way a person types one: "12,50", "12.5" or "12". */
    private static final Pattern MONEY = Pattern.compile("^(?:kr\\.?\\s*)?([0-9]{1,6})(?:[.,]([0-9]{1,2}))?\\s*(?:kr\\.?|:-|sek|eur|\u20ac)?$",
        Pattern.CASE_INSENSITIVE);
    /** Cents, or -1 for something that is not a price. */
    static long parseMoney(String text) {
        Matcher m = MONEY.matcher(text == null ? "" : text.trim());
        if (!m.matches()) return -1;
        String frac = m.group(2) == null ? "" : m.group(2);
        while (frac.length() < 2) frac += "0";
        // A single fraction digit is tens of cents: "12,5" gives 1250. At most 999999,99 fits.
        long cents = Long.parseLong(m.group(1)) * 100 + Long.parseLong(frac);
        // Zero is not a price.
        return cents > 0 ? cents : -1;
    }
    /** "12,50", or "12" when the cents are zero — the way prices are shown. */
    static String moneyText(long cents) {
        // A negative amount shows as 0. 1250 gives "12,50", 1200 gives "12", 5 gives "0,05".
        cents = Math.max(0, cents);
        return cents % 100 == 0
            ? String.valueOf(cents / 100)
            : String.format(Locale.ROOT, "%d,%02d", cents / 100, cents % 100);
    }
    /** Every price an item carries, joined for a line on screen. */
    static String pricesSummary(Data d, Data.Item i) {
        Map<String, Long> pr = Data.pricesOf(i.prices);
        StringBuilder sb = new StringBuilder();
        // Shown in store order, leaving out prices at deleted stores.
        for (Data.Store s : d.stores()) {
            if (!pr.containsKey(s.id)) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(s.name).append(' ').append(moneyText(pr.get(s.id)));
        }
        return sb.toString();
    }

    // ── finish shopping ─────────────────────────────────────────────────────
    /** Log every bought item, delete bought one-off items and take the rest
     *  off the list. Returns how many were finished. */
    static int finishShopping(Data d) { return finishShopping(d, LocalDate.now()); }
    static int finishShopping(Data d, LocalDate today) {
        int n = 0;
        for (Data.Item i : d.items()) if (i.on && i.bought) {
            logPurchase(d, i, today);
            // One-off items that are not presets are deleted once logged. Other types and presets
            // just go off the list.
            if (i.type.equals("t") && !i.preset) d.kill(i.id);
            else { i.on = false; i.bought = false; d.put(i); }
            n++;
        }
        return n;
    }

    /** Remember that this was bought, and when. */
    static void logPurchase(Data d, Data.Item i, LocalDate today) {
        String key = Data.fold(i.name);
        if (key.isEmpty()) return;
        Data.Bought old = d.hist.get(key);
        TreeSet<String> days = new TreeSet<>();
        if (old != null) days.addAll(old.days);
        // Days are ISO strings in a sorted set, so they stay in date order and a second purchase
        // on the same day adds nothing.
        days.add(today.toString());
        Data.Bought b = Data.cleanBought(key, i.name, i.qty, i.store, i.audience, days);
        if (b != null) d.hist.put(key, b);
        d.trimHist();
    }

    /** Forget something from the history — it will not be suggested again
     *  until it is bought again and the dates build from there. True when
     *  there was something to forget. */
    static boolean forgetAgain(Data d, String key) { return d.hist.remove(key) != null; }

    // ── buy again ───────────────────────────────────────────────────────────
    static final int AGAIN_SHORT = 5, AGAIN_LIMIT = 6;

    /** The offer, or nothing. It shows only once the list is close to empty,
     *  never for an item already on it, and never for something bought only
     *  once or long overdue. */
    static final class Again {
        String key = "", name = "", qty = "", store = "", audience = "", id = "";
    }
    static List<Again> buyAgain(Data d, LocalDate today, int limit, int shortList) {
        List<Again> out = new ArrayList<>();
        Map<String, Data.Item> map = new LinkedHashMap<>();
        int onList = 0;
        for (Data.Item i : d.items()) {
            if (i.on) onList++;
            // The first catalog item per folded name stands for that name.
            if (!map.containsKey(Data.fold(i.name))) map.put(Data.fold(i.name), i);
        }
        // No offers at all while more than shortList items are on the list.
        if (onList > shortList) return out;
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<String, Data.Bought> e : d.hist.entrySet()) {
            Data.Bought b = e.getValue();
            if (b.days.size() < 2) continue;
            List<LocalDate> days = new ArrayList<>();
            for (String x : b.days) days.add(LocalDate.parse(x));
            List<Long> gaps = new ArrayList<>();
            for (int k = 1; k < days.size(); k++) gaps.add(ChronoUnit.DAYS.between(days.get(k - 1), days.get(k)));
            Collections.sort(gaps);
            // Median gap between purchase days; with an even count it takes the upper middle one.
            // The floor of 1 keeps the division in the ranking below from hitting zero.
            long gap = Math.max(1, gaps.get(gaps.size() / 2));
            long since = ChronoUnit.DAYS.between(days.get(days.size() - 1), today);
            // Offered only inside a window around the usual gap. It is too early while since is
            // under three quarters of the gap, and too late past eight gaps plus 30 days. With a
            // 7-day gap the offer runs from day 6 (6*4=24 is not under 21) through day 86
            // (7*8+30).
            if (since * 4 < gap * 3 || since > gap * 8 + 30) continue;
            Data.Item k = map.get(e.getKey());
            // Nothing is offered that is already on the list or is a preset, since presets stay in
            // the list anyway.
            if (k != null && (k.on || k.preset)) continue;
            Again a = new Again();
            a.key = e.getKey(); a.name = b.name; a.qty = b.qty; a.store = b.store;
            a.audience = b.audience;
            a.id = k == null ? "" : k.id;
            // Ranks the most overdue first: since 10 with gap 7 gives -1428. Ties go to more
            // purchase days, then to the key.
            rows.add(new Object[] {-(1000 * since / gap), -(long) days.size(), e.getKey(), a});
        }
        Collections.sort(rows, (p, q) -> {
            int c = Long.compare((Long) p[0], (Long) q[0]);
            if (c == 0) c = Long.compare((Long) p[1], (Long) q[1]);
            return c != 0 ? c : ((String) p[2]).compareTo((String) q[2]);
        });
        for (Object[] r : rows) {
            if (out.size() >= limit) break;
            out.add((Again) r[3]);
        }
        return out;
    }

    /** Put one offered item where it is offered from: an existing catalog
     *  entry gets revived (with its place), a history-only one is added
     *  fresh. Returns the item id, empty when the history has forgotten it. */
    static String addAgain(Data d, String key, String by) {
        Data.Bought e = d.hist.get(key);
        if (e == null) return "";
        for (Data.Item i : d.items())
            if (Data.fold(i.name).equals(key))
                return addItem(d, i.name, i.qty.isEmpty() ? e.qty : "", "t", "", by);
        List<String> who = new ArrayList<>();
        // Audience members and the store are kept only while they still exist.
        for (String m : e.audience.split(",", -1))
            if (!m.isEmpty() && d.get(m) != null) who.add(m);
        return addItem(d, e.name, e.qty, "t", (!e.store.isEmpty() && d.get(e.store) != null) ? e.store : "", by,
            Data.idList(Data.joinIds(who), 'm'));
    }

    static int putAllOn(Data d, String type, boolean on) {
        int n = 0;
        for (Data.Item i : d.items()) if (i.type.equals(type) && i.on != on) {
            i.on = on; i.bought = false;
            d.put(i);
            n++;
        }
        return n;
    }

    // ── shopping trip ───────────────────────────────────────────────────────
    static final class Group {
        String storeId = "", storeName = "";
        final List<Data.Item> items = new ArrayList<>();
        final List<Data.Task> tasks = new ArrayList<>();
    }
    static List<Group> shoppingGroups(Data d, LocalDate today) {
        String main = d.mainStore();
        List<Data.Store> stores = d.stores();
        Map<String, Group> groups = new LinkedHashMap<>();
        for (Data.Store s : stores) {
            Group g = new Group(); g.storeId = s.id; g.storeName = s.name; groups.put(s.id, g);
        }
        Group loose = new Group();
        for (Data.Item i : d.items()) {
            // Presets show even at zero. An item with an unknown store falls to the main store, or
            // to the storeless group when there is no main store.
            if (!i.on && !i.preset) continue;
            Group g = groups.get(i.store);
            if (g == null) g = groups.get(main);
            (g == null ? loose : g).items.add(i);
        }
        for (Data.Task t : d.tasks()) {
            Group g = groups.get(t.store);
            // A task joins a trip only if its store exists and it isn't done.
            if (g != null && !taskDue(t, today).done) g.tasks.add(t);
        }
        List<Group> out = new ArrayList<>();
        for (Group g : groups.values()) {
            sortItems(g.items);
            Collections.sort(g.tasks, (a, b) -> Data.cmp(Data.fold(a.name), Data.fold(b.name), a.id, b.id));
            if (!g.items.isEmpty() || !g.tasks.isEmpty()) out.add(g);
        }
        // The storeless group always comes last.
        if (!loose.items.isEmpty()) { sortItems(loose.items); out.add(loose); }
        return out;
    }
    private static void sortItems(List<Data.Item> l) {
        Collections.sort(l, (a, b) -> {
            // Open items first, then bought ones, then zero presets.
            int ra = isZero(a) ? 2 : a.bought ? 1 : 0, rb = isZero(b) ? 2 : b.bought ? 1 : 0;
            if (ra != rb) return ra - rb;
            return Data.cmp(Data.fold(a.name), Data.fold(b.name), a.id, b.id);
        });
    }
    static List<Data.Store> reminderStores(Data d) {
        List<Data.Store> out = new ArrayList<>();
        for (Data.Store s : d.stores()) if (s.remind) out.add(s);
        return out;
    }

    // ── tasks and planning ─────────────────────────────────────────────────
    private static int ri(Data.Task t) { return Math.max(1, t.every); }
    static boolean occursOn(Data.Task t, LocalDate day) {
        LocalDate start = Data.parseDate(t.date);
        if (start == null || day.isBefore(start)) return false;
        int ri = ri(t);
        switch (t.repeat) {
            case "d": return ChronoUnit.DAYS.between(start, day) % ri == 0;
            case "w": {
                int iso = day.getDayOfWeek().getValue();
                // weekdays is a string of ISO digits, 1 for Monday to 7 for Sunday. When it is
                // empty, only the start's own weekday counts.
                boolean ok = t.weekdays.isEmpty() ? iso == start.getDayOfWeek().getValue()
                    : t.weekdays.indexOf(Character.forDigit(iso, 10)) >= 0;
                if (!ok) return false;
                LocalDate a = day.minusDays(day.getDayOfWeek().getValue() - 1);
                LocalDate b = start.minusDays(start.getDayOfWeek().getValue() - 1);
                // Weeks are counted Monday to Monday from the start's week, so with every=2 only
                // every other calendar week matches.
                return (ChronoUnit.DAYS.between(b, a) / 7) % ri == 0;
            }
            case "m": {
                long months = (day.getYear() - start.getYear()) * 12L + day.getMonthValue() - start.getMonthValue();
                if (months % ri != 0) return false;
                // Month-end days clamp: a monthly task started on 31 January falls on 28 or 29
                // February and on 30 April.
                int dom = Math.min(start.getDayOfMonth(),
                    YearMonth.of(day.getYear(), day.getMonthValue()).lengthOfMonth());
                return day.getDayOfMonth() == dom;
            }
            case "y":
                if ((day.getYear() - start.getYear()) % ri != 0) return false;
                // A task started on 29 February falls on 28 February in years without it.
                if (start.getMonthValue() == 2 && start.getDayOfMonth() == 29)
                    return day.getMonthValue() == 2 && day.getDayOfMonth() == (day.isLeapYear() ? 29 : 28);
                return day.getMonthValue() == start.getMonthValue() && day.getDayOfMonth() == start.getDayOfMonth();
            // An unknown repeat is a one-off on its start date.
            default: return day.equals(start);
        }
    }
    /**
     * Days to search ahead so that at least one occurrence lies inside the window. Weekly every 2
     * searches 21 days.
     */
    private static int span(Data.Task t) {
        int ri = ri(t);
        switch (t.repeat) {
            case "d": return ri + 1;
            case "w": return ri * 7 + 7;
            case "m": return ri * 31 + 31;
            case "y": return ri * 366 + 366;
            default: return 1;
        }
    }
    static final class Due { LocalDate date; boolean done; }
    static Due taskDue(Data.Task t, LocalDate today) {
        Due out = new Due();
        LocalDate start = Data.parseDate(t.date);
        if (start == null) { out.done = t.done; return out; }
        // Only one-off tasks use the done flag. A repeating task is done per occurrence through
        // doneDate.
        if (t.repeat.isEmpty()) { out.date = start; out.done = t.done; return out; }
        LocalDate dd = Data.parseDate(t.doneDate);
        // Looks back at most 60 days, and never to or before the done date. The latest occurrence
        // up to today is the one due, even if it is late.
        LocalDate lo = start.isAfter(today.minusDays(60)) ? start : today.minusDays(60);
        if (dd != null && dd.plusDays(1).isAfter(lo)) lo = dd.plusDays(1);
        LocalDate last = null;
        for (LocalDate day = lo; !day.isAfter(today); day = day.plusDays(1))
            if (occursOn(t, day)) last = day;
        if (last != null) { out.date = last; return out; }
        // Otherwise the first occurrence from tomorrow, or from the day after the done date when
        // that is later.
        LocalDate day = lo.isAfter(today.plusDays(1)) ? lo : today.plusDays(1);
        for (int i = 0; i <= span(t); i++, day = day.plusDays(1))
            if (occursOn(t, day)) { out.date = day; return out; }
        return out;
    }
    static void markDone(Data d, String id, LocalDate today, boolean done) {
        JSONObject r = d.get(id);
        // Only "t_" ids are tasks.
        if (r == null || !id.startsWith("t_")) return;
        Data.Task t = Data.task(id, r);
        if (!t.repeat.isEmpty() && Data.parseDate(t.date) != null) {
            // Done stores the date of the occurrence now due. Undoing clears doneDate altogether.
            if (done) { Due due = taskDue(t, today); if (due.date != null) t.doneDate = due.date.toString(); }
            else t.doneDate = "";
        } else t.done = done;
        d.put(t);
    }
    static final String[] SECTIONS = {"late", "today", "tomorrow", "week", "later", "none", "done"};
    static String section(Data.Task t, LocalDate today) {
        Due due = taskDue(t, today);
        if (due.done) return "done";
        if (due.date == null) return "none";
        long n = ChronoUnit.DAYS.between(today, due.date);
        if (n < 0) return "late"; if (n == 0) return "today"; if (n == 1) return "tomorrow";
        return n <= 7 ? "week" : "later";
    }
    static List<List<Data.Task>> todoFor(Data d, String person, LocalDate today) {
        List<List<Data.Task>> out = new ArrayList<>();
        for (int i = 0; i < SECTIONS.length; i++) out.add(new ArrayList<>());
        for (Data.Task t : d.tasks()) {
            if (person != null && !t.person.equals(person)) continue;
            String s = section(t, today);
            for (int i = 0; i < SECTIONS.length; i++) if (SECTIONS[i].equals(s)) out.get(i).add(t);
        }
        for (List<Data.Task> l : out) Collections.sort(l, (a, b) -> {
            Due da = taskDue(a, today), db = taskDue(b, today);
            // Undated tasks sort after every dated one. An empty time sorts after every "HH:mm"
            // time.
            long ka = da.date == null ? 10_000_000 : da.date.toEpochDay(), kb = db.date == null ? 10_000_000 : db.date.toEpochDay();
            if (ka != kb) return ka < kb ? -1 : 1;
            String ta = a.time.isEmpty() ? "99:99" : a.time, tb = b.time.isEmpty() ? "99:99" : b.time;
            int c = ta.compareTo(tb);
            return c != 0 ? c : Data.cmp(Data.fold(a.name), Data.fold(b.name), a.id, b.id);
        });
        return out;
    }
    static int clearDone(Data d, String person) {
        int n = 0;
        // Only done one-off tasks are removed; repeating tasks stay.
        for (Data.Task t : d.tasks()) if ((person == null || t.person.equals(person)) && t.done && t.repeat.isEmpty()) {
            d.kill(t.id); n++;
        }
        return n;
    }

    // ── alarms ─────────────────────────────────────────────────────────────
    static final class Alarm {
        LocalDateTime at;
        final List<String> ids = new ArrayList<>();
    }
    /** The next moment a phone for [a member] should ring, strictly after
     *  `after`. `ringFor` is exactly that member's identities. */
    static Alarm nextAlarm(Data d, Set<String> ringFor, LocalDateTime after, String morning) {
        Alarm best = null;
        // morning is read as "HH:mm" at fixed positions. It is the time for tasks with no time of
        // their own.
        int dh = Integer.parseInt(morning.substring(0, 2)), dm = Integer.parseInt(morning.substring(3, 5));
        for (Data.Task t : d.tasks()) {
            // A negative `before` means the task never rings. Otherwise it rings that many minutes
            // ahead of its time.
            if (t.before < 0 || !ringFor.contains(t.person)) continue;
            LocalDate start = Data.parseDate(t.date);
            if (start == null) continue;
            List<LocalDate> cands = new ArrayList<>();
            if (!t.repeat.isEmpty()) {
                LocalDate dd = Data.parseDate(t.doneDate);
                // Scanning starts the day before the date `before` minutes after `after` (earlier days
                // ring at or before `after`), or after the done date when later. Up to three
                // occurrences are kept because the first may already lie at or before `after`.
                LocalDate from = after.plusMinutes(t.before).toLocalDate().minusDays(1);
                LocalDate day = start.isAfter(from) ? start : from;
                if (dd != null && dd.plusDays(1).isAfter(day)) day = dd.plusDays(1);
                for (int i = 0; i < span(t) + 3; i++, day = day.plusDays(1))
                    if (occursOn(t, day)) { cands.add(day); if (cands.size() >= 3) break; }
            } else if (!t.done) cands.add(start);
            int h = dh, m = dm;
            if (!t.time.isEmpty()) { h = Integer.parseInt(t.time.substring(0, 2)); m = Integer.parseInt(t.time.substring(3, 5)); }
            for (LocalDate day : cands) {
                LocalDateTime at = day.atTime(h, m).minusMinutes(t.before);
                if (!at.isAfter(after)) continue;
                // The earliest moment wins, and tasks ringing at exactly that moment share the
                // alarm.
                if (best == null || at.isBefore(best.at)) { best = new Alarm(); best.at = at; best.ids.add(t.id); }
                else if (at.equals(best.at)) best.ids.add(t.id);
            }
        }
        // Sorted so equal alarms list their ids in one order.
        if (best != null) Collections.sort(best.ids);
        return best;
    }

    /** The next moment a store reminder should nudge, strictly after `after`. */
    static Alarm nextStoreAlarm(Data d, LocalDateTime after) {
        Alarm best = null;
        for (Data.Store s : d.stores()) {
            String hm = s.remindTime;
            // Only a valid 24-hour "HH:mm" reminder time is used; others never nudge.
            if (!hm.matches("^([01]\\d|2[0-3]):[0-5]\\d$")) continue;
            String days = s.remindDays.isEmpty() ? "1234567" : s.remindDays;
            // Nine days cover a full week from `after`'s date with room to spare. Each store
            // contributes only its first day that rings after `after`.
            for (int k = 0; k < 9; k++) {
                LocalDate day = after.toLocalDate().plusDays(k);
                if (days.indexOf(Character.forDigit(day.getDayOfWeek().getValue(), 10)) < 0) continue;
                LocalDateTime at = day.atTime(Integer.parseInt(hm.substring(0, 2)),
                    Integer.parseInt(hm.substring(3, 5)));
                if (!at.isAfter(after)) continue;
                if (best == null || at.isBefore(best.at)) { best = new Alarm(); best.at = at; best.ids.add(s.id); }
                else if (at.equals(best.at)) best.ids.add(s.id);
                break;
            }
        }
        if (best != null) Collections.sort(best.ids);
        return best;
    }

    /** The open (not yet bought) items grouped under one store — what a
     *  reminder names. Same grouping the shopping trip shows. */
    static List<String> storeOpenItems(Data d, String storeId, LocalDate today) {
        List<String> out = new ArrayList<>();
        for (Group g : shoppingGroups(d, today)) if (g.storeId.equals(storeId))
            for (Data.Item i : g.items) if (i.on && !i.bought) out.add(i.name);
        return out;
    }

    static String dayName(DayOfWeek d) { return d.toString(); }

    private static final class ItemHolder {
        final Data.Item item;
        /**
         * Only "i_" ids are items; anything else gives no item.
         */
        ItemHolder(Data d, String id) { JSONObject r = id == null ? null : d.get(id); item = r == null || !id.startsWith("i_") ? null : Data.item(id, r); }
    }
}
