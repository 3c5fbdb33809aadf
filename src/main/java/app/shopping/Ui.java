/*
 * Factory helpers that build the app's views in code, on a fixed dark palette. Sizes go through
 * dp(), which multiplies the device density by the shared zoom factor scale. Corner radii use
 * dpFixed() and ignore the zoom. Most widgets start from text() and get a rounded ripple
 * background from pressable(). Larger pieces such as button, chip and badge are built from those
 * two. Choice and Stepper are small stateful controls: Choice rebuilds its chips when one is
 * tapped, and Stepper holds a clamped integer and tells its owner when it changes.
 */
package app.shopping;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/** Tiny view factory so screens stay readable. Dark theme, scalable density. */
final class Ui {

    /**
     * Colours are parsed once, when the class loads, and kept as ARGB ints.
     */
    static final int BG      = Color.parseColor("#0F1419");
    static final int CARD    = Color.parseColor("#1B232C");
    static final int CARD_OFF= Color.parseColor("#151B22");
    static final int BTN     = Color.parseColor("#2A3440");
    static final int TEXT    = Color.parseColor("#E8EAED");
    static final int DIM     = Color.parseColor("#9AA5B1");
    static final int ACCENT  = Color.parseColor("#64B5F6");
    static final int GOOD    = Color.parseColor("#4CD98A");
    static final int WARN    = Color.parseColor("#FFB300");
    static final int BAD     = Color.parseColor("#FF7A7A");

    /** Global zoom factor applied to dp and text sizes (1.0 normal). */
    static float scale = 1f;

    private Ui() {}

    /** dp → px, honouring the density *and* the zoom setting. */
    static int dp(Context c, float dp) {
        // For example, with scale 1.2 and density 2.0, 16dp gives 38.4, which rounds to 38 pixels.
        return Math.round(scale * dp * c.getResources().getDisplayMetrics().density);
    }

    /** Raw dp→px with no zoom applied. */
    static int dpFixed(Context c, float dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable round(int color, float radiusDp, Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        // Radii use dpFixed, so corner rounding stays the same at any zoom.
        g.setCornerRadius(dpFixed(c, radiusDp));
        return g;
    }

    static View pressable(View v, int color, float radiusDp, Context c) {
        android.graphics.drawable.Drawable content = round(color, radiusDp, c);
        // The ripple is a translucent white, drawn over a rounded shape filled with the given
        // colour.
        v.setBackground(new android.graphics.drawable.RippleDrawable(
                ColorStateList.valueOf(Color.parseColor("#44FFFFFF")), content, null));
        // This makes the view react to touches even before a click listener is attached.
        v.setClickable(true);
        return v;
    }

    static TextView text(Context c, CharSequence s, float sp, int color, boolean bold) {
        TextView t = new TextView(c);
        t.setText(s);
        // The size is in sp and multiplied by scale, so text zooms along with dp().
        t.setTextSize(scale * sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
        return t;
    }

    static LinearLayout.LayoutParams lp(int w, int h, float weight) {
        return new LinearLayout.LayoutParams(w, h, weight);
    }

    static LinearLayout.LayoutParams lpMargin(Context c, int w, int h, float weight,
                                              int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h, weight);
        // Margins are given in dp and converted with dp(), so they scale with the zoom. The width
        // and height are used as raw values: either layout constants (-1, -2) or pixels.
        p.setMargins(dp(c, l), dp(c, t), dp(c, r), dp(c, b));
        return p;
    }

    /** Flat rounded button. */
    static TextView button(Context c, CharSequence label, int bg, int fg,
                           View.OnClickListener click) {
        TextView t = text(c, label, 15, fg, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        t.setMinHeight(dp(c, 44));
        pressable(t, bg, 10, c);
        t.setOnClickListener(click);
        return t;
    }

    /** Tintable icon. */
    static ImageView icon(Context c, int res, int color) {
        ImageView v = new ImageView(c);
        v.setImageResource(res);
        v.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        return v;
    }

    /** Round icon button (≥44dp) — used in headers. */
    static LinearLayout iconButton(Context c, int res, int sizeDp, View.OnClickListener click) {
        LinearLayout l = new LinearLayout(c);
        l.setGravity(Gravity.CENTER);
        l.addView(icon(c, res, TEXT), new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        pressable(l, Color.TRANSPARENT, 22, c);
        l.setOnClickListener(click);
        l.setMinimumWidth(dp(c, 44));
        l.setMinimumHeight(dp(c, 44));
        return l;
    }

    /** Pill chip for filters/choices. */
    static TextView chip(Context c, CharSequence label, boolean on, View.OnClickListener click) {
        // A selected chip shows bold black text on the accent colour, and an unselected one shows
        // normal text on the button colour.
        TextView t = text(c, label, 14, on ? Color.BLACK : TEXT, on);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setPadding(dp(c, 10), dp(c, 8), dp(c, 10), dp(c, 8));
        t.setMinHeight(dp(c, 40));
        pressable(t, on ? ACCENT : BTN, 20, c);
        t.setOnClickListener(click);
        return t;
    }

    /** A card row container. */
    static LinearLayout card(Context c, int color) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(dp(c, 14), dp(c, 10), dp(c, 14), dp(c, 10));
        pressable(l, color, 12, c);
        return l;
    }

    /** The first character of the person's name, upper-cased, or "?" when there is none. */
    static String badgeText(Data.Member p) {
        // Names that are null, empty or only spaces give "?".
        if (p == null || p.name.trim().isEmpty()) return "?";
        String s = p.name.trim();
        // offsetByCodePoints finds where the first whole code point ends, so a character built
        // from a surrogate pair stays intact. For example, " ana " trims to "ana" and gives "A".
        int cp = s.offsetByCodePoints(0, 1);
        return s.substring(0, cp).toUpperCase(java.util.Locale.ROOT);
    }

    /** Blend a base colour toward a hex colour by the given amount. */
    static int tint(int base, String colour, float amount) {
        // An unreadable colour string falls back to base, so the blend then returns base
        // unchanged.
        if (colour == null || colour.isEmpty()) return base;
        int c = parseColor(colour, base);
        // Each channel moves linearly from base toward c. For example, a base red of 0, a target
        // red of 200 and an amount of 0.25 give 50. Alpha is not kept: Color.rgb returns an opaque
        // colour.
        int r = Math.round(Color.red(base) + (Color.red(c) - Color.red(base)) * amount);
        int g = Math.round(Color.green(base) + (Color.green(c) - Color.green(base)) * amount);
        int b = Math.round(Color.blue(base) + (Color.blue(c) - Color.blue(base)) * amount);
        return Color.rgb(r, g, b);
    }

    static int parseColor(String s, int fallback) {
        // Any exception from Color.parseColor, such as one from a badly formed string, gives the
        // fallback instead.
        try { return Color.parseColor(s); } catch (Exception e) { return fallback; }
    }

    /** A person's circular badge — first letter on their colour. */
    static TextView badge(Context c, Data.Member p, int sizeDp) {
        // The minimum width and height are both sizeDp. When the letter fits inside them, half
        // that size as the radius gives round ends.
        TextView t = text(c, badgeText(p), 15, Color.BLACK, true);
        t.setGravity(Gravity.CENTER);
        t.setMinWidth(dp(c, sizeDp));
        t.setMinHeight(dp(c, sizeDp));
        int col = (p != null) ? parseColor(p.color, ACCENT) : ACCENT;
        pressable(t, col, sizeDp / 2f, c);
        return t;
    }

    /** Header bar: optional back arrow, title, then any number of action views. */
    static LinearLayout header(MainActivity a, CharSequence title, boolean back, View... actions) {
        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // Without a back arrow the title needs the wider 16dp left inset. With one, the arrow
        // button brings its own touch area.
        head.setPadding(dp(a, back ? 4 : 16), dp(a, 8), dp(a, 8), dp(a, 4));
        if (back) {
            head.addView(iconButton(a, R.drawable.ic_back_arrow, 24, v -> a.onBackPressed()),
                    lp(-2, -2, 0));
        }
        TextView t = text(a, title, 20, TEXT, true);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        // Weight 1 lets the title take the spare width, which pushes every action to the right
        // edge. Long titles are cut off with an ellipsis.
        head.addView(t, lp(0, -2, 1f));
        for (View v : actions) head.addView(v, lp(-2, -2, 0));
        return head;
    }

    /** A text-glyph header button (44dp) for actions without a suitable icon. */
    static TextView headButton(Context c, String s, View.OnClickListener click) {
        TextView t = text(c, s, 20, TEXT, true);
        t.setGravity(Gravity.CENTER);
        t.setMinWidth(dp(c, 44));
        t.setMinHeight(dp(c, 44));
        pressable(t, Color.TRANSPARENT, 22, c);
        t.setOnClickListener(click);
        return t;
    }

    /** Vertical scroller content container. */
    static ScrollView scroll(Context c, View child) {
        ScrollView sv = new ScrollView(c);
        // The child matches the scroller's width and grows to its content height, so only vertical
        // scrolling happens.
        sv.addView(child, new FrameLayout.LayoutParams(-1, -2));
        return sv;
    }

    static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(dp(c, 16), 0, dp(c, 16), dp(c, 24));
        return l;
    }

    static TextView heading(Context c, CharSequence s) {
        TextView t = text(c, s, 16, ACCENT, true);
        t.setPadding(0, dp(c, 18), 0, dp(c, 4));
        return t;
    }

    static TextView note(Context c, CharSequence s) {
        return text(c, s, 13, DIM, false);
    }

    /** A labelled on/off toggle built from two chips. */
    static Choice onOff(Context c, boolean on, java.util.function.Consumer<Boolean> set) {
        // The chips store "1" and "0", and the callback turns them back into a boolean. A null
        // setter leaves the chips with no callback.
        return new Choice(c, java.util.Arrays.asList(c.getString(R.string.on), c.getString(R.string.off)),
                java.util.Arrays.asList("1", "0"), on ? "1" : "0",
                set == null ? null : v -> set.accept(v.equals("1")));
    }

    /** Single-choice chip row. Stores the chosen value. */
    static final class Choice extends HorizontalScrollView {
        private final List<String> labels, values;
        /**
         * Package-visible so that owners can read the current choice at any time. It can hold a
         * value that matches no chip, in which case no chip is highlighted.
         */
        String value;
        private final java.util.function.Consumer<String> on;
        private final LinearLayout row;

        Choice(Context c, List<String> labels, List<String> values, String value,
               java.util.function.Consumer<String> on) {
            super(c);
            this.labels = labels;
            this.values = values;
            this.value = value;
            this.on = on;
            setHorizontalScrollBarEnabled(false);
            row = new LinearLayout(c);
            addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            build();
        }

        private void build() {
            row.removeAllViews();
            for (int i = 0; i < labels.size(); i++) {
                // Values are read by the label index, so values needs at least as many entries as
                // labels. If two chips share a value, both are highlighted.
                String v = values.get(i);
                row.addView(chip(getContext(), labels.get(i), v.equals(value), x -> {
                    value = v;
                    build();
                    if (on != null) on.accept(v);
                }), lpMargin(getContext(), -2, -2, 0, 0, 0, 6, 0));
            }
        }
    }

    /** A −/+ stepper row showing a value in a unit, clamped to [min,max] in steps. */
    static final class Stepper extends LinearLayout {
        /**
         * The starting value is stored as given and is not clamped. Only button presses are kept
         * within [min, max].
         */
        int value;
        private final int min, max, step;
        private final String unit;
        private final TextView val;
        private final Runnable onChange;

        Stepper(Context c, CharSequence label, int value, int min, int max, int step,
                String unit, Runnable onChange) {
            super(c);
            this.value = value;
            this.min = min;
            this.max = max;
            this.step = step;
            this.unit = unit;
            this.onChange = onChange;
            setGravity(Gravity.CENTER_VERTICAL);
            addView(text(c, label, 15, TEXT, false), lp(0, -2, 1f));
            addView(button(c, "−", BTN, TEXT, v -> change(-this.step)), lp(dp(c, 48), -2, 0));
            val = text(c, "", 15, TEXT, true);
            val.setGravity(Gravity.CENTER);
            addView(val, lp(dp(c, 84), -2, 0));
            addView(button(c, "+", BTN, TEXT, v -> change(this.step)), lp(dp(c, 48), -2, 0));
            show();
        }

        private void change(int delta) {
            // For example, with value 95, max 100 and step 10, + gives 100. A second + leaves it
            // at 100, so the method returns early and onChange is not called.
            int n = Math.max(min, Math.min(max, value + delta));
            if (n == value) return;
            value = n;
            show();
            if (onChange != null) onChange.run();
        }

        private void show() {
            // unit is used as a format pattern that receives the value as its integer argument, so
            // it should hold a matching specifier, as in "%d min".
            val.setText(String.format(java.util.Locale.getDefault(), unit, value));
        }
    }
}
