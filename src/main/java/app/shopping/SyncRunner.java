package app.shopping;

import android.content.Context;

import java.io.IOException;

import org.json.JSONObject;

final class SyncRunner {
    private SyncRunner() {}

    private static boolean running;

    /** Are adresă și cheie de server. */
    static boolean configured(Data d) {
        return !d.syncUrl.isEmpty() && !d.syncKey.isEmpty();
    }

    static boolean running() {
        return running;
    }

    /** Mesajul de eroare pe limba telefonului. */
    static String describe(Context ctx, Exception e) {
        if (e instanceof Net.Fail) {
            switch (((Net.Fail) e).code) {
                case "big":
                    return ctx.getString(R.string.sync_err_big);
                case "many":
                    return ctx.getString(R.string.sync_err_many);
                case "key":
                    return ctx.getString(R.string.sync_err_key);
                case "http":
                    return ctx.getString(R.string.sync_err_http);
                case "answer":
                    return ctx.getString(R.string.sync_err_answer);
                default:
                    return ctx.getString(R.string.sync_err_net);
            }
        }
        return ctx.getString(R.string.sync_err_net);
    }

    /**
     * Sincronizarea întreagă: tragi, trimiți, iar tragi. Rețeaua merge pe fundal,
     * datele se ating doar pe MAIN. Callback-ul poate lipsi.
     */
    static void run(Context ctx, final Done done) {
        final Context app = ctx.getApplicationContext();
        final Data d = Store.data(app);

        if (!configured(d)) {
            if (done != null) done.done(false, app.getString(R.string.sync_not_set), false);
            return;
        }
        if (running) {
            return; // deja pornit
        }

        // The flag is cleared only by finish, fail or restarted (the server changed). Any new
        // exit path must clear it, or later runs are ignored.
        running = true;

        final String url = d.syncUrl;
        final String key = d.syncKey;
        // Captured here so the background thread never reads Data. The network sees the settings
        // as they were at start.
        final long sinceAtStart = d.since;

        Lib.BG.execute(() -> {
            try {
                // 1) primul pas — doar ce e de primit; nimic de trimis
                final JSONObject srv1 = Net.post(url, key, sinceAtStart, new JSONObject());
                Lib.MAIN.post(() -> step2(app, d, url, key, srv1, done));
            } catch (IOException e) {
                Lib.MAIN.post(() -> fail(app, d, e, done));
            }
        });
    }

    /** Trimitere, apoi confirmare, apoi terminat. Datele se ating doar pe MAIN. */
    private static void step2(Context app, Data d, String url, String key, JSONObject srv1, Done done) {
        try {
            // Dacă serverul s-a schimbat între timp, răspunsul nu se mai aplică
            if (restarted(app, d, url, key, done)) return;
            Data.Applied acc = Sync.pull(d, srv1);
            final JSONObject pending = Sync.makePush(d);
            if (pending.length() == 0) {
                finish(app, d, acc, 0, done);
                return;
            }
            // This is the cursor after the first answer was applied, so the second request asks
            // only for newer changes.
            final long since1 = d.since; // cursorul după primul pas
            Lib.BG.execute(() -> {
                try {
                    final JSONObject srv2 = Net.post(url, key, since1, pending);
                    Lib.MAIN.post(() -> {
                        try {
                            // The same holds for the second answer: the queue stays for the new server.
                            if (restarted(app, d, url, key, done)) return;
                            // Abia aici coada se golește — a plecat și serverul a răspuns.
                            Sync.commit(d, pending);
                            Sync.add(acc, Sync.pull(d, srv2));
                            finish(app, d, acc, pending.length(), done);
                        } catch (RuntimeException e) {
                            // Wrapped so fail gets an IOException. describe shows the generic
                            // network message for anything that is not Net.Fail.
                            fail(app, d, new IOException(e), done);
                        }
                    });
                } catch (IOException e) {
                    Lib.MAIN.post(() -> fail(app, d, e, done));
                }
            });
        } catch (Exception e) {
            fail(app, d, e instanceof IOException ? (IOException) e : new IOException(e), done);
        }
    }

    /** If the server changed since the run began, starts the run again with the new settings, so
     *  its end still reaches the callback. */
    private static boolean restarted(Context app, Data d, String url, String key, Done done) {
        if (url.equals(d.syncUrl) && key.equals(d.syncKey)) return false;
        running = false;
        run(app, done);
        return true;
    }

    private static void finish(Context app, Data d, Data.Applied acc, int sent, Done done) {
        running = false;
        // syncAt is set only on success. fail leaves the last good time unchanged.
        d.syncAt = System.currentTimeMillis();
        d.syncMsg = app.getString(R.string.sync_ok, sent, acc.added + acc.changed, acc.removed);
        Store.save(app);
        // Alarmele se reprogramează doar dacă a venit ceva nou.
        boolean changed = acc.added + acc.changed + acc.removed > 0;
        if (changed) Alarms.reschedule(app);
        if (done != null) done.done(true, d.syncMsg, changed);
    }

    private static void fail(Context app, Data d, Exception e, Done done) {
        running = false;
        d.syncMsg = describe(app, e);
        Store.save(app);
        if (done != null) done.done(false, d.syncMsg, false);
    }

    /** Host-ul adresei, pentru afișare. */
    static String serverLabel(Data d) {
        if (!configured(d)) return "";
        String u = d.syncUrl.replaceFirst("^[a-zA-Z]+://", "");
        int cut = u.indexOf('/');
        return cut > 0 ? u.substring(0, cut) : u;
    }

    /** Server nou: cursorul pe zero și, dacă există adresă, tot ce e local se retrimite. */
    static void setServer(Data d, String url, String key) {
        d.syncUrl = url;
        d.syncKey = key;
        d.since = 0;
        d.syncAt = 0;
        d.syncMsg = "";
        d.dirty.clear();
        if (!url.isEmpty()) d.dirty.addAll(d.recs.keySet());
    }

    interface Done {
        void done(boolean ok, String msg, boolean changed);
    }
}
