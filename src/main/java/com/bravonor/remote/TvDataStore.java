package com.bravonor.remote;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The app's <b>local TV data store</b>, and the single source the UI reads.
 *
 * <p>It holds one RemoteCatalog snapshot, parsed together with the bundled channel menus
 * (heat-channel-menus.json), and hands it to the UI.
 *
 * <p><b>Seed -> cache -> fetched, newest wins.</b> On first run with no cache, the bundled
 * seed snapshot (tvdata-seed.json) is adopted. {@link #offer} adopts a fetched blob only if
 * its seq is strictly newer than what is held, persists it so it survives restart, swaps the
 * live snapshot and fires {@link Listener#onSwap} so the UI can re-bind without a restart.
 */
public final class TvDataStore {

    /** bundled seed data, adopted when no newer cache exists. */
    public static final String SEED_ASSET = "tvdata-seed.json";
    /** file name of the persisted newest snapshot (absent/unparseable -> seed). */
    public static final String CACHE_NAME = "tvdata-cache.json";
    /** bundled channel menus, parsed into every snapshot. */
    public static final String CHANNEL_ASSET = "heat-channel-menus.json";

    /** Fired on the thread that called {@link #offer} whenever a newer snapshot is adopted,
     *  so the UI can re-bind to the fresh data without a restart. */
    public interface Listener { void onSwap(RemoteCatalog.Catalog current); }

    private final Context ctx;
    private final File cacheFile;
    private volatile Listener listener;
    /** the live snapshot the UI binds to. Lazily initialized (seed -> cache). */
    private volatile RemoteCatalog.Catalog current;

    public TvDataStore(Context context) {
        this(context, new File(context.getFilesDir(), CACHE_NAME));
    }

    /** Points the cache at an explicit file. */
    public TvDataStore(Context context, File cacheFile) {
        // Keep the application context so the store never holds on to an Activity.
        this.ctx = context.getApplicationContext();
        this.cacheFile = cacheFile;
    }

    public void setListener(Listener l) { this.listener = l; }

    /** The snapshot the UI reads right now.
     *  Initializes from seed -> cache on first touch (synchronized, idempotent). */
    public RemoteCatalog.Catalog current() {
        // Double-checked init: the volatile field is read once into a local, and loadInitial runs
        // at most once, under the lock.
        RemoteCatalog.Catalog c = current;
        if (c == null) {
            synchronized (this) {
                if (current == null) current = loadInitial();
                c = current;
            }
        }
        return c;
    }

    /** The seq of the snapshot currently held. */
    public long seq() { return current().seq; }

    /** Boot: the bundled seed or any cached snapshot, the strictly-newer cache winning; both
     *  carry the bundled channel menus. With neither, a neutral "None" catalog is used. */
    private RemoteCatalog.Catalog loadInitial() {
        final String channels = readAsset(CHANNEL_ASSET);       // static, read once
        RemoteCatalog.Catalog seed = RemoteCatalog.parse(readAssetBytes(SEED_ASSET), channels);
        RemoteCatalog.Catalog cached = null;
        try {
            if (cacheFile.isFile())
                cached = RemoteCatalog.parse(Files.readAllBytes(cacheFile.toPath()), channels);
        } catch (Exception ignored) { /* corrupt/unreadable cache -> just use the seed */ }

        // The cache wins only with a strictly greater seq; on a tie the seed is used. With no
        // seed, any parseable cache wins.
        boolean cachedNewer = cached != null && (seed == null || cached.seq > seed.seq);
        if (cachedNewer) return cached;
        if (seed != null) return seed;
        // no seed and no usable cache: fall to the neutral catalog.
        return cached != null ? cached
                : RemoteCatalog.parse(
                        ("{\"schema\":1,\"seq\":0,\"platforms\":[{\"id\":\"none\",\"name\":\"None\"}],"
                        + "\"titles\":[{\"key\":\"tv:none|0\",\"kind\":\"tv\",\"title\":\"None\",\"platforms\":[]}]}")
                                .getBytes(StandardCharsets.UTF_8),
                        channels);
    }

    /**
     * Adopt a freshly-fetched catalog blob IF it is strictly newer than {@link #current}
     * (else a no-op). On adoption: persist it (write a temp file, then move it into place),
     * swap {@link #current} in, and fire {@link Listener#onSwap}. Returns true if the data
     * changed. Runs on the caller's thread.
     */
    public boolean offer(byte[] blob) {
        // Parsing happens outside the lock, so a slow or failing parse never blocks current() or
        // another offer.
        RemoteCatalog.Catalog incoming = RemoteCatalog.parse(blob, readAsset(CHANNEL_ASSET));
        if (incoming == null) return false;                      // corrupt - keep serving current
        synchronized (this) {
            // Initialize first so a blob is compared against the seed or cache even if current()
            // was never called.
            if (current == null) current = loadInitial();
            // An equal seq is rejected too, so offering the same blob twice changes nothing.
            if (incoming.seq <= current.seq) return false;        // not newer - keep current
            try {                                                  // write tmp, then rename into place
                // The temp file sits beside the cache, so the rename stays within one directory.
                File tmp = new File(cacheFile.getPath() + ".tmp");
                // Syncing before the rename means the file moved into place already has its bytes
                // on disk.
                try (FileOutputStream os = new FileOutputStream(tmp)) { os.write(blob); os.getFD().sync(); }
                if (!tmp.renameTo(cacheFile))
                    Files.move(tmp.toPath(), cacheFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception e) {
                // The snapshot is swapped only after it is persisted, so a restart shows the same
                // data the UI last saw.
                return false;                                      // couldn't persist - don't swap RAM either
            }
            // The volatile write publishes the snapshot to current() readers without them taking
            // the lock.
            current = incoming;                                    // the live swap
        }
        // Read into a local so a concurrent setListener cannot clear it between the check and the
        // call; the call is made outside the lock.
        Listener l = listener;
        if (l != null) l.onSwap(incoming);
        return true;
    }

    private byte[] readAssetBytes(String name) {
        try (InputStream is = ctx.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536]; int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (Exception e) {
            // A missing asset yields null, and the parser is then handed null for the seed or
            // channels.
            return null;                          // missing asset
        }
    }

    private String readAsset(String name) {
        byte[] b = readAssetBytes(name);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }
}
