/*
 * A full-screen background view that picks one of three bundled photos per ten-minute interval,
 * with a two-second fade, each cropped around its own focus region. index maps wall-clock time to
 * a photo. photo decodes bitmaps into a shared cache that keeps only the current and previous one,
 * and frame computes a source crop that scales the region to cover the view. sync sets the view to
 * GONE, so schedule posts nothing, and both onDraw and the still drawable fill with black.
 */
package com.bravonor.frontpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.LongSupplier;

public final class ElkBackdrop extends View {
    public static final long INTERVAL_MS = 10 * 60 * 1000L;
    public static final long FADE_MS = 2_000L;
    static final int[] PHOTOS = {
            R.raw.elk_1_dawn_ridge,
            R.raw.elk_2_blue_hour_meadow,
            R.raw.elk_3_winter_bull
    };
    /**
     * Per photo, the focus region as left, top, width and height in bitmap pixels; frame keeps its
     * center in view.
     */
    static final float[][] FRAME = {
            {126.2f, 0f, 754.5f, 1635.3f},
            {102f, 0f, 945f, 2048f},
            {212.3f, 0f, 726.9f, 1575.4f}
    };
    /**
     * Public and replaceable time source, read by index, schedule and tick.
     */
    public static LongSupplier clock = System::currentTimeMillis;
    /**
     * Shared by all instances and guarded by the class lock in photo.
     */
    private static final Bitmap[] cache = new Bitmap[PHOTOS.length];

    int shown = -1;
    int coming = -1;
    long fadeFrom;
    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    final Paint fade = new Paint(Paint.FILTER_BITMAP_FLAG);
    final Runnable tick = this::tick;

    /**
     * Whole intervals since the epoch, modulo three; e.g. now = 1,800,000 ms is interval 3, photo
     * 0. floorMod keeps negative times in range.
     */
    public static int index(long now) {
        return (int) Math.floorMod(now / INTERVAL_MS, (long) PHOTOS.length);
    }

    static synchronized Bitmap photo(Context context, int index) {
        if (cache[index] == null) {
            // Before a decode, drops every entry except the requested photo and the one before it
            // in rotation, so a fade has both; requesting 0 keeps 0 and 2.
            for (int kept = 0; kept < cache.length; kept++) {
                if (kept != index
                        && kept != Math.floorMod(index - 1, PHOTOS.length)) cache[kept] = null;
            }
            try (InputStream input = context.getResources().openRawResource(PHOTOS[index])) {
                cache[index] = BitmapFactory.decodeStream(input);
            } catch (IOException | RuntimeException unavailable) {
                cache[index] = null;
            }
        }
        return cache[index];
    }

    static Rect frame(int index, int width, int height, int bitmapWidth, int bitmapHeight) {
        float[] region = FRAME[index];
        // Cover scale: the larger ratio needed to fill the view with the region, raised so the
        // crop never exceeds the bitmap; e.g. a 1080x2400 view on region 0 gives max(1.431, 1.468)
        // = 1.468.
        float scale = Math.max(width / region[2], height / region[3]);
        scale = Math.max(scale, Math.max(width / (float) bitmapWidth,
                height / (float) bitmapHeight));
        float sourceWidth = width / scale;
        float sourceHeight = height / scale;
        float centerX = region[0] + region[2] / 2f;
        float centerY = region[1] + region[3] / 2f;
        // Centred on the region, then clamped to the bitmap edges so the crop never reaches
        // outside it.
        float left = Math.max(0f, Math.min(bitmapWidth - sourceWidth,
                centerX - sourceWidth / 2f));
        float top = Math.max(0f, Math.min(bitmapHeight - sourceHeight,
                centerY - sourceHeight / 2f));
        return new Rect(Math.round(left), Math.round(top),
                Math.round(left + sourceWidth), Math.round(top + sourceHeight));
    }

    static void paint(Canvas canvas, Bitmap image, int index, int width, int height, Paint paint) {
        if (image == null) return;
        canvas.drawBitmap(image, frame(index, width, height, image.getWidth(), image.getHeight()),
                new RectF(0f, 0f, width, height), paint);
    }

    public static Drawable still(Context context) {
        return new Drawable() {
            @Override public void draw(Canvas canvas) {
                canvas.drawColor(Color.BLACK);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter filter) {}
            @Override public int getOpacity() {
                return android.graphics.PixelFormat.OPAQUE;
            }
        };
    }

    public ElkBackdrop(Context context) {
        super(context);
        setTag("elk-backdrop");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        sync();
    }

    public void sync() {
        setVisibility(GONE);
    }

    void schedule() {
        removeCallbacks(tick);
        if (getVisibility() != VISIBLE) return;
        long now = clock.getAsLong();
        // Waits until 1 ms past the next interval boundary, so index already returns the new
        // photo; 100 ms before a boundary posts a 101 ms delay.
        postDelayed(tick, INTERVAL_MS + 1 - Math.floorMod(now, INTERVAL_MS));
    }

    void tick() {
        int desired = index(clock.getAsLong());
        // A fade starts only when none is pending (coming < 0); fadeFrom uses uptime, so
        // wall-clock changes do not affect fade timing.
        if (desired != shown && coming < 0) {
            coming = desired;
            fadeFrom = SystemClock.uptimeMillis();
        }
        invalidate();
        schedule();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        sync();
    }

    @Override protected void onDetachedFromWindow() {
        // The pending tick is removed so a detached view keeps no queued callback.
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
    }
}
