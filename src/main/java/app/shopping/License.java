/*
 * Loads LICENSE.txt from the app's assets as UTF-8, replaces the contact placeholder with a string
 * resource, and shows the result in a dark, scrollable dialog with selectable text.
 */
package app.shopping;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The terms-of-use text, read from the bundled asset, and the dialog that shows it.
 */
final class License {

    private License() {
    }

    static String text(Context c) {
        // The whole asset is read in 4096-byte chunks. Any exception returns "", so the dialog
        // shows an empty body instead of failing.
        try (InputStream in = c.getAssets().open("LICENSE.txt")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            // Bytes are decoded only after all chunks are collected, so a multibyte UTF-8
            // character split across two chunks still decodes whole.
            return new String(out.toByteArray(), StandardCharsets.UTF_8)
                    .replace("{CONTACT}", c.getString(R.string.contact_email));
        } catch (Exception e) {
            return "";
        }
    }

    static void show(final Activity a) {
        TextView t = new TextView(a);
        t.setText(text(a));
        t.setTextSize(15);
        t.setTextColor(Color.parseColor("#E0E0E0"));
        t.setLineSpacing(0, 1.15f);
        t.setTextIsSelectable(true);
        // 20dp becomes pixels through the screen density: at density 2.0 the sides get 40px and
        // the top and bottom 20px.
        int pad = Math.round(20 * a.getResources().getDisplayMetrics().density);
        t.setPadding(pad, pad / 2, pad, pad / 2);
        ScrollView sv = new ScrollView(a);
        sv.addView(t);
        new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("Terms of use")
                .setView(sv)
                .setPositiveButton(a.getString(android.R.string.ok), null)
                .show();
    }

}
