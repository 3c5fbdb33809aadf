/*
 * Launches the app's launcher activity under Robolectric, drawing with native graphics on a 400 by
 * 800 dp xhdpi screen. For each of the five tab labels, in order, it finds the label, clicks its
 * parent and drains the main looper. It then prints every shown text in the window and writes the
 * decor view to a numbered PNG. find picks the view to tap and collect gathers the printed text,
 * both by walking the view tree depth first.
 */
package app.shopping;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, through the manifest's launcher intent, then taps each tab,
 * prints the text it shows and draws it to target/screens/tab-N.png. Not a test: the README's
 * start command runs it (mvn -q test -Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        // The launch intent names the activity only as a class-name string, so the class is loaded
        // by that name; asSubclass throws if that class is not an Activity.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(main, launch).setup().get();
        File dir = new File("target/screens");
        // Creates target/screens and any missing parents; an existing folder is left as it is.
        dir.mkdirs();
        String[] tabs = {c.getString(R.string.tab_shopping), c.getString(R.string.tab_things),
                c.getString(R.string.tab_todo), c.getString(R.string.tab_stores), c.getString(R.string.settings)};
        for (int t = 0; t < tabs.length; t++) {
            View root = a.getWindow().getDecorView();
            ((View) find(root, tabs[t]).getParent()).performClick();
            // Drains queued main-looper work so the tab switch has finished before the window is
            // read and drawn.
            shadowOf(Looper.getMainLooper()).idle();
            root = a.getWindow().getDecorView();
            StringBuilder text = new StringBuilder();
            collect(root, text);
            System.out.println("== " + tabs[t] + " ==" + text);
            // The bitmap takes the decor view's laid-out width and height in pixels, so the
            // picture covers the whole window.
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            // Files are named by tab index, tab-0 for the shopping tab through tab-4 for settings,
            // and each run overwrites the previous pictures.
            File png = new File(dir, "tab-" + t + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   -> " + png);
        }
    }

    /** The last text view in the tree showing exactly this text (the tab bar comes last). */
    private static TextView find(View v, String s) {
        // Tests this view before its children and lets any later match in the subtree replace it.
        // So if a list row and the tab bar both read Stores, the one reached later in child order
        // is returned.
        TextView hit = v instanceof TextView && s.contentEquals(((TextView) v).getText()) ? (TextView) v : null;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), s);
                if (t != null) hit = t;
            }
        return hit;
    }

    /**
     * Appends the text of each shown text view, depth first, on its own indented line. isShown is
     * false under a hidden ancestor, so those descendants are visited but never printed.
     */
    private static void collect(View v, StringBuilder out) {
        if (v instanceof TextView && v.isShown()) {
            CharSequence s = ((TextView) v).getText();
            // An empty field falls back to its hint, so empty input boxes still print something; a
            // null or empty hint is dropped by the next check.
            if (s.length() == 0) s = ((TextView) v).getHint();
            if (s != null && s.length() > 0) out.append("\n   ").append(s);
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
