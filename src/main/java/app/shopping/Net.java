package app.shopping;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sync transport: one JSON POST per exchange. The request body is {"key", "since", "recs"};
 * a good answer is {"recs": id -> record, "seq": new cursor}. Every failure is an IOException,
 * and the ones with a known cause carry a code that SyncRunner.describe turns into a message.
 */
final class Net {
    private Net() {}

    static final int CONNECT_MS = 15_000, READ_MS = 30_000;

    /** A failure with a known cause: "key", "big", "many", "http" or "answer". */
    static class Fail extends IOException {
        final String code;

        Fail(String code) {
            super(code);
            this.code = code;
        }
    }

    static JSONObject post(String url, String key, long since, JSONObject recs) throws IOException {
        // The key goes in the body, not in a header: a header value with a line break would throw
        // IllegalArgumentException instead of an IOException.
        byte[] body = ("{\"key\":" + JSONObject.quote(key) + ",\"since\":" + since
                + ",\"recs\":" + recs + "}").getBytes(StandardCharsets.UTF_8);
        HttpURLConnection c = null;
        try {
            URLConnection uc = new URL(url).openConnection();
            if (!(uc instanceof HttpURLConnection)) throw new IOException("not an http address");
            c = (HttpURLConnection) uc;
            // Without timeouts a server that accepts and then goes silent holds the single
            // background thread, and every later job queued behind it, forever.
            c.setConnectTimeout(CONNECT_MS);
            c.setReadTimeout(READ_MS);
            // A redirected POST is not replayed in streaming mode; reported as "http" instead.
            c.setInstanceFollowRedirects(false);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(body.length);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
            int code = c.getResponseCode();
            if (code == 401 || code == 403) throw new Fail("key");
            if (code == 413) throw new Fail("big");
            if (code == 429) throw new Fail("many");
            if (code / 100 != 2) throw new Fail("http");
            JSONObject ans;
            try {
                ans = new JSONObject(read(c.getInputStream()));
            } catch (JSONException e) {
                throw new Fail("answer");
            }
            // Sync.pull would quietly treat a missing part as "nothing new", so a wrong shape is
            // refused here rather than taken as an empty answer.
            if (ans.optJSONObject("recs") == null || !(ans.opt("seq") instanceof Number)) {
                throw new Fail("answer");
            }
            return ans;
        } catch (RuntimeException e) {
            // SyncRunner's background task catches only IOException; anything else would end the
            // task silently and leave the runner marked as running.
            throw new IOException(e);
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** InputStream.readAllBytes needs API 33, so the answer is read by hand. */
    private static String read(InputStream in) throws IOException {
        try (InputStream i = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = i.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
