/*
 * Robolectric checks that need a real Application. Fmt.taskLine is compared with string resources,
 * Store with files in the app's files directory, and Sync's makePush/commit pair with a Data built
 * in memory. setUp pins Locale.US so that Fmt.date gives fixed text. setUp and tearDown both call
 * Store.resetForTest, so the Data cached by Store.data never carries over between tests.
 */
package app.shopping;

import static org.junit.Assert.*;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Fmt.taskLine, the Store file and its damaged copy, Sync's push queue. */
@RunWith(RobolectricTestRunner.class)
public class FmtStoreSyncTest {
    private Application app;
    private Locale saved;
    /**
     * The spaced middle dot that taskLine puts between parts.
     */
    private static final String SEP = " \u00b7 ";

    /**
     * The default locale is saved before it is replaced so that tearDown can restore it for later
     * tests.
     */
    @Before public void setUp() { app = RuntimeEnvironment.getApplication(); saved = Locale.getDefault(); Locale.setDefault(Locale.US); Store.resetForTest(); }
    @After public void tearDown() { Locale.setDefault(saved); Store.resetForTest(); }

    @Test public void taskLineJoinsTheSetPartsWithSeparators() {
        Data d = new Data();
        Data.Member m = new Data.Member(); m.id = "m_aaaaaa"; m.name = "Ann"; d.put(m);
        Data.Store s = new Data.Store(); s.id = "s_aaaaaa"; s.name = "Corner shop"; d.put(s);
        Data.Task t = new Data.Task(); t.id = "t_aaaaaa"; t.date = "2024-03-10"; t.time = "09:30";
        t.person = m.id; t.kind = "s"; t.place = "Post office"; t.store = s.id; t.before = 15; t.alarm = true;
        LocalDate today = LocalDate.of(2024, 3, 1);
        // Parts in order: date and time, person name, kind label, place, store name, then a
        // reminder mark. This task has alarm set; the next case shows the mark used without it.
        assertEquals(Fmt.date(LocalDate.of(2024, 3, 10)) + " 09:30" + SEP + "Ann" + SEP + app.getString(R.string.kind_send)
                + SEP + "Post office" + SEP + "Corner shop" + SEP + "\u23f0", Fmt.taskLine(app, d, t, today));
        assertTrue(Fmt.date(LocalDate.of(2024, 3, 10)).contains("2024"));

        // repeating: the due occurrence's date and the repeat phrase; a gone store adds nothing
        Data.Task r = new Data.Task(); r.id = "t_bbbbbb"; r.date = "2024-01-03"; r.repeat = "w"; r.every = 2;
        // The task starts 2024-01-03, repeats every 2 weeks, and its first occurrence is done.
        // From 2024-01-16 the due occurrence is therefore 2024-01-17, and with no time set nothing
        // follows the date.
        r.kind = "f"; r.store = "s_gone00"; r.before = 0; r.doneDate = "2024-01-03";
        assertEquals(Fmt.date(LocalDate.of(2024, 1, 17)) + SEP + app.getString(R.string.rep_every_w, 2)
                + SEP + app.getString(R.string.kind_fetch) + SEP + "\uD83D\uDD14", Fmt.taskLine(app, d, r, LocalDate.of(2024, 1, 16)));

        // no date: no leading space before the time and no reminder mark; an unknown person adds nothing
        Data.Task u = new Data.Task(); u.id = "t_cccccc"; u.time = "07:00"; u.person = "m_zzzzzz"; u.before = 10;
        // before is 10 here, yet with no date only the time is shown.
        assertEquals("07:00", Fmt.taskLine(app, d, u, today));
    }

    /**
     * The corrupt file is copied byte for byte to a shopping-damaged-* file. Store.data then
     * returns a fresh Data holding only the default store, with damaged false.
     */
    @Test public void storeKeepsTheDamagedFileAsideAndSavesThroughTheFile() throws Exception {
        File dir = app.getFilesDir();
        File f = new File(dir, Store.FILE);
        byte[] junk = "{\"recs\": not json".getBytes(StandardCharsets.UTF_8);
        Files.write(f.toPath(), junk);
        Data d = Store.data(app);
        assertFalse(d.damaged);
        assertEquals(List.of(Data.DEFAULT_STORE), ids(d.stores()));  // fresh, with defaults
        // Store.data caches its Data: a second call returns the same instance until resetForTest.
        assertSame(d, Store.data(app));
        List<File> copies = damagedCopies(dir);
        assertEquals(1, copies.size());
        assertArrayEquals(junk, Files.readAllBytes(copies.get(0).toPath()));

        Data.Member m = new Data.Member(); m.id = "m_aaaaaa"; m.name = "Ann"; d.put(m);
        // save keeps the replaced file as .bak and leaves no .tmp behind.
        Store.save(app);
        assertArrayEquals(junk, Files.readAllBytes(new File(dir, Store.FILE + ".bak").toPath()));  // previous version kept
        assertFalse(new File(dir, Store.FILE + ".tmp").exists());
        Store.resetForTest();
        Data e = Store.data(app);
        assertNotSame(d, e);
        assertEquals("Ann", e.memberName("m_aaaaaa"));
        // Dirty marks are saved too, so after a reload the member is still queued for sync.
        assertTrue(e.dirty.contains("m_aaaaaa"));
        // Loading the now valid file makes no second damaged copy.
        assertEquals(1, damagedCopies(dir).size());
    }

    @Test public void pushCopiesDirtyRowsAndCommitKeepsRowsEditedSince() throws Exception {
        Data d = new Data();
        // Items are stored in reverse id order, so the key order of the push shows that makePush
        // sorts its keys.
        Data.Item a = item(d, "i_bbbbbb"), b = item(d, "i_aaaaaa");
        d.dirty.add("i_gone00");  // no record: not sent
        JSONObject push = Sync.makePush(d);
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = push.keys(); it.hasNext(); ) keys.add(it.next());
        assertEquals(List.of("i_aaaaaa", "i_bbbbbb"), keys);
        d.recs.get("i_aaaaaa").put("n", "changed");
        assertEquals("i_aaaaaa", push.getJSONObject("i_aaaaaa").getString("n"));  // a copy
        b.name = "edited"; d.put(b);  // edited after the push
        Data.Item c = item(d, "i_cccccc");  // new after the push
        // commit clears a dirty mark only for an id whose record is unchanged since the push. b
        // was put again, c was never sent and i_gone00 has no record, so all three stay dirty.
        Sync.commit(d, push);
        assertFalse(d.dirty.contains(a.id));
        assertTrue(d.dirty.contains(b.id));
        assertTrue(d.dirty.contains(c.id));
        assertTrue(d.dirty.contains("i_gone00"));
    }

    static Data.Item item(Data d, String id) { Data.Item i = new Data.Item(); i.id = id; i.name = id; d.put(i); return i; }
    static List<String> ids(List<Data.Store> l) { List<String> o = new ArrayList<>(); for (Data.Store s : l) o.add(s.id); return o; }
    static List<File> damagedCopies(File dir) {
        List<File> o = new ArrayList<>();
        for (File x : dir.listFiles()) if (x.getName().startsWith("shopping-damaged-")) o.add(x);
        return o;
    }
}
