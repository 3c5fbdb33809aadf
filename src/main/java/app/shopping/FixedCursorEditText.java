package app.shopping;

import android.content.Context;
import android.widget.EditText;

/** The app's text field: whatever text is set, the cursor waits at its end, ready to go on typing. */
final class FixedCursorEditText extends EditText {

    FixedCursorEditText(Context c) {
        super(c);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // The super constructor sets the first text before this class is ready, with no buffer yet.
        if (getText() != null) setSelection(getText().length());
    }
}
