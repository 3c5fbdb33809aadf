/*
 * A small sync server that stands in for the real one, for trying the app and for tests. It keeps
 * everything in memory (a restart forgets it all) and speaks the protocol of app.shopping.Net: one
 * JSON POST {"key", "since", "recs"} answered with {"recs", "seq"}. Run with only the JDK:
 *     java stubs/SyncServer.java PORT KEY
 * It listens on 127.0.0.1:PORT, any path; a phone on USB reaches it after
 * `adb reverse tcp:PORT tcp:PORT` as http://127.0.0.1:PORT. Tests call start(0, key).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;

public final class SyncServer {
    /** Bodies past this many bytes are refused with 413. */
    public static final int MAX_BODY = 1 << 20;

    private final String key;
    private final Map<String, Obj> recs = new LinkedHashMap<>();
    private long seq;

    private SyncServer(String key) { this.key = key; }

    public static void main(String[] args) throws IOException {
        if (args.length != 2 || args[1].isEmpty()) throw new IllegalArgumentException("arguments: PORT KEY");
        HttpServer s = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("sync stub on http://127.0.0.1:" + s.getAddress().getPort());
    }

    /** Starts on 127.0.0.1; port 0 takes a free one (see getAddress()). Stop it with stop(0). */
    public static HttpServer start(int port, String key) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.createContext("/", new SyncServer(key)::handle);
        s.start();
        return s;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            InputStream in = ex.getRequestBody();
            byte[] body = in.readNBytes(MAX_BODY + 1);
            // Read to the end even past the cap, so the client gets to send it all and sees the 413.
            in.transferTo(OutputStream.nullOutputStream());
            Object req = Json.parse(new String(body, StandardCharsets.UTF_8));
            if (body.length > MAX_BODY) reply(ex, 413, "{}");
            else if (!(req instanceof Obj o) || !(o.get("since") instanceof BigDecimal n)
                    || !(o.get("recs") instanceof Obj pushed)) reply(ex, 400, "{}");
            else if (!key.equals(o.get("key"))) reply(ex, 401, "{}");
            else reply(ex, 200, exchange(n.longValue(), pushed));
        }
    }

    /** Stores the pushed records, then answers with every record changed after since. */
    private synchronized String exchange(long since, Obj pushed) {
        for (Map.Entry<String, Object> e : pushed.entrySet()) {
            // The app's ids are letters, digits and "_", so they go into the answer unescaped.
            if (!(e.getValue() instanceof Obj r) || !e.getKey().matches("\\w+")) continue;
            Obj old = recs.get(e.getKey());
            // The newest u wins, as in Data.applyRemote. A copy of the stored record, in any key
            // order, is no change and gets no new number.
            if (old != null && (r.u() < old.u() || r.u() == old.u() && r.equals(old))) continue;
            r.seq = ++seq;
            recs.put(e.getKey(), r);
        }
        StringJoiner out = new StringJoiner(",", "{\"recs\":{", "},\"seq\":" + seq + "}");
        recs.forEach((id, r) -> { if (r.seq > since) out.add('"' + id + "\":" + r.raw); });
        return out.toString();
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
    }

    /** A JSON object with its source text, which the answer sends back, and its change number. */
    private static final class Obj extends LinkedHashMap<String, Object> {
        String raw;
        long seq;
        long u() { return get("u") instanceof BigDecimal n ? n.longValue() : 0; }
    }

    /** Just enough JSON for the app's flat records: no arrays, and numbers are BigDecimal. */
    private static final class Json {
        private final String s;
        private int i;
        private Json(String s) { this.s = s; }

        /** The value in the text, or null when the text is not JSON this reader knows. */
        static Object parse(String text) {
            try { return new Json(text).value(); } catch (RuntimeException e) { return null; }
        }

        /** Skips white space, then takes c if it comes next. */
        private boolean eat(char c) {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i < s.length() && s.charAt(i) == c && ++i > 0;
        }
        private void need(char c) { if (!eat(c)) throw new IllegalArgumentException(c + " expected at " + i); }

        private Object value() {
            eat(' ');   // only to skip white space, so that start is where the value begins
            int start = i;
            if (eat('{')) {
                Obj m = new Obj();
                if (!eat('}')) {
                    do { String k = string(); need(':'); m.put(k, value()); } while (eat(','));
                    need('}');
                }
                m.raw = s.substring(start, i);
                return m;
            }
            if (s.startsWith("\"", i)) return string();
            for (String w : new String[] {"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            return new BigDecimal(s.substring(start, i));   // NumberFormatException when not a number
        }

        private String string() {
            need('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c == '\\') {
                    int at = "bfnrtu".indexOf(c = s.charAt(i++));
                    if (at == 5) { c = (char) Integer.parseInt(s.substring(i, i + 4), 16); i += 4; }
                    else if (at >= 0) c = "\b\f\n\r\t".charAt(at);
                }
                b.append(c);
            }
            return b.toString();
        }
    }
}
