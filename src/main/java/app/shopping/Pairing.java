package app.shopping;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pairing codes: a sync address and key packed into one line that a person copies to another
 * phone. The form is "shop1:" followed by unpadded base64url of {"u": url, "k": key, "a": app}.
 */
final class Pairing {
    private Pairing() {}

    private static final String PREFIX = "shop1:";

    static final class Code {
        String url, key, app;
    }

    static String make(String url, String key, String app) {
        String json = "{\"u\":" + JSONObject.quote(url) + ",\"k\":" + JSONObject.quote(key)
                + ",\"a\":" + JSONObject.quote(app) + "}";
        return PREFIX + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /** The code in the text, or null when it is not one. A missing app tag reads as "". */
    static Code parse(String text) {
        if (text == null) return null;
        // Chat apps may wrap a long code, and the code itself has no white space, so all of it is
        // dropped, not only the ends.
        String s = text.replaceAll("\\s+", "");
        if (!s.startsWith(PREFIX)) return null;
        try {
            JSONObject o = new JSONObject(new String(
                    Base64.getUrlDecoder().decode(s.substring(PREFIX.length())), StandardCharsets.UTF_8));
            Object u = o.opt("u"), k = o.opt("k"), a = o.opt("a");
            // The caller connects to what comes back, so the address and key are checked here.
            if (!(u instanceof String) || !validUrl((String) u)) return null;
            if (!(k instanceof String) || ((String) k).isEmpty()) return null;
            if (a != null && !(a instanceof String)) return null;
            Code c = new Code();
            c.url = (String) u;
            c.key = (String) k;
            c.app = a == null ? "" : (String) a;
            return c;
        } catch (JSONException | IllegalArgumentException e) {
            return null;   // not base64url, or not a JSON object
        }
    }

    /** An http or https address with a host (and a port that fits, if one is given). */
    static boolean validUrl(String url) {
        if (url == null) return false;
        try {
            URI u = new URI(url.trim());
            String scheme = u.getScheme();
            // getHost is null for "http://" and for authorities that are not host[:port].
            return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                    && u.getHost() != null && !u.getHost().isEmpty() && u.getPort() <= 65535;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /** The address trimmed and without trailing slashes, so one server has one spelling. */
    static String baseUrl(String url) {
        String s = url.trim();
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '/') end--;
        return s.substring(0, end);
    }
}
