/*
 * Styles the widgets of a remote-control page: framed panels, the two door buttons, the page
 * backdrop and the keypad keys. Each public method builds a background drawable from colours
 * supplied by Glass, GlassLook, BallGlass or the theme and installs it on the view passed in,
 * replacing any earlier background. Static drawables are wrapped in StaticGlass, which renders
 * them once into a bitmap per size. Every length is given in dp and converted to pixels through
 * the view's display density.
 */
package com.bravonor.frontpage;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;

final class RemoteFinish {
    private RemoteFinish() {}

    /**
     * Builds a two-layer panel: a rounded body tinted orange when centre is true and blue
     * otherwise, with a steel rim layer drawn on top of it.
     */
    static void shell(View view, boolean centre, boolean lit) {
        Context context = view.getContext();
        Drawable body = GlassLook.panel(
                context,
                centre ? Glass.ORANGE : Glass.BLUE,
                24);
        Drawable rim = GlassLook.panel(context, Glass.STEEL, 22);
        // The rim is inset by this many pixels, so a band of the body shows around it; at density
        // 2 a lit panel gets a 6px band and an unlit one 2px.
        int edge = dp(context, lit ? 3 : 1);
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{body, rim});
        // Layer 1 is the rim, so the inset shrinks the upper layer and leaves the body visible as
        // the outer edge.
        drawable.setLayerInset(1, edge, edge, edge, edge);
        // The panel does not change with state, so it is rendered to a bitmap once per size rather
        // than redrawn from its layers each frame.
        view.setBackground(new StaticGlass(drawable));
    }

    static void door(Button button, boolean phone) {
        Context context = button.getContext();
        // The palette depends on both the selected theme and the theme's header image; index 0
        // colours the phone door and index 1 the other door in the non-glass look.
        int[] paint = RemotePage.palette(ThemeSelection.get(context), ThemeStore.load(context).image("header"));
        // In the glass look the phone door is blue and the other door teal; otherwise BallGlass
        // gets the theme name only for the phone door and an empty name for the other.
        Drawable drawable = GlassLook.on(context)
                ? GlassLook.key(context, phone ? Glass.BLUE : Glass.TEAL, 22)
                : BallGlass.forTheme(
                phone ? ThemeSelection.get(context) : "",
                phone ? paint[0] : paint[1],
                paint[1],
                dp(context, 22),
                density(context));
        // Clearing the tint list stops the button's default tint from recolouring the custom
        // background.
        button.setBackgroundTintList(null);
        // The ripple adds a translucent white touch highlight over the door background without
        // changing the background itself.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x4affffff), drawable, null));
        button.setTextColor(0xfff2f5f7);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setShadowLayer(dp(context, 2), 0.0f, dp(context, 1), 0xff000000);
        button.setElevation(dp(context, 6));
        // Horizontal padding only; the text's vertical position is left to the button's own
        // gravity and height.
        button.setPadding(dp(context, 27), 0, dp(context, 27), 0);
        button.setCompoundDrawablePadding(dp(context, 10));
        // A relative start drawable puts the icon before the text in the current layout direction,
        // 10dp away from it.
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(
                phone ? R.drawable.remote_door_handset : R.drawable.remote_door_screen,
                0,
                0,
                0);
    }

    static void backdrop(View view) {
        Context context = view.getContext();
        boolean glass = GlassLook.on(context);
        // The glass look on the fullscreen dashboard leaves this view transparent, so whatever
        // lies behind it shows through.
        if (glass && context instanceof FullscreenDashboard) {
            view.setBackgroundColor(Color.TRANSPARENT);
            return;
        }
        // The theme's custom backdrop still wins if one was provided.
        Bitmap theme = glass ? null : ThemeStore.load(context).image("background");
        // Otherwise draw the photo picked for the current time, cropped to fill the view.
        int photo = ElkBackdrop.index(ElkBackdrop.clock.getAsLong());
        Bitmap art = theme != null ? theme : ElkBackdrop.photo(context, photo);
        // Neither a theme image nor a built-in photo was available, so a solid opaque colour is
        // used instead.
        if (art == null) {
            view.setBackgroundColor(0xff101820);
            return;
        }
        // Cover the panel without squeezing it, cropping the excess rather than
        // stretching. The crop rectangle is rebuilt to match the live bounds.
        Drawable backdrop = new BitmapDrawable(context.getResources(), art) {
            private final android.graphics.Paint brush =
                    new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG);
            private final android.graphics.Rect crop = new android.graphics.Rect();

            @Override
            protected void onBoundsChange(android.graphics.Rect bounds) {
                super.onBoundsChange(bounds);
                // Empty bounds would make the scale zero, so the previous crop is kept.
                if (bounds.isEmpty()) {
                    return;
                }
                if (theme != null) {
                    // Theme art is centre-cropped to cover the panel.
                    float fit = Math.max(
                            bounds.width() / (float) art.getWidth(),
                            bounds.height() / (float) art.getHeight());
                    // Worked example: art 1000x500 in bounds 400x400 gives fit max(0.4, 0.8) =
                    // 0.8, a 500x500 crop, offset by 250 horizontally, so the crop is 250,0 to
                    // 750,500; Math.max keeps each side at least 1px.
                    int width = Math.max(1, Math.round(bounds.width() / fit));
                    int height = Math.max(1, Math.round(bounds.height() / fit));
                    crop.set(0, 0, width, height);
                    crop.offset(
                            (art.getWidth() - width) / 2,
                            (art.getHeight() - height) / 2);
                    return;
                }
                // Built-in photos supply their own framing for the panel's shape.
                crop.set(ElkBackdrop.frame(
                        photo, bounds.width(), bounds.height(),
                        art.getWidth(), art.getHeight()));
            }

            @Override
            public void draw(Canvas canvas) {
                // Only the crop rectangle of the art is drawn, scaled into the full bounds with
                // bitmap filtering.
                canvas.drawBitmap(art, crop, getBounds(), brush);
            }
        };
        // A translucent veil over the backdrop.
        view.setBackground(new android.graphics.drawable.LayerDrawable(new Drawable[]{
                backdrop,
                new android.graphics.drawable.ColorDrawable(0x5408111c)
        }));
    }

    static void key(Button button, boolean accent, boolean glass) {
        Context context = button.getContext();
        Glass.Tint wash = accent ? Glass.ORANGE : Glass.BLUE;
        // A button whose text is exactly "OK" gets the larger 28dp corner radius; every other key
        // gets 13dp.
        int radius = "OK".contentEquals(button.getText()) ? 28 : 13;
        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, so the disabled entry must come
        // before the empty set, which matches every state.
        drawable.addState(
                new int[]{-android.R.attr.state_enabled},
                cap(context, wash, glass, radius, true));
        drawable.addState(new int[0], cap(context, wash, glass, radius, false));
        button.setBackgroundTintList(null);
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x4affffff),
                drawable,
                null));
        // Disabled text uses the dimmer first colour; the empty state set catches every other
        // state and must come last.
        button.setTextColor(new ColorStateList(
                new int[][]{{-android.R.attr.state_enabled}, {}},
                new int[]{0xffafbbc5, 0xfff2f5f7}));
        button.setShadowLayer(dp(context, 1), 0.0f, dp(context, 1), 0xff000000);
    }

    private static Drawable cap(Context context, Glass.Tint wash, boolean glass, int radius, boolean slot) {
        // The array is created fresh on each call, so the in-place darkening below never changes
        // the colour fields of wash.
        int[] colours = glass
                ? new int[]{wash.gloss, wash.mid, wash.low}
                : new int[]{0xff465563, 0xff273544, 0xff111c29};
        // The slot variant is used for the disabled state: every gradient colour is darkened by
        // 0.66, the rim by 0.63 and the sheen lowered from 0.88 to 0.65.
        if (slot) {
            for (int i = 0; i < colours.length; i++) {
                colours[i] = Glass.dark(colours[i], .66f);
            }
        }
        int rim = slot ? Glass.dark(wash.rim, .63f) : wash.rim;
        BallGlass drawable = new BallGlass(
                colours,
                rim,
                dp(context, radius),
                density(context),
                BallGlass.Look.BALL);
        // The 3dp bottom inset against 2dp on the other sides leaves one extra dp of space below
        // each key.
        return new InsetDrawable(
                new StaticGlass(drawable.sheen(slot ? .65f : .88f)),
                dp(context, 2),
                dp(context, 2),
                dp(context, 2),
                dp(context, 3));
    }

    /**
     * Draws a wrapped drawable from a cached bitmap of the current bounds size, so the wrapped
     * drawable's own drawing runs only when that size changes.
     */
    private static final class StaticGlass extends Drawable {
        private final Drawable finish;

        private final android.graphics.Paint paint =
                new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG);

        private Bitmap bitmap;

        StaticGlass(Drawable finish) {
            this.finish = finish;
        }

        @Override
        protected void onBoundsChange(android.graphics.Rect bounds) {
            // Only a size change drops the cached bitmap; moving the drawable to new bounds of the
            // same size keeps it.
            if (bitmap != null
                    && (bitmap.getWidth() != bounds.width()
                    || bitmap.getHeight() != bounds.height())) {
                bitmap = null;
            }
        }

        @Override
        public void draw(Canvas canvas) {
            android.graphics.Rect bounds = getBounds();
            if (bounds.isEmpty()) {
                return;
            }
            // The wrapped drawable is drawn at the origin into the new bitmap; the bitmap is then
            // placed at the real bounds when drawn.
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(
                        bounds.width(),
                        bounds.height(),
                        Bitmap.Config.ARGB_8888);
                finish.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                finish.draw(new Canvas(bitmap));
            }
            canvas.drawBitmap(bitmap, null, bounds, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            // Alpha and colour filter affect only how the cached bitmap is drawn, so neither
            // forces the finish to be rendered again.
            paint.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(android.graphics.ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            // Parts of the bitmap the finish leaves unpainted stay transparent, so the result
            // cannot be reported as opaque.
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }

    private static float density(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    private static int dp(Context context, int value) {
        // Rounds to whole pixels: 22dp at density 2.625 is 57.75, which becomes 58.
        return Math.round(value * density(context));
    }


}
