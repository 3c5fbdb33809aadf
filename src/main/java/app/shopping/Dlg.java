package app.shopping;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.InputType;
import android.widget.LinearLayout;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/** The small dialogs every screen shares: fields, confirmations, code entry and the clipboard. */
final class Dlg {

    private Dlg() {
    }

    /** Every dialog of the app in the same dark theme as its screens. */
    static AlertDialog.Builder builder(Activity a) {
        return new AlertDialog.Builder(a, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
    }

    static FixedCursorEditText field(Context c, String hint, String text, boolean multiLine) {
        FixedCursorEditText f = new FixedCursorEditText(c);
        f.setHint(hint);
        f.setTextSize(Ui.scale * 16);
        f.setTextColor(Ui.TEXT);
        f.setHintTextColor(Ui.DIM);
        int type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
        if (multiLine) {
            f.setInputType(type | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            f.setMinLines(2);
        } else {
            f.setInputType(type);
            f.setSingleLine(true);
        }
        f.setText(text == null ? "" : text);
        return f;
    }

    /** Asks before an action; Cancel does nothing. */
    static void confirm(MainActivity a, String title, String message, String okLabel, Runnable onOk) {
        builder(a).setTitle(title).setMessage(message)
                .setPositiveButton(okLabel, (x, y) -> onOk.run())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** One field for a pasted code, with a button that fills it from the clipboard. */
    static void inputCode(MainActivity a, String title, String hint, Consumer<String> done) {
        FixedCursorEditText f = field(a, hint, "", true);
        LinearLayout l = ItemDialog.box(a);
        l.addView(f, ItemDialog.gap(a));
        l.addView(Ui.button(a, a.getString(R.string.paste_clip), Ui.BTN, Ui.TEXT, v -> {
            ClipboardManager cm = a.getSystemService(ClipboardManager.class);
            ClipData clip = cm == null ? null : cm.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) f.setText(clip.getItemAt(0).coerceToText(a));
        }), ItemDialog.gap(a));
        builder(a).setTitle(title).setView(l)
                .setPositiveButton(R.string.ok, (x, y) -> done.accept(f.getText().toString().trim()))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** Two labelled fields; OK hands both on, trimmed. */
    static void input2(MainActivity a, String title, String label1, String value1, String label2,
                       String value2, BiConsumer<String, String> done) {
        FixedCursorEditText f1 = field(a, label1, value1, false);
        FixedCursorEditText f2 = field(a, label2, value2, false);
        LinearLayout l = ItemDialog.box(a);
        l.addView(Ui.note(a, label1), ItemDialog.gap(a));
        l.addView(f1);
        l.addView(Ui.note(a, label2), ItemDialog.gap(a));
        l.addView(f2);
        builder(a).setTitle(title).setView(l)
                .setPositiveButton(R.string.ok, (x, y) -> done.accept(f1.getText().toString().trim(),
                        f2.getText().toString().trim()))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    static void copy(MainActivity a, String text) {
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText(a.getString(R.string.app_name), text));
    }
}
