package app.shopping;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Static helpers for one sync round. Callers own the threading; nothing here locks Data.
 */
final class Sync {
    private Sync() {}

    /** Transportul: trimite cursorul și rândurile de împins, întoarce răspunsul serverului. */
    interface Post {
        JSONObject post(long since, JSONObject body) throws IOException;
    }

    static final class Result {
        int sent;
        Data.Applied applied = new Data.Applied();
    }

    /** Aplică ce a venit de la server, curăță ce a expirat și mută cursorul. */
    static Data.Applied pull(Data d, JSONObject ans) {
        Data.Applied st = d.applyRemote(ans == null ? null : ans.optJSONObject("recs"));
        d.prune(Data.now());
        // Without "seq" the cursor stays put. A missing or unreadable value also keeps the old
        // cursor.
        if (ans != null && ans.has("seq")) {
            d.since = ans.optLong("seq", d.since);
        }
        return st;
    }

    /** Rândurile modificate local, în ordinea id-urilor, copiate ca să nu se schimbe sub noi. */
    static JSONObject makePush(Data d) {
        JSONObject out = new JSONObject();
        List<String> ids = new ArrayList<>(d.dirty);
        Collections.sort(ids);
        try {
            for (String id : ids) {
                JSONObject rec = d.recs.get(id);
                if (rec != null) {
                    // Copied through toString so later local edits cannot change what commit
                    // compares against.
                    out.put(id, new JSONObject(rec.toString()));
                }
            }
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Scoate din coadă doar rândurile care n-au mai fost modificate după trimitere. */
    static void commit(Data d, JSONObject sent) {
        Iterator<String> it = sent.keys();
        while (it.hasNext()) {
            String id = it.next();
            JSONObject cur = d.recs.get(id);
            JSONObject s = sent.optJSONObject(id);
            // A row is dequeued only if its "u" still matches what was sent. A row edited after
            // makePush keeps its mark and goes out next round.
            if (cur != null && s != null && cur.optLong("u") == s.optLong("u")) {
                d.dirty.remove(id);
            }
        }
    }

    static void add(Data.Applied to, Data.Applied more) {
        to.added += more.added;
        to.changed += more.changed;
        to.removed += more.removed;
    }

    /** Sincronizarea întreagă pe un singur fir: tragi, trimiți, iar tragi. */
    static Result sync(Data d, Post post) throws IOException {
        Result r = new Result();
        // The first exchange sends an empty body, so only remote changes are applied.
        r.applied = pull(d, post.post(d.since, new JSONObject()));
        JSONObject push = makePush(d);
        if (push.length() > 0) {
            JSONObject ans = post.post(d.since, push);
            // Runs only when post returned. If it throws, every row stays dirty and is resent.
            commit(d, push);
            add(r.applied, pull(d, ans));
        }
        r.sent = push.length();
        return r;
    }
}
