/*
 * Plain JUnit checks, without a Robolectric runner, of Data's record layer. clean() validates and
 * normalises one JSON record by the kind letter at the front of its id. put() and kill() stamp
 * records and mark them dirty, and applyRemote() merges a remote batch by stamp. prune() drops
 * tombstones older than Data.TOMB_MS, and toJson/fromJson carry the whole store and its settings.
 * Each test builds its own Data, so tests share no state. Records are compared through canon, so
 * key order does not matter.
 */
package app.shopping;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;

/** Data's record rules: clean, stamps and tombstones, merge, prune, the JSON file. */
public class DataTest {
    /**
     * Turns the checked JSONException into a test failure so records can be written inline inside
     * assertions.
     */
    static JSONObject j(String s) { try { return new JSONObject(s); } catch (Exception e) { throw new AssertionError(e); } }
    /**
     * JSONObject has no value equality of its own, so records are compared as the strings
     * Data.canon returns.
     */
    static String canon(JSONObject o) { return Data.canon(o); }

    @Test public void cleanNormalisesEachKindAndDropsBadRecords() {
        // records that must be dropped
        assertNull(Data.clean("x_abcdef", j("{}")));  // unknown kind letter
        // A six-character suffix passes elsewhere in this test, so three characters after the
        // prefix is what makes the id invalid.
        assertNull(Data.clean("i_abc", j("{}")));  // id too short
        // A null body is refused the same way as a malformed one.
        assertNull(Data.clean("i_abcdef", null));
        // A k that disagrees with the id's prefix invalidates the whole record; the k is not
        // replaced by the one the prefix implies.
        assertNull(Data.clean("i_abcdef", j("{\"k\":\"t\"}")));  // cross-typed
        // no k: typed by prefix; negative u reads 0, numeric string u is parsed
        assertEquals("i", Data.clean("i_abcdef", j("{\"u\":-5}")).optString("k"));
        // A negative stamp is raised to 0, and a numeric string padded with spaces is trimmed and
        // read as a number: " 42 " gives 42.
        assertEquals(0, Data.clean("i_abcdef", j("{\"u\":-5}")).optLong("u"));
        assertEquals(42, Data.clean("i_abcdef", j("{\"u\":\" 42 \"}")).optLong("u"));
        // tombstone keeps only k, d, u
        assertEquals(canon(j("{\"k\":\"i\",\"d\":1,\"u\":7}")),
                canon(Data.clean("i_abcdef", j("{\"d\":\"1\",\"u\":7,\"n\":\"milk\",\"on\":1}"))));
        // d of 0.5 or a JSON true is not a tombstone (only whole non-zero numbers count)
        assertTrue(Data.clean("i_abcdef", j("{\"d\":0.5}")).has("n"));
        // A JSON true in d reads as 0, so a boolean does not mark a tombstone.
        assertEquals(0, Data.clean("i_abcdef", j("{\"d\":true}")).optInt("d"));

        // Member record: a 50-character name is cut to 40, the unknown colour "red" falls back to
        // the first palette entry, and the negative order -3 is raised to 0.
        JSONObject m = Data.clean("m_abcdef", j("{\"n\":\"" + "x".repeat(50) + "\",\"c\":\"red\",\"o\":-3}"));
        assertEquals(40, m.optString("n").length());
        assertEquals(Data.PALETTE[0], m.optString("c"));
        assertEquals(0, m.optInt("o"));
        // Store record: a five-digit colour and "24:00" are both cleared. Remind days "7x1 9" keep
        // only "17", with the 9 and the junk dropped and the rest sorted. Order 99999 is capped at
        // 9999, and rm "2" reads as 1.
        JSONObject s = Data.clean("s_abcdef", j("{\"c\":\"#12345\",\"rt\":\"24:00\",\"rd\":\"7x1 9\",\"o\":99999,\"rm\":\"2\"}"));
        assertEquals("", s.optString("c"));
        assertEquals("", s.optString("rt"));
        assertEquals("17", s.optString("rd"));
        assertEquals(9999, s.optInt("o"));
        assertEquals(1, s.optInt("rm"));
        // A well-formed time passes unchanged, so the 24:00 above fails on its value, not on its
        // shape.
        assertEquals("09:30", Data.clean("s_abcdef", j("{\"rt\":\"09:30\"}")).optString("rt"));

        // Item record: the unknown type q falls back to t, a store id containing a space is
        // cleared, and a valid m_ id in by is kept.
        JSONObject i = Data.clean("i_abcdef", j("{\"t\":\"q\",\"st\":\"bad id\",\"by\":\"m_abcdef\","
                + "\"v\":\"m_zzzzzz,s_abcdef,,m_aaaaaa,m_zzzzzz\","
                + "\"pr\":\"s_bbbbbb=250;s_aaaaaa=0;junk;s_cccccc=123456789;s_bbbbbb=300\"}"));
        assertEquals("t", i.optString("t"));
        assertEquals("", i.optString("st"));
        assertEquals("m_abcdef", i.optString("by"));
        assertEquals("m_aaaaaa,m_zzzzzz", i.optString("v"));  // members only, sorted, unique
        assertEquals("s_bbbbbb=300", i.optString("pr"));  // zero, junk, 9 digits dropped; later wins
        // r is a second type accepted alongside t.
        assertEquals("r", Data.clean("i_abcdef", j("{\"t\":\"r\"}")).optString("t"));

        // Task record: 2023-02-30 does not exist but the leap day 2024-02-29 does. A one-digit
        // hour "7:00" is rejected. ri of 0 is raised to 1, "7 1 1" loses its duplicate and becomes
        // "17", and type z falls back to t.
        JSONObject t = Data.clean("t_abcdef", j("{\"dt\":\"2023-02-30\",\"dd\":\"2024-02-29\",\"tm\":\"7:00\","
                + "\"al\":\"x\",\"rp\":\"q\",\"ri\":0,\"wd\":\"7 1 1\",\"ty\":\"z\",\"ar\":1.9}"));
        assertEquals("", t.optString("dt"));  // impossible date
        assertEquals("2024-02-29", t.optString("dd"));
        assertEquals("", t.optString("tm"));
        assertEquals(-1, t.optInt("al"));  // unparsable -> default
        assertEquals("", t.optString("rp"));
        assertEquals(1, t.optInt("ri"));
        assertEquals("17", t.optString("wd"));
        assertEquals("t", t.optString("ty"));
        assertEquals(1, t.optInt("ar"));  // 1.9 truncates to 1
        // At the other end, ri is capped at 99.
        assertEquals(99, Data.clean("t_abcdef", j("{\"ri\":500,\"rp\":\"w\"}")).optInt("ri"));

        // A group's member list keeps only m_ ids, so the item id is dropped.
        JSONObject g = Data.clean("g_abcdef", j("{\"mb\":\"i_abcdef,m_bbbbbb\"}"));
        assertEquals("m_bbbbbb", g.optString("mb"));
        // the 40-id cap keeps the 40 smallest
        StringBuilder many = new StringBuilder();
        // Builds m_idx150 down to m_idx101 in descending order with a trailing comma. The cap must
        // therefore sort before it cuts, and the kept 40 run from m_idx101 to m_idx140.
        for (int k = 50; k > 0; k--) many.append("m_idx").append(100 + k).append(',');
        String capped = Data.idList(many.toString(), 'm');
        assertEquals(40, capped.split(",").length);
        assertTrue(capped.startsWith("m_idx101,") && capped.endsWith("m_idx140"));
    }

    @Test public void putStampsRisingUAndKillLeavesTombstone() {
        Data d = new Data();
        Data.Item i = new Data.Item(); i.id = "i_abcdef"; i.name = "milk"; i.on = true; i.bought = true;
        d.put(i);
        // The first put stamps u from the clock, within five seconds of now.
        long u1 = d.recs.get(i.id).optLong("u");
        assertTrue(u1 >= System.currentTimeMillis() - 5000);
        assertTrue(d.dirty.contains(i.id));
        // g is derived from on and bought together: it is 1 here because the item is both on and
        // bought.
        assertEquals(1, d.recs.get(i.id).optInt("g"));
        i.on = false; d.put(i);
        assertEquals(0, d.recs.get(i.id).optInt("g"));  // bought only counts while on
        // a stamp far ahead of the clock still rises by one
        long future = System.currentTimeMillis() + 1_000_000;
        // With the stored u pushed a million ms ahead, the next put writes future + 1 rather than
        // the clock. The stamp keeps rising past the stored one.
        try { d.recs.get(i.id).put("u", future); } catch (Exception e) { throw new AssertionError(e); }
        d.put(i);
        assertEquals(future + 1, d.recs.get(i.id).optLong("u"));
        // a record that will not validate is refused
        Data.Item bad = new Data.Item(); bad.id = "i_!!";
        // The invalid id makes put throw IllegalStateException, and nothing is stored under it.
        try { d.put(bad); fail(); } catch (IllegalStateException expected) { }
        assertFalse(d.recs.containsKey("i_!!"));

        // Clearing dirty first shows that kill marks the id again.
        d.dirty.clear();
        assertTrue(d.kill(i.id));
        JSONObject tomb = d.recs.get(i.id);
        // The tombstone keeps only k, d and u. Its stamp is future + 2, one past the last put, by
        // the same rising rule.
        assertEquals(canon(j("{\"k\":\"i\",\"d\":1,\"u\":" + (future + 2) + "}")), canon(tomb));
        assertTrue(d.dirty.contains(i.id));
        // recs still holds the tombstone, but get returns null for it and items() leaves it out.
        assertNull(d.get(i.id));
        assertTrue(d.items().isEmpty());
        d.dirty.clear();
        assertFalse(d.kill(i.id));  // already dead
        assertFalse(d.kill("i_nothere"));
        // Neither failed kill marks anything dirty.
        assertTrue(d.dirty.isEmpty());
    }

    @Test public void applyRemoteNewestWinsAndCounts() {
        Data d = new Data();
        d.recs.put("i_aaaaaa", j("{\"k\":\"i\",\"u\":100,\"n\":\"a\"}"));
        d.recs.put("i_bbbbbb", j("{\"k\":\"i\",\"u\":100,\"n\":\"b\"}"));
        d.recs.put("i_cccccc", j("{\"k\":\"i\",\"u\":100,\"n\":\"c\"}"));
        d.recs.put("i_dddddd", j("{\"k\":\"i\",\"u\":100,\"d\":1}"));
        d.recs.put("i_iiiiii", j("{\"k\":\"i\",\"u\":100,\"n\":\"x\"}"));
        // i_eeeeee is marked dirty before its record exists. It is then stored as a cleaned record
        // so that the remote copy below is identical to it.
        d.dirty.add("i_aaaaaa"); d.dirty.add("i_bbbbbb"); d.dirty.add("i_eeeeee");
        JSONObject same = Data.clean("i_eeeeee", j("{\"u\":100,\"n\":\"e\"}"));
        d.recs.put("i_eeeeee", same);
        Data.Applied st = d.applyRemote(j("{"
                + "\"i_aaaaaa\":{\"u\":99,\"n\":\"old\"},"  // older: skipped, stays dirty
                + "\"i_bbbbbb\":{\"u\":101,\"n\":\"new\"},"  // newer: changed, no longer dirty
                + "\"i_cccccc\":{\"u\":101,\"d\":1},"  // tombstone over live: removed
                + "\"i_dddddd\":{\"u\":101,\"n\":\"back\"},"  // live over tombstone: added
                + "\"i_eeeeee\":{\"u\":100,\"n\":\"e\"},"  // identical: skipped, stays dirty
                + "\"i_iiiiii\":{\"u\":100,\"n\":\"y\"},"  // same u, other content: adopted
                + "\"i_ffffff\":{\"u\":5,\"d\":1},"  // tombstone over nothing: stored, no count
                + "\"i_gggggg\":{\"u\":5,\"n\":\"g\"},"  // new: added
                + "\"i_hhhhhh\":{\"k\":\"s\",\"u\":5},"  // bad: dropped, merge goes on
                + "\"nonsense\":{\"u\":5}}"));
        // Counts traced from the batch: added are dddddd (live over tombstone) and gggggg; changed
        // are bbbbbb and iiiiii; removed is cccccc alone. ffffff and the refused entries count
        // nothing.
        assertEquals(2, st.added);
        assertEquals(2, st.changed);
        assertEquals(1, st.removed);
        assertEquals("a", d.recs.get("i_aaaaaa").optString("n"));
        assertEquals("new", d.recs.get("i_bbbbbb").optString("n"));
        assertEquals("y", d.recs.get("i_iiiiii").optString("n"));
        assertNull(d.get("i_cccccc"));
        assertEquals("back", d.get("i_dddddd").optString("n"));
        assertTrue(d.recs.containsKey("i_ffffff"));
        assertFalse(d.recs.containsKey("i_hhhhhh"));
        // Only a record taken from the remote copy loses its dirty mark. Skipped ones keep theirs,
        // so Sync.makePush still sends them.
        assertTrue(d.dirty.contains("i_aaaaaa") && d.dirty.contains("i_eeeeee"));
        assertFalse(d.dirty.contains("i_bbbbbb"));
        // A null batch is accepted and counts nothing.
        assertEquals(0, d.applyRemote(null).added);
    }

    @Test public void pruneDropsOnlyOldTombstones() {
        Data d = new Data();
        // Stamps are milliseconds and a day is 86,400,000 ms. now is a large multiple of TOMB_MS,
        // so every stamp below stays positive.
        long now = 1000L * Data.TOMB_MS, day = 24L * 3600 * 1000;
        d.recs.put("i_oldold", j("{\"k\":\"i\",\"d\":1,\"u\":" + (now - 401 * day) + "}"));
        d.recs.put("i_newnew", j("{\"k\":\"i\",\"d\":1,\"u\":" + (now - 399 * day) + "}"));
        d.recs.put("i_edgeed", j("{\"k\":\"i\",\"d\":1,\"u\":" + (now - Data.TOMB_MS) + "}"));
        // A live record with a tiny u survives, so prune removes tombstones only.
        d.recs.put("i_liveli", j("{\"k\":\"i\",\"u\":1,\"n\":\"x\"}"));
        d.dirty.add("i_oldold");
        // Only i_oldold goes. The tombstone exactly TOMB_MS old is kept, so the cut is strict.
        assertEquals(1, d.prune(now));
        assertFalse(d.recs.containsKey("i_oldold"));
        // Pruning also drops the dirty mark, so the removed id is not queued for a push.
        assertFalse(d.dirty.contains("i_oldold"));
        assertTrue(d.recs.containsKey("i_newnew") && d.recs.containsKey("i_edgeed") && d.recs.containsKey("i_liveli"));
    }

    @Test public void jsonRoundTripAndDamagedFile() throws Exception {
        Data d = new Data();
        d.me = "m_abcdef"; d.morning = "06:45"; d.ringSet = true; d.ringFor.add("m_abcdef"); d.ringStores = false;
        d.screen = "todo"; d.syncUrl = "https://x"; d.syncKey = "k"; d.autoSync = false; d.since = 77; d.syncAt = 5; d.syncMsg = "ok";
        Data.Member m = new Data.Member(); m.id = "m_abcdef"; m.name = "Ann"; d.put(m);
        d.recs.put("i_tombst", j("{\"k\":\"i\",\"d\":1,\"u\":3}"));
        d.hist.put("milk", Data.cleanBought("milk", "Milk", "2", "s_abcdef", "", java.util.List.of("2024-01-02", "2024-01-09")));
        // Every setting, the dirty set, tombstones and history survive a toJson/fromJson round
        // trip.
        Data e = Data.fromJson(d.toJson());
        assertFalse(e.damaged);
        assertEquals(canon(d.recs.get("m_abcdef")), canon(e.recs.get("m_abcdef")));
        assertTrue(e.recs.containsKey("i_tombst"));
        assertEquals(d.dirty, e.dirty);
        assertEquals("m_abcdef", e.me); assertEquals("06:45", e.morning); assertTrue(e.ringSet);
        assertEquals(d.ringFor, e.ringFor); assertFalse(e.ringStores); assertEquals("todo", e.screen);
        assertEquals("https://x", e.syncUrl); assertEquals("k", e.syncKey); assertFalse(e.autoSync);
        assertEquals(77, e.since); assertEquals(5, e.syncAt); assertEquals("ok", e.syncMsg);
        assertEquals(java.util.List.of("2024-01-02", "2024-01-09"), e.hist.get("milk").days);
        assertEquals("Milk", e.hist.get("milk").name);

        // on load: bad records and their dirty marks go, bad morning resets, old schema resets the cursor
        JSONObject o = new JSONObject(d.toJson());
        o.getJSONObject("recs").put("i_badbad", j("{\"k\":\"m\"}"));
        o.getJSONArray("dirty").put("i_badbad");
        // A schema one below Data.SCHEMA resets since to 0, as does a file with no schema at all,
        // checked below.
        o.put("morning", "25:00").put("schema", Data.SCHEMA - 1);
        o.getJSONObject("hist").put("bread", j("{\"n\":\"Milk\",\"d\":[\"2024-01-01\"]}"));  // key is not fold(name)
        o.getJSONObject("hist").put("jam", j("{\"n\":\"Jam\",\"d\":[\"2024-02-30\",5]}"));  // no valid day
        Data f = Data.fromJson(o.toString());
        assertFalse(f.recs.containsKey("i_badbad"));
        assertFalse(f.dirty.contains("i_badbad"));
        assertEquals("08:00", f.morning);
        assertEquals(0, f.since);
        // Both bad history entries are dropped while the valid milk entry stays.
        assertFalse(f.hist.containsKey("bread") || f.hist.containsKey("jam"));
        assertTrue(f.hist.containsKey("milk"));
        o.remove("schema");
        assertEquals(0, Data.fromJson(o.toString()).since);

        // Broken JSON does not throw: it yields an empty Data with damaged set. Blank text loads
        // as an undamaged empty store.
        Data bad = Data.fromJson("{\"recs\": [broken");
        assertTrue(bad.damaged);
        assertTrue(bad.recs.isEmpty());
        assertFalse(Data.fromJson("  ").damaged);
    }
}
