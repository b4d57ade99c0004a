/*
 * Read-only provider serving three kinds of data. The /theme path returns a one-row cursor with
 * the theme selection, a version string and palette colours. Four named PNGs render the page
 * backdrop, background, header and Meals figure, and inbox paths map to the envelope JSON and
 * photo files. Each PNG is rendered once per version string and cached on disk, so a new
 * selection, theme folder or glass backdrop index produces new files under a new name. Writes are
 * refused: insert returns null, while delete and update return 0.
 */
package com.bravonor.frontpage.pages.home;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;

import com.bravonor.frontpage.ElkBackdrop;
import com.bravonor.frontpage.GlassLook;
import com.bravonor.frontpage.HouseTheme;
import com.bravonor.frontpage.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/** Read-only provider for the Meals theme row, its PNG images and the inbox files. */
public final class MealsThemeProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder) {
        // Only the exact path /theme yields a cursor; any other path returns null.
        if (!"/theme".equals(uri.getPath())) return null;
        Bitmap header = HouseActivity.header(getContext());
        // The palette is derived from the header bitmap, and its first two entries become the body
        // and trim columns.
        int[] palette = HouseTheme.palette(getContext(), header);
        MatrixCursor row = new MatrixCursor(new String[] {
                "theme", "version", "body", "trim", "team"
        });
        row.addRow(new Object[] {
                ThemeSelection.get(getContext()),
                version(),
                palette[0],
                palette[1],
                HouseTheme.team(getContext()) ? 1 : 0
        });
        return row;
    }

    /**
     * Joins the selection, "|", the theme folder name (empty when there is none) and the page
     * suffix. For example, selection "x", folder "y" and glass off give "x|y|theme".
     */
    String version() {
        File dir = HouseActivity.themeDir(getContext());
        return ThemeSelection.get(getContext()) + "|"
                + (dir == null ? "" : dir.getName()) + page();
    }

    String page() {
        if (GlassLook.on(getContext())) {
            // The backdrop index comes from the clock, so the version string, and with it the
            // cache name, changes whenever the index moves.
            return "|glass" + ElkBackdrop.index(ElkBackdrop.clock.getAsLong());
        }
        return "|theme";
    }

    Bitmap pageBackdrop() {
        Context context = getContext();
        if (!GlassLook.on(context)) return HouseActivity.backdrop(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Always portrait: the shorter side becomes the width and the longer side the height, each
        // at least 1. For example, 2400x1080 gives 1080x2400.
        int width = Math.max(1, Math.min(metrics.widthPixels, metrics.heightPixels));
        int height = Math.max(1, Math.max(metrics.widthPixels, metrics.heightPixels));
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Drawable still = ElkBackdrop.still(context);
        still.setBounds(0, 0, width, height);
        still.draw(new Canvas(page));
        return page;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Inbox paths are checked first, and they skip both the PNG name check and the cache.
        File local = inboxFile(uri.getPath());
        if (local != null) {
            // Only mode "r" is served, and a path whose file does not exist fails the same way as
            // a bad mode.
            if (!mode.equals("r") || !local.isFile()) throw new FileNotFoundException();
            return ParcelFileDescriptor.open(local, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        String name = uri.getLastPathSegment();
        // Only the four fixed PNG names are accepted, and only for reading.
        if (!mode.equals("r") || name == null
                || !name.matches("(background|header|figure|page)\\.png")) {
            throw new FileNotFoundException();
        }

        // Rendered PNGs are cached under a hash of the theme version.
        File cacheFile = new File(new File(getContext().getCacheDir(), "mealstheme"),
                Integer.toHexString(version().hashCode()) + '-' + name);
        if (!cacheFile.isFile()) {
            // Chosen by prefix; because the name already passed the match above, figure covers the
            // only remaining case.
            Bitmap bitmap = name.startsWith("page") ? pageBackdrop()
                    : name.startsWith("background") ? HouseActivity.backdrop(getContext())
                    : name.startsWith("header") ? HouseActivity.header(getContext())
                    : figure();
            if (bitmap == null) throw new FileNotFoundException();
            cacheFile.getParentFile().mkdirs();
            // The temporary name includes the thread id, so concurrent renders write separate
            // files. The rename means readers never open a half-written PNG. Files from earlier
            // versions stay in the cache directory.
            File temporary = new File(cacheFile.getPath() + "."
                    + Thread.currentThread().getId() + ".tmp");
            try (FileOutputStream out = new FileOutputStream(temporary)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception cannotWrite) {
                throw new FileNotFoundException();
            }
            if (!temporary.renameTo(cacheFile)) throw new FileNotFoundException();
        }
        return ParcelFileDescriptor.open(cacheFile, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    Bitmap figure() {
        File dir = HouseActivity.themeDir(getContext());
        // A meals.png in the current theme folder takes priority over the built-in drawable.
        Bitmap file = dir == null ? null : HouseActivity.decode(new File(dir, "meals.png"));
        if (file != null) return file;

        // Fall back to the theme's built-in Meals drawable.
        Drawable drawable = getContext().getDrawable(
                HouseTheme.figure(getContext(), R.id.home_meals));
        if (drawable == null) return null;
        // The intrinsic size is clamped to 1–512, with 256 used when the drawable reports none;
        // for example, 1024x300 becomes 512x300.
        int width = Math.max(1, Math.min(512,
                drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 256));
        int height = Math.max(1, Math.min(512,
                drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 256));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Maps inbox paths to files; photos are named by a 64-digit hex hash. */
    File inboxFile(String path) {
        if (path == null) return null;
        File base = new File(getContext().getFilesDir(), "inbox");
        if (path.equals("/inbox/envelope")) return new File(base, "envelope.json");
        // Requires exactly 64 lowercase hex characters after the prefix, so no other path text
        // reaches the file name.
        if (!path.matches("/inbox/photo/[0-9a-f]{64}")) return null;
        return new File(new File(base, "photos"),
                path.substring("/inbox/photo/".length()) + ".jpg");
    }

    /**
     * Unknown paths fall through to image/png, the type used for the rendered images.
     */
    @Override public String getType(Uri uri) {
        String path = uri.getPath();
        if ("/inbox/envelope".equals(path)) return "application/json";
        if (path != null && path.startsWith("/inbox/photo/")) return "image/jpeg";
        return "/theme".equals(path)
                ? "vnd.android.cursor.item/vnd.example.mealstheme" : "image/png";
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection,
                                String[] selectionArgs) { return 0; }
}
