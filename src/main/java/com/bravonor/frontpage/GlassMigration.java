package com.bravonor.frontpage;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-shot migration to the glass preset.
 *
 * <ul>
 *   <li>{@link #flip} runs once, only after the current theme can render fully offline. It
 *       stages the pointers of {@code "complete-theme"}, {@code "home-complete-theme"}, and
 *       {@code "work-complete-theme"} to {@code "glass-look"}, then commits the
 *       {@code pre-glass-preset} / {@code preset} / {@code glass-migrated} selection bundle.
 *   <li>All three page-theme pointers move or none of them do. The previous values are recorded
 *       in {@value #JOURNAL}; a live journal marks a half-finished flip and is rolled back
 *       before anything else reads it.
 * </ul>
 *
 * <p>SharedPreferences writes here use {@code commit()} so that failures can be detected.
 */
public final class GlassMigration {

    public static final String PREFS = "phone-theme-selection";
    public static final String FLAG = "glass-migrated";
    public static final String PRESET = "glass-look";
    public static final String PREVIOUS = "pre-glass-preset";
    /**
     * Its presence marks a flip that started but did not commit its selection bundle. It holds a
     * JSON snapshot of every page's pointer keys taken before any pointer write.
     */
    public static final String JOURNAL = "glass-flip-journal";
    public static final String GONE = "glass-current-gone";

    /**
     * journal() and restore() walk pages in this order. Each name is also the SharedPreferences
     * file that holds that page's pointer.
     */
    static final String[] PAGES = {
            "complete-theme", "home-complete-theme", "work-complete-theme"};
    /**
     * Only these keys are journaled and rolled back. Other keys in a page file are never touched
     * here.
     */
    static final String[] POINTER = {"version", "name", "directory"};

    /** Serializes migrations, explicit theme commits, and crash recovery. */
    public static final Object LOCK = new Object();
    /** True only while {@link #flip} is writing the pointer groups. */
    static volatile boolean flipping;
    /** Bumped when a flip starts and again when it ends. */
    static volatile int epoch;

    /** Set while a background rollback thread is running. */
    private static final AtomicBoolean ROLLING = new AtomicBoolean();

    /** Fetches every version a flip commits. The default prefetches for each of the three
     *  page themes. */
    @FunctionalInterface
    interface Fetch { void get(String version) throws Exception; }

    /** Commits one pointer-group write. Injectable so I/O failure can be simulated. */
    @FunctionalInterface
    interface Commit { boolean run(SharedPreferences.Editor editor, int group); }

    static Fetch fetch = version -> {
        ThemeFlip.prefetch(version);
        com.bravonor.frontpage.pages.home.ThemeFlip.prefetch(version);
        com.bravonor.frontpage.pages.work.ThemeFlip.prefetch(version);
    };
    /**
     * The default ignores the group number. Groups are numbered -1 for rollback writes, 0 for the
     * journal, 1 to n for staged pointer groups, and n+1 for the selection bundle.
     */
    static Commit commit = (editor, group) -> editor.commit();

    private GlassMigration() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Whether the glass migration has run and committed its selection bundle. */
    public static boolean done(Context context) {
        return prefs(context).getBoolean(FLAG, false);
    }

    /** The selection in place before the migration, or {@code null} when none was recorded. */
    public static String previous(Context context) {
        return prefs(context).getString(PREVIOUS, null);
    }

    /** A flip is ready when glass is cached and the current theme is cached, bundled, or
     *  marked {@code GONE}. */
    static boolean ready(Context context) {
        String current = ThemeSelection.get(context);
        return ThemeCache.complete(PRESET)
                && (ThemeCache.complete(current) || BundledThemes.local(current)
                        || current.equals(prefs(context).getString(GONE, null)));
    }

    /** Caches glass and, for online-only currents, the current theme. */
    static void prefetch(Context context) throws Exception {
        fetch.get(PRESET);                                 // warm the incoming version
        String current = ThemeSelection.get(context);
        if (!BundledThemes.local(current)) {
            try {
                fetch.get(current);                        // keep the current one for offline use
            } catch (ThemeCache.Gone ignored) {
                // A deleted online-only current is marked so it cannot block the flip.
                prefs(context).edit().putString(GONE, current).commit();
            }
        }
    }

    /**
     * Keys absent from a page are left out of its group, so restore() removes them instead of
     * writing an empty string. For example, a page with only version and name journals
     * {"version":…,"name":…}, and its directory key is removed on rollback.
     */
    static String journal(Context context) throws Exception {
        JSONObject journal = new JSONObject();
        for (String page : PAGES) {
            SharedPreferences source = context.getSharedPreferences(page, Context.MODE_PRIVATE);
            JSONObject group = new JSONObject();
            for (String key : POINTER) {
                if (source.contains(key)) {
                    group.put(key, source.getString(key, ""));
                }
            }
            journal.put(page, group);
        }
        return journal.toString();
    }

    /** Rolls every journaled pointer group back; the journal leaves last so a mid-rollback
     *  failure is itself recoverable. */
    static void restore(Context context) {
        String raw = prefs(context).getString(JOURNAL, null);
        if (raw == null) {
            return;
        }
        try {
            JSONObject journal = new JSONObject(raw);
            for (String page : PAGES) {
                // A page missing from the journal throws JSONException, so the whole journal is
                // discarded.
                JSONObject group = journal.getJSONObject(page);
                SharedPreferences.Editor editor = context.getSharedPreferences(
                        page, Context.MODE_PRIVATE).edit();
                for (String key : POINTER) {
                    if (group.has(key)) {
                        editor.putString(key, group.getString(key));
                    } else {
                        editor.remove(key);
                    }
                }
                // This stops at the first failed page and keeps the journal, so the next recovery
                // rewrites every page. Rewriting an already restored page is harmless.
                if (!commit.run(editor, -1)) {
                    return;
                }
            }
            // The journal is removed only after every page is restored. If this commit fails, the
            // journal stays and the rollback repeats later.
            commit.run(prefs(context).edit().remove(JOURNAL), -1);
        } catch (JSONException unreadable) {
            // A malformed journal cannot roll anything back; discard it.
            prefs(context).edit().remove(JOURNAL).commit();
        }
    }

    /** Runs crash recovery on a background daemon thread, at most one at a time. */
    public static void recover(Context context) {
        // The application context keeps the thread from holding an Activity. The compare-and-set
        // keeps at most one rollback thread alive.
        if (!flipping && pending(context) && ROLLING.compareAndSet(false, true)) {
            Context app = context.getApplicationContext();
            Thread rollback = new Thread(() -> {
                try {
                    recoverNow(app);
                } finally {
                    ROLLING.set(false);
                }
            }, "glass-rollback");
            rollback.setDaemon(true);
            rollback.start();
        }
    }

    /** Runs crash recovery now if due. */
    public static void recoverNow(Context context) {
        // This is an unlocked fast path. The state is checked again under LOCK.
        if (flipping || !pending(context)) {
            return;
        }
        synchronized (LOCK) {
            // flip() sets flipping only while holding LOCK, and monitors are reentrant. Seeing
            // true here means this thread is nested inside a running flip, which must not be
            // rolled back.
            if (!flipping) {
                restore(context);
            }
        }
    }

    static boolean rolling() {
        return ROLLING.get();
    }

    public static boolean pending(Context context) {
        return prefs(context).contains(JOURNAL);
    }

    /** The current or journaled value of one page-theme pointer. */
    public static String pointer(Context context, String page, String key, String fallback) {
        // While a journal exists, readers get the pre-flip value. A key missing from the journal
        // group returns the fallback even if the page file holds a staged value.
        String raw = prefs(context).getString(JOURNAL, null);
        if (raw != null) {
            try {
                JSONObject group = new JSONObject(raw).getJSONObject(page);
                return group.has(key) ? group.getString(key) : fallback;
            } catch (JSONException ignored) {
                // A broken journal cannot outweigh the pointers themselves.
            }
        }
        return context.getSharedPreferences(page, Context.MODE_PRIVATE).getString(key, fallback);
    }

    /**
     * Runs the flip if and only if the current state allows it; a no-op returning {@code false}
     * otherwise. Rolls the pointers back on any exception so the half-flip never survives.
     */
    static boolean flip(Context context) throws Exception {
        synchronized (LOCK) {
            // Leftover state from a crashed flip is rolled back before done() or ready() is
            // consulted.
            restore(context);  // a pending journal outranks everything
            // A journal still pending after restore() means the rollback failed partway. Flipping
            // over it would lose the old pointers.
            if (pending(context) || done(context) || !ready(context)) {
                return false;
            }
            flipping = true;
            // Both increments happen under LOCK, so each flip changes epoch twice. A reader seeing
            // the same even value before and after a read saw no flip.
            epoch++;
            try {
                // stage() only collects editors. Nothing is written until the commits below.
                List<SharedPreferences.Editor> groups = new ArrayList<>();
                ThemeFlip.stage(context, PRESET, groups);
                com.bravonor.frontpage.pages.home.ThemeFlip.stage(context, PRESET, groups);
                com.bravonor.frontpage.pages.work.ThemeFlip.stage(context, PRESET, groups);
                // The selection is read before any commit, so PREVIOUS records the pre-flip
                // choice.
                String current = ThemeSelection.get(context);
                int group = 0;
                // The journal must be durable before any pointer group is written. A crash after
                // any pointer write then always leaves something to roll back.
                if (!commit.run(prefs(context).edit().putString(JOURNAL, journal(context)), group)) {
                    throw new IOException("Theme journal failed");
                }
                for (SharedPreferences.Editor pending : groups) {
                    group++;
                    if (!commit.run(pending, group)) {
                        throw new IOException("Theme pointer failed");
                    }
                }
                // The journal is removed in the same commit that sets FLAG. A crash before this
                // leaves a journal to roll back; a crash after it leaves the flip done.
                if (!commit.run(prefs(context).edit()
                        .putString(PREVIOUS, current)
                        .putString("preset", PRESET)
                        .putBoolean(FLAG, true)
                        .remove(JOURNAL), group + 1)) {
                    throw new IOException("Theme selection failed");
                }
                return true;
            } catch (Exception failed) {
                // Partial pointer writes are undone before the failure reaches the caller. The
                // finally block below still runs inside LOCK.
                restore(context);
                throw failed;
            } finally {
                flipping = false;
                epoch++;
            }
        }
    }
}
