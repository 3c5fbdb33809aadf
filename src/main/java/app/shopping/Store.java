package app.shopping;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The shopping document on this phone: one JSON file, written through a temporary file, with a
 * single in-memory copy. Saves requested by {@link #touch} are coalesced by a
 * {@value SAVE_DELAY} ms timer.
 */
final class Store {
    static final String FILE = "shopping.json";
    static private final int SAVE_DELAY = 3_000;

    /**
     * The one in-memory copy. data(), save() and resetForTest() lock on the class, and touch()
     * locks on it for the pending flag.
     */
    private static Data data;
    private static boolean pending;

    private Store() { }

    static synchronized Data data(Context c) {
        if (data == null) {
            String json = "";
            try {
                File f = new File(c.getFilesDir(), FILE);
                if (f.exists()) json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            } catch (Exception ignored) { }
            data = Data.fromJson(json);
            if (data.damaged) {
                // Copied before the next save replaces the file, so the damaged bytes survive
                // under a timestamped name.
                try { // keep a copy of the damaged file
                    File f = new File(c.getFilesDir(), FILE);
                    Files.copy(f.toPath(), new File(c.getFilesDir(),
                            "shopping-damaged-" + System.currentTimeMillis() + ".json").toPath());
                } catch (Exception ignored) { }
                // Cleared so the copy is made only once per load.
                data.damaged = false;
            }
            data.ensureDefaults();
        }
        return data;
    }

    /** Schedules a save on the main thread unless one is already pending. */
    static void touch(Context c) {
        // pending is tested and set under the lock, so only one delayed save is queued at a time.
        synchronized (Store.class) {
            if (pending) return;
            pending = true;
        }
        // The application context keeps the delayed task from holding on to an activity.
        Context app = c.getApplicationContext();
        Lib.MAIN.postDelayed(() -> save(app), SAVE_DELAY);
    }

    /** Writes the document, keeping the previous version beside it. */
    static synchronized void save(Context c) {
        if (data == null) return;
        // Cleared before writing, so a touch() after this point queues a new save even if this
        // write fails.
        pending = false;
        try {
            File dir = c.getFilesDir();
            File tmp = new File(dir, FILE + ".tmp");
            // The full text goes to the .tmp file first; the real file is replaced only after that
            // write succeeds, and the old one is copied to .bak before the move.
            Files.write(tmp.toPath(), data.toJson().getBytes(StandardCharsets.UTF_8));
            File cur = new File(dir, FILE);
            if (cur.exists())
                Files.copy(cur.toPath(), new File(dir, FILE + ".bak").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp.toPath(), cur.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception ignored) { }
    }

    /** Clears the cached state; for tests. */
    static synchronized void resetForTest() { data = null; pending = false; }
}
