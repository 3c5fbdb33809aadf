/*
 * Exercises syncing end to end through SyncRunner against a local stub server, Net.post's failure
 * codes against a hand-built server, and Pairing's code and address checks. Two phones are
 * simulated in one app: phone swaps the live store file with a per-phone copy in the files folder
 * and resets Store so the swapped file is loaded. sync starts a run the way the app does, and
 * await pumps the paused main looper until the run's callback reports. Each server test starts its
 * servers on a free port and stops them in a finally block.
 */
package app.shopping;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.SyncServer;

/** Sync end to end against the stub server, Net's failure codes, and pairing codes. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The key the stub server is started with; any other key is expected to fail with the key
     * error.
     */
    private static final String KEY = "family-key-1";

    private final Context ctx = RuntimeEnvironment.getApplication();
    /** The phone whose file is the live shopping.json, or null before the first switch. */
    private String phone;

    @Test
    public void twoPhonesShareAddsAndDeletesAndReportFailures() throws Exception {
        // Port 0 lets the system choose a free port, read back from the server's address for the
        // URL.
        HttpServer server = SyncServer.start(0, KEY);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Data a = phone("a");
            SyncRunner.setServer(a, url, KEY);
            // The value addItem returns is used as the item's id for every lookup below.
            String milk = Rules.addItem(a, "Milk", "2 l", "f", "", "");
            assertTrue(sync());

            Data b = phone("b");
            SyncRunner.setServer(b, url, KEY);
            // Phone b starts without a live file, so its first sync has to pull Milk from the
            // server for the next check to pass.
            assertTrue(sync());
            assertEquals("Milk", b.get(milk).optString("n"));
            // Deleting on b and syncing sends the deletion to the server.
            assertTrue(b.kill(milk));
            assertTrue(sync());

            // Switching back loads a's saved file, which still holds Milk until a's own next sync
            // pulls b's deletion.
            a = phone("a");
            assertNotNull(a.get(milk));
            assertTrue(sync());
            assertNull(a.get(milk));

            // Same address with a wrong key: the run reports failure and leaves the key error text
            // in syncMsg.
            SyncRunner.setServer(a, url, "wrong-key-1");
            assertFalse(sync());
            assertEquals(ctx.getString(R.string.sync_err_key), a.syncMsg);
        } finally {
            server.stop(0);
        }
        // Runs after the server has stopped, so the same address refuses connections; this must
        // surface as the network error, not the key error.
        Data a = Store.data(ctx);
        SyncRunner.setServer(a, url, KEY);
        assertFalse(sync());
        assertEquals(ctx.getString(R.string.sync_err_net), a.syncMsg);
    }

    @Test
    public void aServerChangedWhileThePushIsOutKeepsItsQueueAndIsSyncedInstead() throws Exception {
        HttpServer server = SyncServer.start(0, KEY);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            Data a = phone("a");
            SyncRunner.setServer(a, url, KEY);
            String milk = Rules.addItem(a, "Milk", "", "f", "", "");
            // A one-slot box lets the callback hand its result out of the lambda; null means the
            // run has not finished.
            Boolean[] ok = {null};
            SyncRunner.run(ctx, (good, msg, changed) -> ok[0] = good);
            // The first answer posts step2, which sends the push; the server changes while it is out.
            for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
            // Runs just one posted task, so the key can be changed before the rest of the run's
            // outcome is handled.
            shadowOf(Looper.getMainLooper()).runOneTask();
            SyncRunner.setServer(a, url, "other-key-2");
            assertFalse(await(ok));
            assertEquals(ctx.getString(R.string.sync_err_key), a.syncMsg);
            // The failed run keeps Milk queued as dirty and leaves since at 0, so a later run
            // starts over and sends it again.
            assertTrue(a.dirty.contains(milk));
            assertEquals(0, a.since);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void netNamesEachFailure() throws Exception {
        // Answers the stub server never gives: {path, status, body, expected code}.
        String[][] odd = {
                {"/many", "429", "{}", "many"},
                {"/http", "500", "{}", "http"},
                {"/text", "200", "<html>busy</html>", "answer"},
                {"/shape", "200", "{\"recs\":[],\"seq\":3}", "answer"},
        };
        // A bare server that answers each listed path with its status and body; a path not in the
        // table gets no response headers before close.
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", ex -> {
            // Drains the request body before any reply is written.
            ex.getRequestBody().readAllBytes();
            for (String[] c : odd) {
                if (!c[0].equals(ex.getRequestURI().getPath())) continue;
                byte[] b = c[2].getBytes(StandardCharsets.UTF_8);
                // The exact body length is declared, so the client reads precisely these bytes.
                ex.sendResponseHeaders(Integer.parseInt(c[1]), b.length);
                ex.getResponseBody().write(b);
            }
            ex.close();
        });
        fake.start();
        HttpServer stub = SyncServer.start(0, KEY);
        String stubUrl = "http://127.0.0.1:" + stub.getAddress().getPort();
        try {
            // Each odd answer must map to its own code: 429 to many, 500 to http, and both an HTML
            // body and an unexpected JSON shape to answer.
            for (String[] c : odd) {
                assertFails(c[3], "http://127.0.0.1:" + fake.getAddress().getPort() + c[0], KEY, new JSONObject());
            }
            // The real stub server with a wrong key must give key, not a generic http code.
            assertFails("key", stubUrl, "wrong-key-1", new JSONObject());
            // One record whose name alone is SyncServer.MAX_BODY characters makes the request
            // larger than that limit, so it must be refused as big.
            JSONObject huge = new JSONObject().put("i_aaaaaaaaaaaa",
                    new JSONObject().put("k", "i").put("u", 1).put("n", "x".repeat(SyncServer.MAX_BODY)));
            assertFails("big", stubUrl, KEY, huge);
        } finally {
            fake.stop(0);
            stub.stop(0);
        }
    }

    @Test
    public void pairingCodesRoundTripAndRefuseGarbage() {
        // Slash, plus, equals, space, quotes and a non-ASCII letter check that the key survives
        // the round trip unchanged.
        String key = "k/+= \"é\"";
        String code = Pairing.make("https://localhost/sync", key, "shopping");
        // Pasted with white space around it and a line break in the middle, as chat apps wrap it.
        Pairing.Code c = Pairing.parse("  \n" + code.substring(0, 9) + "\n" + code.substring(9) + " \t");
        assertEquals("https://localhost/sync", c.url);
        assertEquals(key, c.key);
        assertEquals("shopping", c.app);
        // Another app's code still parses, so SettingsScreen can name it as such.
        assertEquals("todo", Pairing.parse(Pairing.make("http://127.0.0.1:8080", KEY, "todo")).app);

        // Each malformed input must give null rather than throw: text of another form, a payload
        // that is not Base64, Base64 that is not JSON, a non-HTTP address, and an empty key.
        assertNull(Pairing.parse("hello"));
        assertNull(Pairing.parse("shop1:%%%"));
        assertNull(Pairing.parse("shop1:" + Base64.getUrlEncoder().encodeToString("not json".getBytes())));
        assertNull(Pairing.parse(Pairing.make("ftp://localhost", KEY, "shopping")));
        assertNull(Pairing.parse(Pairing.make("http://localhost", "", "shopping")));
    }

    @Test
    public void addressesMustBeHttpWithAHost() {
        // Surrounding spaces are tolerated. The rejected cases below are a non-HTTP scheme, an
        // empty host, a missing scheme, a space in the host, and a port above 65535.
        assertTrue(Pairing.validUrl(" https://localhost/sync "));
        assertTrue(Pairing.validUrl("http://127.0.0.1:8080"));
        assertFalse(Pairing.validUrl("ftp://localhost"));
        assertFalse(Pairing.validUrl("http://"));
        assertFalse(Pairing.validUrl("localhost:8080"));
        assertFalse(Pairing.validUrl("http://local host"));
        assertFalse(Pairing.validUrl("http://localhost:99999"));
        // Both the spaces and the two trailing slashes are removed.
        assertEquals("https://localhost/sync", Pairing.baseUrl("  https://localhost/sync//  "));
    }

    /**
     * Passes only if Net.post throws Net.Fail carrying exactly this code. A successful post fails
     * the test, and any other IOException becomes an assertion failure with that exception as its
     * cause.
     */
    private static void assertFails(String code, String url, String key, JSONObject recs) {
        try {
            Net.post(url, key, 0, recs);
            fail("expected " + code);
        } catch (Net.Fail e) {
            assertEquals(code, e.code);
        } catch (IOException e) {
            throw new AssertionError("expected " + code, e);
        }
    }

    /** Makes the named phone's file the live shopping.json (saving the other's aside) and loads it. */
    private Data phone(String name) throws IOException {
        // The live file is saved and moved aside only when a phone is already active, so the first
        // call keeps whatever live file exists.
        File dir = ctx.getFilesDir();
        File live = new File(dir, Store.FILE);
        if (phone != null) {
            Store.save(ctx);
            Files.move(live.toPath(), new File(dir, phone).toPath(), REPLACE_EXISTING);
        }
        // Resetting Store makes the next data call load from disk instead of returning the
        // previous phone's data.
        Store.resetForTest();
        File mine = new File(dir, name);
        // A name seen for the first time has no saved copy, so after a switch it starts with no
        // live file at all.
        if (mine.exists()) Files.move(mine.toPath(), live.toPath(), REPLACE_EXISTING);
        phone = name;
        return Store.data(ctx);
    }

    /** Syncs the live phone the way the app does and returns whether it succeeded. */
    private boolean sync() throws InterruptedException {
        Boolean[] ok = {null};
        // The callback receives success, message and a changed flag; only success is kept.
        SyncRunner.run(ctx, (good, msg, changed) -> ok[0] = good);
        return await(ok);
    }

    /** Runs the main looper until the sync's callback has set ok, and returns it. */
    private static boolean await(Boolean[] ok) throws InterruptedException {
        // The network runs on Lib.BG and the outcome is posted to the paused main looper. A count,
        // not the clock, bounds the wait, since Robolectric's clock stands still.
        for (int i = 0; i < 1000 && ok[0] == null; i++) {
            // Each round runs whatever the background thread has posted so far, then sleeps to
            // give it time to post more, for about ten seconds of sleeping in total.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails with a clear message after 1000 empty rounds, rather than throwing when a null is
        // unboxed.
        assertNotNull("sync did not finish", ok[0]);
        return ok[0];
    }
}
