package app.shopping;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Two long-lived execution contexts shared across the whole app: a background worker and the main
 * thread handler.
 */
final class Lib {

    private Lib() {
    }

    /** A single daemon worker thread, so background jobs run one at a time in order. */
    static final ExecutorService BG = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "shopping-bg");
        // As a daemon thread, it never keeps the process alive on its own.
        t.setDaemon(true);
        return t;
    });

    /**
     * Posting to this handler runs the work on the UI thread, which is where views may be touched.
     */
    static final Handler MAIN = new Handler(Looper.getMainLooper());
}
