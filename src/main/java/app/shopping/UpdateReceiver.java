package app.shopping;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Runs the post-update step once this app has been replaced by a new version. */
public class UpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent i) {
        // Ignores a null intent and any action other than the package-replaced broadcast.
        if (i == null || !Intent.ACTION_MY_PACKAGE_REPLACED.equals(i.getAction())) return;
        // Set before afterReplaced runs so that step can use this icon.
        UpdateCheck.SMALL_ICON = R.drawable.ic_bell;
        UpdateCheck.afterReplaced(c);
    }
}
