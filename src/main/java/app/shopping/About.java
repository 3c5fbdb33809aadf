package app.shopping;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The about box: the app's emoji, name, version, tagline and the address to write to. */
final class About {

    private About() {
    }

    static void show(MainActivity a, String emoji, String name, String versionLine, String tagline) {
        LinearLayout l = ItemDialog.box(a);
        l.setGravity(Gravity.CENTER_HORIZONTAL);
        l.addView(Ui.text(a, emoji, 48, Ui.TEXT, false), -2, -2);
        l.addView(Ui.text(a, name, 22, Ui.TEXT, true), -2, -2);
        l.addView(Ui.note(a, versionLine), -2, -2);
        TextView tag = Ui.text(a, tagline, 15, Ui.TEXT, false);
        tag.setGravity(Gravity.CENTER);
        l.addView(tag, Ui.lpMargin(a, -2, -2, 0, 0, 12, 0, 0));
        TextView mail = Ui.text(a, a.getString(R.string.contact_email), 15, Ui.ACCENT, false);
        mail.setTextIsSelectable(true);
        l.addView(mail, Ui.lpMargin(a, -2, -2, 0, 0, 12, 0, 12));
        Dlg.builder(a).setView(l).setPositiveButton(R.string.close, null).show();
    }
}
