/*
 * Reads a launcher theme from the first content provider in AUTHORITIES that answers, and paints
 * its page image as a cropped, dimmed backdrop. version() returns an "authority|version" string,
 * or null when no provider answers. load() splits the authority back out of that string and
 * decodes page.png from the same provider into a Look. A null version gives an empty Look, so
 * version()'s result can go straight into load(). Backdrop takes the Look's bitmap and draws it
 * behind a scrim.
 */
package com.bravonor.briefing;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.InputStream;

final class LauncherLook {
    private LauncherLook() {}

    /**
     * Tried in this order; the first provider whose theme query returns a row wins.
     */
    static final String[] AUTHORITIES = {
        "com.example.frontpage.mealstheme",
        "com.example.frontpage.tablet.mealstheme"
    };
    /**
     * ARGB black with alpha 0x99, so about 60% of the underlying page is darkened away.
     */
    static final int SCRIM = 0x99000000;

    static final class Look {
        final String version;
        final Bitmap page;
        Look(String version, Bitmap page) {
            this.version = version;
            this.page = page;
        }
    }

    /**
     * Returns "authority|version" from the first row. A RuntimeException from any step, such as a
     * missing version column, is swallowed and the next authority is tried.
     */
    static String version(Context context) {
        ContentResolver resolver = context.getContentResolver();
        for (String authority : AUTHORITIES) {
            try (Cursor cursor = resolver.query(Uri.parse("content://" + authority + "/theme"),
                    null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return authority + "|" + cursor.getString(
                            cursor.getColumnIndexOrThrow("version"));
                }
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }

    static Look load(Context context, String version) {
        if (version == null) return new Look(null, null);
        // Requires the '|' separator that version() inserts; without it indexOf gives -1 and
        // substring throws.
        String authority = version.substring(0, version.indexOf('|'));
        try (InputStream in = context.getContentResolver()
                .openInputStream(Uri.parse("content://" + authority + "/page.png"))) {
            // decodeStream yields null for data it cannot decode, so a Look can carry a version
            // but no page.
            return new Look(version, in == null ? null : BitmapFactory.decodeStream(in));
        } catch (Exception ignored) {
            // Any failure keeps the version so the caller still knows which theme it asked for.
            return new Look(version, null);
        }
    }

    // The launcher's page, center-cropped to fill, then softened by a
    // translucent scrim so cards stay readable.
    static final class Backdrop extends Drawable {
        final Bitmap page;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

        Backdrop(Bitmap page) { this.page = page; }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Filled first so that any early return still leaves an opaque black frame, matching
            // getOpacity.
            canvas.drawColor(0xFF000000);
            if (page == null || page.isRecycled()
                    || page.getWidth() <= 0 || page.getHeight() <= 0
                    || bounds.width() <= 0 || bounds.height() <= 0) {
                return;
            }
            // The larger ratio makes the page cover both dimensions, and the source rectangle is
            // the bounds in page pixels, centered. Bounds 1080x1920 with a 2000x2000 page give
            // scale 0.96, srcW 1125, srcH 2000, sx 437 and sy 0.
            float scale = Math.max(bounds.width() / (float) page.getWidth(),
                    bounds.height() / (float) page.getHeight());
            int srcW = Math.round(bounds.width() / scale);
            int srcH = Math.round(bounds.height() / scale);
            int sx = (page.getWidth() - srcW) / 2;
            int sy = (page.getHeight() - srcH) / 2;
            canvas.drawBitmap(page, new Rect(sx, sy, sx + srcW, sy + srcH), bounds, paint);
            // Drawn after the bitmap so it dims the page, not the background.
            canvas.drawColor(SCRIM);
        }

        /**
         * Alpha and color filters are ignored; the black fill covers every pixel, so OPAQUE holds.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter colorFilter) {}
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }
}
