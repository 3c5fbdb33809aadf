/*
 * Holds every family record (members, stores, items, tasks, groups) as JSON objects keyed by id,
 * along with this phone's settings, the sync cursor and the shopping memory, and reads and writes
 * them all as one JSON document. Records come in three ways: local edits through put() and
 * store(), remote records through applyRemote(), and saved records through fromJson(). All three
 * pass through clean(), so they share one shape. Local writes stamp u above the id's previous
 * stamp and mark the id dirty, while remote adoption clears dirty. A deletion leaves a bare
 * {k,d,u} tombstone, which the read views treat as absent and prune() removes after TOMB_MS. The
 * typed snapshot classes are copies built from recs, and changing one has no effect until it is
 * passed back to put().
 */
package app.shopping;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The whole-family store. Owns every record plus the local view state, and is the one
 * place the data rules live: tombstones, stamping, audience rules, validation.
 *
 * Storage is one JSON document via org.json. Records that do not validate are dropped,
 * not crashed on.
 */
final class Data {

    /**
     * Written into the saved document; fromJson resets the sync cursor when the stored schema is
     * lower, so raising this forces a full resync.
     */
    static final int SCHEMA = 3;
    /**
     * 400 days in milliseconds, about 34,560,000,000; the L keeps the product from overflowing
     * int.
     */
    static final long TOMB_MS = 400L * 24 * 60 * 60 * 1000;   // 400 days
    /**
     * Caps: shopping-memory entries kept by trimHist, bought days kept per entry by cleanBought,
     * and store prices written by pricesText.
     */
    static final int HIST_NAMES = 300, HIST_DATES = 12, MAX_PRICES = 16;
    /**
     * Id of the store ensureDefaults creates; it matches ID_OK with an s_ prefix and seven
     * letters.
     */
    static final String DEFAULT_STORE = "s_default";
    /**
     * clean() falls back to the first colour for a member whose colour is not #RRGGBB.
     */
    static final String[] PALETTE = {"#64B5F6", "#F06292", "#81C784", "#FFB74D", "#BA68C8", "#4DB6AC", "#E57373", "#A1887F"};

    /**
     * Valid id: a kind letter m, s, i, t or g, an underscore, then 6 to 32 ASCII letters or
     * digits; the kind letter selects the clean() branch.
     */
    static final Pattern ID_OK = Pattern.compile("^[msitg]_[A-Za-z0-9]{6,32}$");
    private static final Pattern ISO_DATE = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}$");
    /**
     * 24-hour HH:MM from 00:00 to 23:59; 24:00 and single-digit hours are rejected.
     */
    private static final Pattern HHMM = Pattern.compile("^([01]\\d|2[0-3]):[0-5]\\d$");
    private static final Pattern COLOR = Pattern.compile("^#[0-9a-fA-F]{6}$");
    /**
     * One price entry: a store id, '=', then 1 to 8 digits read as a whole number.
     */
    private static final Pattern PRICE_PAIR = Pattern.compile("^(s_[A-Za-z0-9]{6,32})=([0-9]{1,8})$");

    // ---- shopping memory, kept on the Data so it persists with recs ----
    static final class Bought { String name = "", qty = "", store = "", audience = ""; List<String> days = new ArrayList<>(); }
    /** folded item name -> last bought facts. */
    final Map<String, Bought> hist = new LinkedHashMap<>();

    // ---- persisted view state ----
    final Map<String, JSONObject> recs = new LinkedHashMap<>();   // every member/store/item/task/group, incl. tombstones
    /**
     * Filled by store(), kill() and ensureDefaults; applyRemote and prune remove ids, and fromJson
     * keeps only ids whose record survived clean().
     */
    final Set<String> dirty = new HashSet<>();                    // records changed locally and not yet synced
    String me = "";                                               // member id of this phone, "" until picked
    boolean ringSet;                                              // false until the user has chosen who rings
    /**
     * Member ids to notify, consulted by ringSet() only once ringSet is true.
     */
    final Set<String> ringFor = new HashSet<>();
    String morning = "08:00";
    boolean ringStores = true;                                    // store reminders on/off
    String screen = "auto";
    String syncUrl = "", syncKey = "";
    boolean autoSync = true;
    long since;                                                    // sync cursor
    long syncAt;                                                   // when the last sync ended (0 = never)
    String syncMsg = "";                                            // the last sync's outcome
    /** True when the stored file existed but could not be read. */
    boolean damaged;

    // ---- clock & ids ----
    static long now() { return System.currentTimeMillis(); }

    /**
     * Builds kind, '_', then 12 random lowercase hex digits, for example 'i_3f09a1c2b7de'; 12
     * characters sit inside ID_OK's 6 to 32, so a new id passes clean() as long as kind is one of
     * m, s, i, t, g.
     */
    static String newId(char kind) {
        StringBuilder sb = new StringBuilder().append(kind).append('_');
        Random r = new Random();
        for (int i = 0; i < 12; i++) sb.append("0123456789abcdef".charAt(r.nextInt(16)));
        return sb.toString();
    }

    /**
     * Key form for name matching: trimmed and lower-cased with Locale.ROOT, so the result does not
     * depend on the device language; ' Milk ' folds to 'milk' and null to ''.
     */
    static String fold(String s) { return s == null ? "" : s.trim().toLowerCase(java.util.Locale.ROOT); }

    /**
     * Cuts to at most n characters and turns null into ''; clip("abcdef", 4) gives "abcd".
     */
    private static String clip(String s, int n) {
        return s == null ? "" : s.length() > n ? s.substring(0, n) : s;
    }

    // ---- defensive readers (bad data never throws) ----
    private static String str(JSONObject r, String k) {
        // opt gives null for a missing key and JSONObject.NULL for an explicit null; both read as
        // '', and any other value is stringified, so the number 5 reads "5".
        Object v = r.opt(k);
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
    }
    /**
     * Takes a Number (truncated by intValue) or a numeric String, else def, then clamps the result
     * to [lo, hi]; toInt("12000", 0, 0, 9999) gives 9999 and toInt("x", -1, -1, 100000) gives -1.
     */
    static int toInt(Object v, int def, int lo, int hi) {
        int n = def;
        if (v instanceof Number) n = ((Number) v).intValue();
        else if (v instanceof String) { try { n = Integer.parseInt(((String) v).trim()); } catch (NumberFormatException e) { n = def; } }
        return Math.max(lo, Math.min(hi, n));
    }
    /**
     * Stamp reader: negative values become 0, and so does anything unparsable or of another type.
     */
    private static long toLong(Object v) {
        if (v instanceof Number) return Math.max(0L, ((Number) v).longValue());
        if (v instanceof String) { try { return Math.max(0L, Long.parseLong(((String) v).trim())); } catch (NumberFormatException e) { return 0L; } }
        return 0L;
    }
    /**
     * Nonzero numbers and numeric strings are true; booleans, other strings and missing values
     * fall back to 0 and so read false.
     */
    private static boolean truthy(Object v) { return toInt(v, 0, Integer.MIN_VALUE, Integer.MAX_VALUE) != 0; }

    /**
     * The regex lets only the strict yyyy-MM-dd shape reach LocalDate.parse, and the parse then
     * turns impossible days such as a thirtieth of February into null.
     */
    static LocalDate parseDate(String s) {
        if (s == null || !ISO_DATE.matcher(s).matches()) return null;
        try { return LocalDate.parse(s); } catch (Exception e) { return null; }
    }

    /**
     * Keeps the digits 1 to 7 found in w, once each and in ascending order; "7 5 1 5" gives "157",
     * null gives "".
     */
    static String weekdayDigits(String w) {
        StringBuilder sb = new StringBuilder();
        for (char ch = '1'; ch <= '7'; ch++) if (w != null && w.indexOf(ch) >= 0) sb.append(ch);
        return sb.toString();
    }

    /**
     * Reference field: '' is kept as "none", a well-formed id of any kind is kept, and anything
     * else, null included, becomes ''; the target need not exist.
     */
    private static String ref(String v) { return v != null && (v.isEmpty() || ID_OK.matcher(v).matches()) ? v : ""; }

    /** Audience / member-list: only well-formed ids of the right kind, sorted, unique, capped. */
    static String idList(String v, char kind) {
        // The TreeSet sorts and de-duplicates the ids that match ID_OK and start with kind;
        // "m_bbbbbb,m_aaaaaa,s_cccccc,m_aaaaaa" with kind 'm' gives "m_aaaaaa,m_bbbbbb".
        TreeSet<String> ids = new TreeSet<>();
        if (v != null) for (String x : v.split(",", -1)) if (ID_OK.matcher(x).matches() && x.charAt(0) == kind) ids.add(x);
        StringBuilder sb = new StringBuilder();
        int n = 0;
        // n counts joined ids, and the break fires before the 41st, so at most 40 survive in sort
        // order.
        for (String x : ids) { if (n++ >= 40) break; if (sb.length() > 0) sb.append(','); sb.append(x); }
        return sb.toString();
    }

    /**
     * Parses storeId=amount pairs separated by ';', skipping malformed pairs and zero amounts, and
     * a repeated store keeps its last amount; "s_abcdef=1250;bad;s_abcdef=1300" gives
     * {s_abcdef=1300}. With eight digits at most, parseLong cannot overflow.
     */
    static TreeMap<String, Long> pricesOf(String v) {
        TreeMap<String, Long> out = new TreeMap<>();
        if (v == null) return out;
        for (String part : v.split(";", -1)) {
            Matcher m = PRICE_PAIR.matcher(part);
            if (m.matches()) { long c = Long.parseLong(m.group(2)); if (c > 0) out.put(m.group(1), c); }
        }
        return out;
    }

    /**
     * Writes the pairs back in key order, at most MAX_PRICES of them, so pricesText(pricesOf(x))
     * is the canonical text clean() stores.
     */
    static String pricesText(Map<String, Long> prices) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (String k : new TreeSet<>(prices.keySet())) {
            if (n++ >= MAX_PRICES) break;
            if (sb.length() > 0) sb.append(';');
            sb.append(k).append('=').append(prices.get(k));
        }
        return sb.toString();
    }

    /**
     * Plain comma join with no checks; put(Group) and normAudience pass the result on to idList,
     * which makes it canonical.
     */
    static String joinIds(Collection<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (String x : ids) { if (sb.length() > 0) sb.append(','); sb.append(x); }
        return sb.toString();
    }

    // ---- validation / normalization : ONE place, used on local edits AND remote merges ----
    /** Returns a normalized, validated copy for one record — or null if it must be dropped. */
    static JSONObject clean(String id, JSONObject raw) {
        // The id's first letter is the kind, and a stored 'k' that disagrees drops the record.
        // Otherwise a fresh object is built that holds only that kind's known fields, each
        // clipped, pattern-checked or clamped, so unknown keys never survive. Any exception thrown
        // by a malformed value also drops the record.
        try {
        if (id == null || !ID_OK.matcher(id).matches() || raw == null) return null;
        String kind = id.substring(0, 1);
        if (raw.has("k") && !kind.equals(raw.optString("k"))) return null;       // cross-typed record: drop
        // u is the last-modified stamp; a missing, negative or unreadable one becomes 0, which
        // loses to any stamped copy in applyRemote.
        long u = toLong(raw.opt("u"));
        // A truthy d makes a tombstone, and every other field sent with it is discarded.
        if (truthy(raw.opt("d"))) return new JSONObject().put("k", kind).put("d", 1).put("u", u);
        JSONObject o = new JSONObject().put("k", kind).put("u", u);
        switch (kind) {
            case "m":
                String c = str(raw, "c");
                // Members: name up to 40 characters, colour #RRGGBB or PALETTE[0], order clamped
                // to 0..9999.
                return o.put("n", clip(str(raw, "n"), 40))
                        .put("c", COLOR.matcher(c).matches() ? c : PALETTE[0])
                        .put("o", toInt(raw.opt("o"), 0, 0, 9999));
            case "s":
                String sc = str(raw, "c");
                // Stores: name up to 60 and tip up to 300 characters; unlike members, an invalid
                // colour becomes ''. The reminder time must be HH:MM, and the reminder days keep
                // only the digits 1 to 7.
                return o.put("n", clip(str(raw, "n"), 60))
                        .put("tip", clip(str(raw, "tip"), 300))
                        .put("rm", truthy(raw.opt("rm")) ? 1 : 0)
                        .put("mn", truthy(raw.opt("mn")) ? 1 : 0)
                        .put("o", toInt(raw.opt("o"), 0, 0, 9999))
                        .put("c", COLOR.matcher(sc).matches() ? sc : "")
                        .put("rt", HHMM.matcher(str(raw, "rt")).matches() ? str(raw, "rt") : "")
                        .put("rd", weekdayDigits(str(raw, "rd")));
            case "i":
                String t = str(raw, "t");
                // Items: type is f, t or r and otherwise t; store and creator are id references,
                // the audience is a member-only idList, and the prices are re-parsed into
                // canonical text.
                return o.put("n", clip(str(raw, "n"), 80))
                        .put("qt", clip(str(raw, "qt"), 20))
                        .put("t", t.equals("f") || t.equals("t") || t.equals("r") ? t : "t")
                        .put("st", ref(str(raw, "st")))
                        .put("on", truthy(raw.opt("on")) ? 1 : 0)
                        .put("g", truthy(raw.opt("g")) ? 1 : 0)
                        .put("nt", clip(str(raw, "nt"), 300))
                        .put("by", ref(str(raw, "by")))
                        .put("v", idList(str(raw, "v"), 'm'))
                        .put("pf", truthy(raw.opt("pf")) ? 1 : 0)
                        .put("qk", truthy(raw.opt("qk")) ? 1 : 0)
                        .put("pr", pricesText(pricesOf(str(raw, "pr"))));
            case "t":
                String ty = str(raw, "ty");
                String rp = str(raw, "rp");
                String dt = str(raw, "dt");
                String dd = str(raw, "dd");
                // Same digit filter as weekdayDigits, written inline.
                StringBuilder wd = new StringBuilder();
                String w = str(raw, "wd");
                for (char ch = '1'; ch <= '7'; ch++) if (w.indexOf(ch) >= 0) wd.append(ch);
                // Tasks: both dates must parse as ISO dates, al is clamped to -1..100000 with -1
                // as the default, repeat is d, w, m, y or '', the interval runs 1..99, and the
                // kind is s, f or t.
                return o.put("n", clip(str(raw, "n"), 120))
                        .put("nt", clip(str(raw, "nt"), 1000))
                        .put("p", ref(str(raw, "p")))
                        .put("dt", parseDate(dt) != null ? dt : "")
                        .put("tm", HHMM.matcher(str(raw, "tm")).matches() ? str(raw, "tm") : "")
                        .put("al", toInt(raw.opt("al"), -1, -1, 100000))
                        .put("ar", truthy(raw.opt("ar")) ? 1 : 0)
                        .put("rp", rp.equals("d") || rp.equals("w") || rp.equals("m") || rp.equals("y") ? rp : "")
                        .put("ri", toInt(raw.opt("ri"), 1, 1, 99))
                        .put("wd", wd.toString())
                        .put("dn", truthy(raw.opt("dn")) ? 1 : 0)
                        .put("dd", parseDate(dd) != null ? dd : "")
                        .put("st", ref(str(raw, "st")))
                        .put("ty", ty.equals("s") || ty.equals("f") || ty.equals("t") ? ty : "t")
                        .put("pl", clip(str(raw, "pl"), 120))
                        .put("by", ref(str(raw, "by")))
                        .put("v", idList(str(raw, "v"), 'm'));
            case "g":
                // Groups: members are reduced to a sorted member-id list; whether those members
                // still exist is checked only later, by groupMembers.
                return o.put("n", clip(str(raw, "n"), 40))
                        .put("mb", idList(str(raw, "mb"), 'm'))
                        .put("o", toInt(raw.opt("o"), 0, 0, 9999));
        }
        // Reached only for a kind letter with no case, which ID_OK already excludes.
        return null;
        } catch (Exception e) { return null; }   // drop the record, never crash
    }

    /** Stamps & normalizes a local record. u is strictly increasing per id. */
    private JSONObject store(String id, JSONObject rec) {
        // Cleans the record, then replaces its stamp with max(now, previous stamp + 1). With an
        // old u of 1000 and a clock also reading 1000, the new u is 1001, so saves in the same
        // millisecond, or after the clock is set back, still rise. A record clean() rejects throws
        // IllegalArgumentException rather than vanishing, and the stored result is marked dirty
        // for the next sync.
        JSONObject old = recs.get(id);
        JSONObject c = clean(id, rec);
        if (c == null) throw new IllegalArgumentException("bad record " + id);
        // Any u the caller passed is discarded in favour of the computed stamp.
        c.remove("u");
        try { c.put("u", Math.max(now(), (old == null ? 0L : old.optLong("u")) + 1)); }
        catch (Exception e) { throw new IllegalStateException(e); }
        recs.put(id, c);
        dirty.add(id);
        return c;
    }

    /**
     * Each put() maps snapshot fields onto the short record keys and hands them to store(); a
     * JSONException from building the object is wrapped as IllegalStateException.
     */
    void put(Member m) {
        try { store(m.id, new JSONObject().put("n", m.name).put("c", m.color).put("o", m.order)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
    void put(Store s) {
        try { store(s.id, new JSONObject().put("n", s.name).put("tip", s.tip)
                .put("rm", s.remind ? 1 : 0).put("mn", s.main ? 1 : 0).put("o", s.order)
                .put("c", s.color).put("rt", s.remindTime).put("rd", s.remindDays)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
    /**
     * g is written as 1 only while the item is on, so an item taken off the list loses its bought
     * mark.
     */
    void put(Item i) {
        try { store(i.id, new JSONObject().put("n", i.name).put("qt", i.qty).put("t", i.type)
                .put("st", i.store).put("on", i.on ? 1 : 0).put("g", i.on && i.bought ? 1 : 0)
                .put("nt", i.note).put("by", i.by).put("v", i.audience)
                .put("pf", i.preset ? 1 : 0).put("qk", i.quick ? 1 : 0).put("pr", i.prices)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
    void put(Task t) {
        try { store(t.id, new JSONObject().put("n", t.name).put("nt", t.note).put("p", t.person)
                .put("dt", t.date).put("tm", t.time).put("al", t.before).put("ar", t.alarm ? 1 : 0)
                .put("rp", t.repeat).put("ri", t.every).put("wd", t.weekdays).put("dn", t.done ? 1 : 0)
                .put("dd", t.doneDate).put("st", t.store).put("ty", t.kind).put("pl", t.place)
                .put("by", t.by).put("v", t.audience)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }
    void put(Group g) {
        // Members are joined raw here; clean() then filters, sorts and caps them.
        try { store(g.id, new JSONObject().put("n", g.name).put("mb", joinIds(g.members)).put("o", g.order)); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Tombstone: records become bare {k,d,u}. */
    boolean kill(String id) {
        // Only a live record is tombstoned; a missing or already dead id returns false and leaves
        // dirty untouched. Keeping k lets the tombstone pass clean()'s cross-type check, and the
        // stamp rises as in store(), so it beats the last live version in a merge.
        JSONObject old = recs.get(id);
        if (old != null && old.optInt("d") == 0) {
            try { recs.put(id, new JSONObject().put("k", old.optString("k")).put("d", 1)
                    .put("u", Math.max(now(), old.optLong("u") + 1))); }
            catch (Exception e) { throw new IllegalStateException(e); }
            dirty.add(id);
            return true;
        }
        return false;
    }

    // ---- read views (tombstones read as null) ----
    JSONObject get(String id) {
        // Null id, unknown id and tombstone all give null, so callers need only one null check.
        JSONObject r = id == null ? null : recs.get(id);
        return r != null && r.optInt("d") == 0 ? r : null;
    }

    /**
     * Ids of live records of one kind, in recs insertion order.
     */
    private List<String> live(String kind) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : recs.entrySet())
            if (e.getValue().optString("k").equals(kind) && e.getValue().optInt("d") == 0) out.add(e.getKey());
        return out;
    }

    /** Plain snapshots of a record's fields. */
    static final class Member {
        String id = "", name = "", color = PALETTE[0];
        int order;
    }
    static final class Store {
        String id = "", name = "", tip = "", color = "", remindTime = "", remindDays = "";
        boolean remind, main;
        int order;
    }
    static final class Item {
        String id = "", name = "", qty = "", type = "t", store = "", note = "", by = "", audience = "", prices = "";
        boolean on, bought, preset, quick;
    }
    static final class Task {
        String id = "", name = "", note = "", person = "", date = "", time = "", repeat = "", weekdays = "", doneDate = "", store = "", kind = "t", place = "", by = "", audience = "";
        boolean done, alarm;
        /**
         * Defaults match clean(): -1 for al when absent, 1 for the repeat interval.
         */
        int before = -1, every = 1;
    }
    static final class Group {
        String id = "", name = "";
        int order;
        List<String> members = new ArrayList<>();
    }

    /**
     * The snapshot builders copy an already cleaned record, and each fallback matches the default
     * clean() writes for that key.
     */
    static Member member(String id, JSONObject r) {
        Member m = new Member(); m.id = id; m.name = r.optString("n");
        m.color = r.optString("c", PALETTE[0]); m.order = r.optInt("o"); return m;
    }
    static Store storeOf(String id, JSONObject r) {
        Store s = new Store(); s.id = id; s.name = r.optString("n"); s.tip = r.optString("tip");
        s.remind = r.optInt("rm") != 0; s.main = r.optInt("mn") != 0; s.order = r.optInt("o");
        s.color = r.optString("c"); s.remindTime = r.optString("rt"); s.remindDays = r.optString("rd"); return s;
    }
    static Item item(String id, JSONObject r) {
        Item i = new Item(); i.id = id; i.name = r.optString("n"); i.qty = r.optString("qt");
        i.type = r.optString("t", "t"); i.store = r.optString("st"); i.on = r.optInt("on") != 0;
        i.bought = r.optInt("g") != 0; i.note = r.optString("nt"); i.by = r.optString("by");
        i.audience = r.optString("v"); i.preset = r.optInt("pf") != 0; i.quick = r.optInt("qk") != 0;
        i.prices = r.optString("pr"); return i;
    }
    static Task task(String id, JSONObject r) {
        Task t = new Task(); t.id = id; t.name = r.optString("n"); t.note = r.optString("nt");
        t.person = r.optString("p"); t.date = r.optString("dt"); t.time = r.optString("tm");
        t.before = r.optInt("al", -1); t.alarm = r.optInt("ar") != 0; t.repeat = r.optString("rp");
        // Floored again at 1 so the repeat interval of a snapshot is never 0 or negative.
        t.every = Math.max(1, r.optInt("ri", 1)); t.weekdays = r.optString("wd"); t.done = r.optInt("dn") != 0;
        t.doneDate = r.optString("dd"); t.store = r.optString("st"); t.kind = r.optString("ty", "t");
        t.place = r.optString("pl"); t.by = r.optString("by"); t.audience = r.optString("v"); return t;
    }

    /** Audience rule: private unless you may see it. */
    boolean canSee(JSONObject r) {
        // An empty audience means everyone; otherwise the record is visible only when this phone's
        // member id appears in the list, and with no member picked nothing restricted is visible.
        String v = r.optString("v");
        if (v.isEmpty()) return true;
        if (me.isEmpty()) return false;          // you're nobody yet: private means private
        for (String x : v.split(",", -1)) if (x.equals(me)) return true;
        return false;
    }

    /**
     * Live groups sorted by order, then folded name, then id, so ties never depend on map order.
     */
    List<Group> groups() {
        List<Group> out = new ArrayList<>();
        for (String id : live("g")) {
            JSONObject r = recs.get(id);
            Group g = new Group(); g.id = id; g.name = r.optString("n"); g.order = r.optInt("o");
            g.members = groupMembers(r.optString("mb")); out.add(g);
        }
        // a.order - b.order cannot overflow because clean() clamps o to 0..9999.
        Collections.sort(out, (a, b) -> a.order != b.order ? a.order - b.order
                : cmp(fold(a.name), fold(b.name), a.id, b.id));
        return out;
    }

    /** Drop ids that are not live members. */
    List<String> groupMembers(String mb) {
        // Empty pieces and ids that are not live members are dropped, and the input order is kept.
        List<String> out = new ArrayList<>();
        for (String x : mb.split(",", -1))
            if (!x.isEmpty() && memberById(x) != null) out.add(x);
        return out;
    }
    List<Member> members() {
        List<Member> out = new ArrayList<>();
        for (String id : live("m")) out.add(member(id, recs.get(id)));
        Collections.sort(out, (a, b) -> a.order != b.order ? a.order - b.order
                : cmp(fold(a.name), fold(b.name), a.id, b.id));
        return out;
    }
    List<Store> stores() {
        List<Store> out = new ArrayList<>();
        for (String id : live("s")) out.add(storeOf(id, recs.get(id)));
        Collections.sort(out, (a, b) -> a.order != b.order ? a.order - b.order
                : cmp(fold(a.name), fold(b.name), a.id, b.id));
        return out;
    }
    /**
     * Items and tasks are left unsorted, in recs order, filtered only by canSee.
     */
    List<Item> items() {
        List<Item> out = new ArrayList<>();
        for (String id : live("i")) if (canSee(recs.get(id))) out.add(item(id, recs.get(id)));
        return out;
    }
    List<Task> tasks() {
        List<Task> out = new ArrayList<>();
        for (String id : live("t")) if (canSee(recs.get(id))) out.add(task(id, recs.get(id)));
        return out;
    }

    // ---- audience rules (all members == everyone, creator always counted) ----
    /** Returns canonical audience string: "" == everyone / no audience. */
    String normAudience(Collection<String> chosen, String meId, Collection<String> extra) {
        // Keeps the chosen ids that are live members, and if none remain the audience is everyone.
        // The creator and any extra live members are then added, and a set that now covers every
        // live member also collapses to ''. With members A, B, C and creator A, choosing {B} gives
        // "A,B" and choosing {B, C} gives "".
        Set<String> c = new TreeSet<>();
        for (String x : chosen) if (memberById(x) != null) c.add(x);
        if (c.isEmpty()) return "";
        if (meId != null && memberById(meId) != null) c.add(meId);     // creator always included
        if (extra != null) for (String x : extra) if (memberById(x) != null) c.add(x);
        boolean all = true;
        for (Member m : members()) if (!c.contains(m.id)) all = false;
        // idList sorts and caps at 40, so the same set always yields the same string.
        return all ? "" : idList(joinIds(c), 'm');
    }

    /** Picker label for an audience set: a saved team's name, else an explicit member list. */
    String audienceLabel(String v) {
        // Null means everyone to the caller. Ids that are no longer live members are ignored, and
        // if the rest equals a group's member set exactly that group's name is returned. Otherwise
        // the member names are joined by ', ' in members() order, and an audience of only departed
        // members yields ''.
        if (v == null || v.isEmpty()) return null;
        Set<String> want = new TreeSet<>(groupMembers(v));
        // Groups are scanned in groups() order, so when two groups share a member set the first
        // one's name is used.
        for (Group g : groups())
            if (!want.isEmpty() && new TreeSet<>(g.members).equals(want)) return g.name;
        StringBuilder sb = new StringBuilder();
        for (Member m : members()) if (want.contains(m.id)) { if (sb.length() > 0) sb.append(", "); sb.append(m.name); }
        return sb.toString();
    }

    /** Compares names, then ids as tie-break. */
    static int cmp(String a, String b, String ida, String idb) {
        // Plain String.compareTo; callers pass folded names so case does not affect order.
        int c = a.compareTo(b);
        return c != 0 ? c : ida.compareTo(idb);
    }

    /**
     * The m_ prefix check stops a live record of another kind from being read as a member.
     */
    Member memberById(String id) { JSONObject r = get(id); return r == null || !id.startsWith("m_") ? null : member(id, r); }
    String memberName(String id) { Member m = id == null || id.isEmpty() ? null : memberById(id); return m == null ? "" : m.name; }
    Store storeById(String id) { JSONObject r = get(id); return r == null || !id.startsWith("s_") ? null : storeOf(id, r); }
    String storeName(String id) { Store s = id == null || id.isEmpty() ? null : storeById(id); return s == null ? "" : s.name; }
    /**
     * The first store flagged main in sort order, else the first store, else ''.
     */
    String mainStore() {
        List<Store> ss = stores();
        for (Store s : ss) if (s.main) return s.id;
        return ss.isEmpty() ? "" : ss.get(0).id;
    }

    // ---- merge remote records ----
    static final class Applied { int added, changed, removed; }

    /**
     * Merges a map of id to record from the sync peer, cleaning each one first. A remote copy
     * replaces the local one when its stamp is equal or newer and its content differs, so on equal
     * stamps the remote copy wins. Removed counts tombstones that ended a live record, changed
     * counts live records that replaced live ones, and added counts new records and revived
     * tombstones. A tombstone for an unknown or already dead id is stored without being counted.
     */
    Applied applyRemote(JSONObject remote) {
        Applied st = new Applied();
        if (remote == null) return st;
        java.util.Iterator<String> it = remote.keys();
        while (it.hasNext()) {
            String id = it.next();
            JSONObject clean = clean(id, remote.optJSONObject(id));
            if (clean == null) continue;                          // drop the bad record, don't break the merge
            JSONObject cur = recs.get(id);
            // an older or identical remote record is skipped
            if (cur != null && (clean.optLong("u") < cur.optLong("u") || sameRecord(clean, cur))) continue;
            if (clean.optInt("d") != 0) { if (cur != null && cur.optInt("d") == 0) st.removed++; }
            else if (cur != null && cur.optInt("d") == 0) st.changed++;
            else st.added++;
            recs.put(id, clean);
            dirty.remove(id);                                     // adopted from remote == already remote
        }
        return st;
    }

    /**
     * Compares canonical text, so key order and numeric type, such as 1 versus 1L, do not matter.
     */
    static boolean sameRecord(JSONObject a, JSONObject b) { return canon(a).equals(canon(b)); }

    /** Canonical form: keys sorted, numbers as whole numbers. */
    static String canon(Object v) {
        // Objects render with sorted, quoted keys and a comma after every entry, strings are
        // quoted, and numbers become their long value, so 2.7 and 2 both render as 2; anything
        // else uses String.valueOf.
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            List<String> keys = new ArrayList<>();
            java.util.Iterator<String> it = o.keys();
            while (it.hasNext()) keys.add(it.next());
            Collections.sort(keys);
            StringBuilder sb = new StringBuilder("{");
            for (String k : keys) sb.append(JSONObject.quote(k)).append(':').append(canon(o.opt(k))).append(',');
            return sb.append('}').toString();
        }
        if (v instanceof String) return JSONObject.quote((String) v);
        if (v instanceof Number) return String.valueOf(((Number) v).longValue());
        return String.valueOf(v);
    }

    /** Drop tombstones older than TOMB_MS. Returns how many were removed. */
    int prune(long now) {
        // A tombstone stamped more than TOMB_MS before now is removed through the iterator, so the
        // walk continues safely, and its id also leaves dirty; live records are never touched.
        int n = 0;
        java.util.Iterator<Map.Entry<String, JSONObject>> it = recs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, JSONObject> e = it.next();
            if (e.getValue().optInt("d") != 0 && now - e.getValue().optLong("u") > TOMB_MS) {
                it.remove(); dirty.remove(e.getKey()); n++;
            }
        }
        return n;
    }

    /**
     * Seeds one main store only when no live store exists and the default id was never used, so a
     * deleted default whose tombstone is still in recs is not brought back. Stamp 1 loses to any
     * later edit, and marking the id dirty sends it on the next sync.
     */
    void ensureDefaults() {
        if (stores().isEmpty() && !recs.containsKey(DEFAULT_STORE)) {
            try { recs.put(DEFAULT_STORE, new JSONObject().put("k", "s").put("u", 1).put("n", "ICA")
                    .put("tip", "").put("rm", 0).put("mn", 1).put("o", 0).put("c", "").put("rt", "").put("rd", "")); }
            catch (Exception e) { throw new IllegalStateException(e); }
            dirty.add(DEFAULT_STORE);
        }
    }

    // ---- who rings ----
    /** Member ids to notify: the chosen set, or before a choice "" plus this phone's member. */
    Set<String> ringSet() {
        // Returns a new set on each call: exactly ringFor once a choice exists, which may be
        // empty, and before that '' plus me when me is set.
        Set<String> s = new HashSet<>();
        if (ringSet) s.addAll(ringFor);
        else { s.add(""); if (!me.isEmpty()) s.add(me); }
        return s;
    }

    // ---- shopping memory: stored facts of a bought item, normalized the clean() way ----
    static Bought cleanBought(String key, String name, String qty, String store, String audience, Collection<String> days) {
        // Rebuilds a shopping-memory entry or returns null. The name is clipped to 80 and trimmed
        // and must fold to the key, so "Milk" may sit under "milk" but not under "bread". A store
        // that is neither '' nor a valid id becomes ''.
        String n = clip(name, 80).trim();
        // only a value produced by fold(itemName) may be a shopping-memory key
        if (n.isEmpty() || !fold(n).equals(key)) return null;
        // Valid ISO days are sorted and de-duplicated, and only the latest HIST_DATES are kept, so
        // 15 days keep the last 12.
        TreeSet<String> ds = new TreeSet<>();
        for (String x : days) if (x != null && parseDate(x) != null) ds.add(x);
        // An entry with no valid day is refused, which keeps trimHist's last-day lookup from
        // hitting an empty list.
        if (ds.isEmpty()) return null;
        List<String> all = new ArrayList<>(ds);
        Bought b = new Bought();
        b.name = n;
        b.qty = clip(qty, 20);
        b.store = (store == null || store.isEmpty() || ID_OK.matcher(store).matches()) ? (store == null ? "" : store) : "";
        b.audience = idList(audience, 'm');                       // fits the clean() shape
        b.days = new ArrayList<>(all.subList(Math.max(0, all.size() - HIST_DATES), all.size()));
        return b;
    }

    void trimHist() {
        // Nothing happens within the cap. Over it, keys are ordered by their latest day, newest
        // first and larger key first on ties, and every key past position HIST_NAMES is removed.
        // ISO day strings compare correctly as text, and each entry built by cleanBought has at
        // least one day.
        if (hist.size() <= HIST_NAMES) return;
        // newest last-bought day first, key as tie-break
        List<String> keys = new ArrayList<>(hist.keySet());
        Collections.sort(keys, (a, b) -> {
            Bought x = hist.get(a), y = hist.get(b);
            int c = y.days.get(y.days.size() - 1).compareTo(x.days.get(x.days.size() - 1));
            return c != 0 ? c : b.compareTo(a);
        });
        for (int i = HIST_NAMES; i < keys.size(); i++) hist.remove(keys.get(i));
    }

    /**
     * Writes each entry as {n, q, s, v, d}, the short keys loadHist reads back.
     */
    JSONObject histJson() {
        try {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, Bought> e : hist.entrySet()) {
                Bought b = e.getValue();
                JSONArray ds = new JSONArray();
                for (String x : b.days) ds.put(x);
                o.put(e.getKey(), new JSONObject().put("n", b.name).put("q", b.qty).put("s", b.store)
                        .put("v", b.audience).put("d", ds));
            }
            return o;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** Loads history, keeping only the entries that validate. */
    void loadHist(JSONObject h) {
        // Replaces the whole memory. Entries that are not objects, or that cleanBought rejects,
        // are skipped one by one, and a non-string store becomes ''. The trim runs last, so a file
        // over the cap loses its oldest entries on load.
        hist.clear();
        if (h == null) return;
        java.util.Iterator<String> it = h.keys();
        while (it.hasNext()) {
            String key = it.next();
            JSONObject e = h.optJSONObject(key);
            if (e == null) continue;
            List<String> days = new ArrayList<>();
            JSONArray da = e.optJSONArray("d");
            for (int i = 0; da != null && i < da.length(); i++)
                // only string days are taken
                if (da.opt(i) instanceof String) days.add((String) da.opt(i));
            Bought b = cleanBought(key, str(e, "n"), str(e, "q"),
                    e.opt("s") instanceof String ? (String) e.opt("s") : "", str(e, "v"), days);
            if (b != null) hist.put(key, b);
        }
        trimHist();
    }

    // ---- local json ----
    String toJson() {
        // Writes settings, every record including tombstones, the dirty ids, the shopping memory
        // and the sync block as one string under the keys fromJson reads; a JSONException is
        // wrapped as IllegalStateException.
        try {
            JSONObject o = new JSONObject();
            o.put("v", 1).put("schema", SCHEMA).put("me", me).put("morning", morning).put("screen", screen)
                    .put("ringSet", ringSet).put("ringStores", ringStores);
            JSONArray rf = new JSONArray(); for (String s : ringFor) rf.put(s); o.put("ringFor", rf);
            JSONObject rs = new JSONObject(); for (Map.Entry<String, JSONObject> e : recs.entrySet()) rs.put(e.getKey(), e.getValue()); o.put("recs", rs);
            JSONArray dr = new JSONArray(); for (String s : dirty) dr.put(s); o.put("dirty", dr);
            o.put("hist", histJson());
            o.put("sync", new JSONObject().put("url", syncUrl).put("key", syncKey).put("auto", autoSync).put("since", since).put("at", syncAt).put("msg", syncMsg));
            return o.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static Data fromJson(String text) {
        Data d = new Data();
        // Null or blank text gives a fresh store with defaults and damaged false. A parse error,
        // or any exception while reading, gives an empty store with damaged true instead of a
        // half-loaded one.
        if (text == null || text.trim().isEmpty()) return d;
        try {
            JSONObject o = new JSONObject(text);
            d.me = o.optString("me");
            // morning must be HH:MM, else it falls back to 08:00.
            d.morning = HHMM.matcher(o.optString("morning", "08:00")).matches() ? o.optString("morning", "08:00") : "08:00";
            d.screen = o.optString("screen", "auto");
            d.ringSet = o.optBoolean("ringSet");
            d.ringStores = o.optBoolean("ringStores", true);
            JSONArray rf = o.optJSONArray("ringFor");
            for (int i = 0; rf != null && i < rf.length(); i++) d.ringFor.add(rf.getString(i));
            JSONObject rs = o.optJSONObject("recs");
            if (rs != null) {
                java.util.Iterator<String> it = rs.keys();
                while (it.hasNext()) {
                    String id = it.next();
                    // Saved records are cleaned like remote ones, and a bad one is left out rather
                    // than failing the load.
                    JSONObject c = clean(id, rs.optJSONObject(id));
                    if (c != null) d.recs.put(id, c);
                }
            }
            JSONArray dr = o.optJSONArray("dirty");
            // A dirty id is kept only if its record survived cleaning.
            for (int i = 0; dr != null && i < dr.length(); i++) if (d.recs.containsKey(dr.getString(i))) d.dirty.add(dr.getString(i));
            d.loadHist(o.optJSONObject("hist"));
            JSONObject s = o.optJSONObject("sync");
            if (s != null) { d.syncUrl = s.optString("url"); d.syncKey = s.optString("key");
                d.autoSync = s.optBoolean("auto", true); d.since = s.optLong("since"); d.syncAt = s.optLong("at");
                d.syncMsg = s.optString("msg"); }
            if (o.optInt("schema", 1) < SCHEMA) d.since = 0;   // older schema: sync everything again
            return d;
        } catch (Exception e) {
            Data bad = new Data();
            bad.damaged = true;
            return bad;
        }
    }
}
