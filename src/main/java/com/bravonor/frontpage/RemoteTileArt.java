/*
 * Builds the views for remote tiles and poster cards. create picks a ground color from the
 * platform table in brand, then an app look from RemotePage, then accent. It paints that color as
 * a rounded gradient with a gold keyline in the foreground. It then adds one art layer chosen by
 * the tile's action and query, returning early for channel logos and posters. posterCard builds a
 * focusable card whose keyline highlight swaps as focus changes, and depth gives both kinds of
 * view their rounded shadow outline.
 */
package com.bravonor.frontpage;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravonor.remote.RemoteController;

import java.io.InputStream;

/**
 * Builds the art for the remote tiles: a colored gradient ground, an art layer (platform logo,
 * app icon, channel logo, poster, head or label) and a gold keyline in the foreground.
 */
final class RemoteTileArt {

    /** A platform's logo drawable and the ground color it sits on. */
    private static final class Brand {
        /**
         * Drawable resource id of the platform logo.
         */
        final int drawable;
        /**
         * ARGB ground color, used as the start of the tile gradient.
         */
        final int color;
        Brand(int drawable, int color) { this.drawable = drawable; this.color = color; }
    }

    /**
     * Matches the label lowercased in the root locale, so upper-case aliases hit the same case,
     * and several aliases share one entry. A new Brand is built on each call, and any unlisted
     * label gives null. A null label throws from toLowerCase, so callers must pass one.
     */
    private static Brand brand(String label) {
        switch (label.toLowerCase(java.util.Locale.ROOT)) {
            case "apple": case "apple tv": case "apple tv+": return new Brand(R.drawable.platform_apple, 0xff141414);
            case "amazon prime video": case "prime video": case "prime": return new Brand(R.drawable.platform_prime, 0xff00a8e1);
            case "disney": case "disney+": return new Brand(R.drawable.platform_disney, 0xff0b2a6b);
            case "hbo max": case "max": return new Brand(R.drawable.platform_max, 0xff002be7);
            case "netflix": case "heat netflix": return new Brand(R.drawable.platform_netflix, 0xff141414);
            case "mgm": case "mgm+": case "mgmplus": return new Brand(R.drawable.platform_mgmplus, 0xff141414);
            case "showtime": return new Brand(R.drawable.platform_showtime, 0xff141414);
            case "starz": return new Brand(R.drawable.platform_starz, 0xff191919);
            case "plex": return new Brand(R.drawable.platform_plex, 0xff282a2d);
            case "youtube": return new Brand(R.drawable.platform_youtube, 0xffff0000);
            case "youtube tv": case "youtube_tv": return new Brand(R.drawable.platform_youtube_tv, 0xffffffff);
            case "spotify": return new Brand(R.drawable.platform_spotify, 0xff121212);
            case "hulu": return new Brand(R.drawable.platform_hulu, 0xff1ce783);
            case "tubi": return new Brand(R.drawable.platform_tubi, 0xff7408ff);
            case "peacock": return new Brand(R.drawable.platform_peacock, 0xff000000);
            case "paramount": case "paramount+": return new Brand(R.drawable.platform_paramount, 0xff0064ff);
            case "discovery plus": case "discovery+": case "discoveryplus":
                return new Brand(R.drawable.platform_discoveryplus, 0xfff5f5f5);
            case "pluto": case "pluto tv": return new Brand(R.drawable.platform_pluto, 0xff000000);
            case "roku": return new Brand(R.drawable.platform_roku, 0xfff5f5f5);
            case "betplus": case "bet+": return new Brand(R.drawable.platform_betplus, 0xffc2185b);
            case "cw": case "the cw": return new Brand(R.drawable.platform_cw, 0xff141414);
            case "freevee": case "amazon freevee": return new Brand(R.drawable.platform_freevee, 0xff84bd00);
            case "comcast": return new Brand(R.drawable.platform_comcast, 0xffffffff);
            case "directv": return new Brand(R.drawable.platform_directv, 0xff00a3e0);
            case "cinemax": return new Brand(R.drawable.platform_cinemax, 0xfff5f5f5);
            case "fawesome": return new Brand(R.drawable.platform_fawesome, 0xff141428);
            case "fubo": case "fubotv": return new Brand(R.drawable.platform_fubo, 0xff00a651);
            default: return null;
        }
    }

    /** The platform logo drawable for a label, or 0 when the label is not a known platform. */
    static int drawableFor(String label) {
        Brand b = brand(label);
        // 0 works as the "no platform" answer because Android resource ids are never 0.
        return b == null ? 0 : b.drawable;
    }

    /** The platform ground color for a label, or 0 when the label is not a known platform. */
    static int groundFor(String label) {
        Brand b = brand(label);
        // 0 here doubles as "no platform" and equals transparent black, so callers must test it
        // before painting with it.
        return b == null ? 0 : b.color;
    }

    /** The head drawable for a family key, or 0 when there is none. */
    static int personDrawable(String key) {
        // Keys are full "family:" queries, matched case-sensitively, unlike brand; any other key
        // or null gives 0.
        if (key == null) return 0;
        switch (key) {
            case "family:jordan": return R.drawable.person_brandon;
            case "family:sage": return R.drawable.person_evy;
            case "family:riley": return R.drawable.person_nikki;
            default: return 0;
        }
    }

    /** Start and end of the visible head inside its drawable, as fractions of its height. */
    static float[] headSpan(String key) {
        // The end fraction below 1 marks where the visible head stops inside the drawable; every
        // key, including unknown or null ones, starts at 0.
        if ("family:jordan".equals(key)) return new float[] {0f, 0.93f};
        if ("family:sage".equals(key)) return new float[] {0f, 0.96f};
        if ("family:riley".equals(key)) return new float[] {0f, 0.90f};
        return new float[] {0f, 1f};
    }

    /** The head image for a family key, scaled to fit its bounds. */
    static android.widget.ImageView headFit(Context ctx, String key, int size) {
        ImageView img = new ImageView(ctx);
        // The tag lets other code find the head view; it is hidden from accessibility because the
        // tile's caption already shows the label.
        img.setTag("person-head");
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        img.setAdjustViewBounds(false);
        img.setImageResource(personDrawable(key));
        img.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return img;
    }

    /** Sizes the head so its visible span fills HEAD_SHARE of the tile, starting HEAD_TOP down. */
    static android.widget.FrameLayout.LayoutParams headParams(String key, int size) {
        float[] span = headSpan(key);
        // Dividing by the span scales the whole drawable so that only its visible part fills the
        // share: size 300 with span 0 to 0.93 gives round(200 / 0.93) = 215 px.
        int height = Math.round(HEAD_SHARE * size / (span[1] - span[0]));
        android.widget.FrameLayout.LayoutParams p = new android.widget.FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Moves the drawable up by its blank top part so the visible head starts HEAD_TOP down;
        // with start 0 and size 300 this is round(18) = 18 px.
        p.topMargin = Math.round(HEAD_TOP * size - span[0] * height);
        return p;
    }

    /** The bundled asset path for the file name of a channel's logo, or null without one. */
    static String channelLogoAsset(RemoteController.Tile t) {
        // Only the file name after the last slash is kept, so "a/b/logo.png" maps to "logo.png" in
        // the bundled folder. A value ending in a slash leaves an empty name and gives null, as
        // does a missing or empty logo.
        if (t.logo == null || t.logo.isEmpty()) return null;
        String name = t.logo;
        int slash = name.lastIndexOf('/');
        if (slash >= 0) name = name.substring(slash + 1);
        return name.isEmpty() ? null : "comcast-logos/" + name;
    }


    /** Keyline color of an unfocused tile. */
    static final int GOLD_TRIM = 0xffc9a227;

    /** Where a head starts and how much of the tile's height it fills, as fractions of the tile. */
    static final float HEAD_TOP = 0.06f;
    /**
     * 0.06 + 0.667 ends the head at about 0.727 of the tile, above the caption band that fills the
     * bottom quarter.
     */
    static final float HEAD_SHARE = 0.6666667f;

    /** Keyline width in dp. */
    static final float GOLD_TRIM_DP = 3f;

    /** Ground color for tiles that have no platform brand and no app look. */
    private static int accent(String metric) {
        // Used only when neither a brand nor an app look supplies a color. The key is the trimmed,
        // lowercased label or the text after "family:", and anything else gets the default.
        switch (metric) {
            case "jordan": return 0xff214a63;
            case "sage": return 0xff654575;
            case "riley": return 0xff276459;
            case "sports": return 0xff91391e;
            case "comcast": return 0xff10577b;
            default: return 0xff384b64;
        }
    }

    /** Faint line pattern drawn behind plain label tiles. */
    private static final class Pattern extends View {
        /**
         * Selects the rounded frame drawing instead of the diagonal strokes.
         */
        private final boolean personal;
        /**
         * Reused across draws; onDraw resets style, color and width each time.
         */
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

        Pattern(Context c, boolean person) { super(c); personal = person; }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight();
            ink.setStyle(Paint.Style.STROKE);
            ink.setColor(0x55ffffff);
            // Stroke width and all coordinates scale with the view, so the pattern looks the same
            // at any tile size; at width 200 the stroke is 2.4 px.
            ink.setStrokeWidth(w * 0.012f);
            if (personal) {
                float r = w * 0.07f;
                // A rounded frame inset 7% on each side, with a short horizontal line at 68% of
                // the height.
                canvas.drawRoundRect(w * 0.07f, h * 0.07f, w * 0.93f, h * 0.93f, r, r, ink);
                float smile = h * 0.68f;
                canvas.drawLine(w * 0.38f, smile, w * 0.62f, smile, ink);
                return;
            }
            for (int i = 0; i < 3; i++) {
                // three diagonal strokes running from below the bottom edge to above the top edge
                float x = w * (0.30f + i * 0.14f);
                // Each stroke rises 0.8 of the width to the right: at width 200 they start at x =
                // 60, 88 and 116 and end past the right edge, where the view clips them.
                canvas.drawLine(x, h * 1.1f, x + w * 0.8f, -h * 0.1f, ink);
            }
        }
    }

    /** One tile: a ground gradient, an art layer and the gold keyline. */
    static View create(Context ctx, RemoteController.Tile tile, int s) {
        String label = tile.label;
        // The key drives brand, accent and the personal and titled flags. For open_wall family
        // tiles it becomes the text after the 7-character "family:" prefix, so "family:x" gives
        // "x".
        String key = label.trim().toLowerCase(java.util.Locale.ROOT);
        if (tile.a.equals("open_wall") && tile.q.startsWith("family:")) {
            key = tile.q.substring(7);
        }
        Brand brand = brand(key);
        // A platform: query overrides the label match by reading the name after the 9-character
        // prefix; an unknown name there sets brand to null even if the label had matched.
        if (tile.a.equals("open_wall") && tile.q.startsWith("platform:")) {
            brand = brand(tile.q.substring(9));
        }
        android.graphics.Bitmap heatIcon = null;
        Object[] heatApp = null;
        // Only open_app tiles consult the app table. An entry matches when its first field equals
        // the label ignoring case, or its second field equals the query, and the first match wins.
        if ("open_app".equals(tile.a)) {
            for (String[] entry : RemotePage.HEAT_APPS) {
                if (entry[0].equalsIgnoreCase(label) || entry[1].equals(tile.q)) {
                    heatIcon = HeatIcons.cached(ctx, entry[1]);
                    heatApp = RemotePage.HEAT_LOOK.get(entry[1]);
                    break;
                }
            }
        }
        boolean titled = key.equals("sports");
        boolean personal = key.equals("jordan") || key.equals("sage") || key.equals("riley");
        // The order is platform brand, then the app look's second element unboxed to int, then
        // accent. The channel logo, poster, head and glyph branches replace this gradient.
        int color = brand != null ? brand.color : heatApp != null ? (int) heatApp[1]
            : accent(key);
        FrameLayout frame = new FrameLayout(ctx);
        // ground: the tile color fading to a third of its brightness
        GradientDrawable ground = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[] { color, Color.rgb(Color.red(color) / 3, Color.green(color) / 3, Color.blue(color) / 3) });
        // The 10% corner radius is shared with the keyline and later read back by highlight.
        ground.setCornerRadius(s * 0.1f);
        frame.setBackground(ground);
        frame.setClipToOutline(true); // the art must honor the radius
        // the gold keyline rides in the foreground so later ground changes keep it
        GradientDrawable rim = new GradientDrawable();
        rim.setColor(0);
        rim.setCornerRadius(s * 0.1f);
        // At least 1 px so the keyline never disappears on low-density screens; at density 2 it is
        // 6 px.
        rim.setStroke(Math.max(1, Math.round(GOLD_TRIM_DP * ctx.getResources().getDisplayMetrics().density)),
                GOLD_TRIM);
        frame.setForeground(rim);
        if ("published_channel".equals(tile.a)) {
            String logoAsset = channelLogoAsset(tile);
            android.graphics.Bitmap logo = null;
            // A null resource is allowed in try-with-resources and is skipped. A missing asset, a
            // failed decode that returns null, or no logo field all leave logo null.
            try (InputStream in = logoAsset == null ? null : ctx.getAssets().open(logoAsset)) {
                logo = in == null ? null : BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                // no readable logo asset: the tile falls through to the other looks
            }
            if (logo != null) {
                // a light card with the channel logo and a network/channel caption
                ground.setColors(new int[] { 0xfff5f5f5, 0xffd9dee3 });
                ImageView img = new ImageView(ctx);
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setImageBitmap(logo);
                int side = Math.round(s * 0.19f);
                // At s = 300 the padding is 57, 50, 57 and 100 px; the third at the bottom keeps
                // the logo clear of the two-line caption.
                img.setPadding(side, s / 6, side, s / 3);
                frame.addView(img, new FrameLayout.LayoutParams(-1, -1));

                TextView caption = new TextView(ctx);
                // Falls back to the label when the network is null or empty; the second line shows
                // the query as the channel number.
                String network = tile.network == null || tile.network.isEmpty() ? tile.label : tile.network;
                caption.setText(network + "\nChannel " + tile.q);
                int barPadX = s / 18, barPadY = s / 40;
                caption.setPadding(barPadX, barPadY, barPadX, barPadY);
                caption.setGravity(Gravity.START);
                caption.setTextColor(0xffffffff);
                caption.setBackgroundColor(0xd018202a);
                caption.setMaxLines(2);
                caption.setEllipsize(android.text.TextUtils.TruncateAt.END);
                caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, s * 0.085f);
                frame.addView(caption, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
                // Returns early so no later layer is added; without a logo the tile continues to
                // the other looks.
                return frame;
            }
        }
        if ("show_go".equals(tile.a)) {
            ground.setColors(new int[] { 0xff18202a, 0xff0d1218 });
            // The fallback title goes in first and the image above it, so the title shows until
            // RemotePosters.load fills the image.
            frame.addView(posterFallback(ctx, label, s), new FrameLayout.LayoutParams(-1, -1));
            ImageView img = new ImageView(ctx);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            frame.addView(img, new FrameLayout.LayoutParams(-1, -1));
            RemotePosters.load(ctx, tile.poster, img, s);
            depth(ctx, frame, s * 0.1f);
            return frame;
        }
        // An app icon takes precedence over a brand logo when both exist.
        if (heatIcon != null || brand != null) {
            ImageView art = new ImageView(ctx);
            art.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (heatIcon != null) art.setImageBitmap(heatIcon); else art.setImageResource(brand.drawable);
            // platform tiles get a wider side inset than app tiles
            if (tile.q.startsWith("platform:")) {
                int inset = Math.round(s * 0.19f);
                art.setPadding(inset, s / 4, inset, s / 4);
            } else {
                int inset = s / 12;
                art.setPadding(inset, inset, inset, s / 4);
            }
            frame.addView(art, new FrameLayout.LayoutParams(-1, -1));

            TextView caption = new TextView(ctx);
            caption.setText(label);
            caption.setSingleLine(true);
            caption.setEllipsize(android.text.TextUtils.TruncateAt.END);
            caption.setGravity(Gravity.CENTER);
            caption.setTextColor(0xffffffff);
            caption.setShadowLayer(2f, 0f, 1f, 0xff000000);
            caption.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, s * 0.105f);
            // The caption band is the bottom quarter, matching the art's bottom padding.
            frame.addView(caption, new FrameLayout.LayoutParams(-1, s / 4, Gravity.BOTTOM));
        } else if (personal && personDrawable(tile.q) != 0) {
            ground.setColors(new int[] { 0xff000000, 0xff000000 });
            // headParams places the head so it ends above the caption band.
            frame.addView(headFit(ctx, tile.q, s), headParams(tile.q, s));

            TextView caption = new TextView(ctx);
            caption.setText(label);
            caption.setSingleLine(true);
            caption.setEllipsize(android.text.TextUtils.TruncateAt.END);
            caption.setGravity(Gravity.CENTER);
            caption.setTextColor(0xffffffff);
            caption.setShadowLayer(2f, 0f, 1f, 0xff000000);
            caption.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, s * 0.105f);
            caption.setBackgroundColor(0x66000000);
            frame.addView(caption, new FrameLayout.LayoutParams(-1, s / 4, Gravity.BOTTOM));
        } else if (!personal && !tile.q.equals("library:tv") && !tile.q.equals("library:movie")
                && !tile.a.equals("open_menu")) {
            frame.addView(new Pattern(ctx, personal), new FrameLayout.LayoutParams(-1, -1));
            TextView word = new TextView(ctx);
            word.setText(label);
            word.setTextColor(0xffffffff);
            word.setTextSize(TypedValue.COMPLEX_UNIT_PX, s * (personal ? 0.18f : 0.15f));
            word.setTypeface(Typeface.create(personal ? "serif" : "sans-serif-condensed",
                    titled ? Typeface.BOLD_ITALIC : Typeface.BOLD));
            word.setGravity(Gravity.CENTER);
            word.setPadding(s / 14, 0, s / 14, 0);
            frame.addView(word, new FrameLayout.LayoutParams(-1, -1));
        } else {
            // Reached by library and menu tiles and by family tiles without a head. Library tiles
            // get a flat color because lo equals hi, and an unmatched query shows the whole label
            // as its glyph.
            String glyph;
            int lo, hi;
            switch (tile.q) {
                case "library:tv": lo = 0xff0f4c5c; hi = 0xff0f4c5c; glyph = "TV SHOWS"; break;
                case "library:movie": lo = 0xff7f1d2d; hi = 0xff7f1d2d; glyph = "MOVIES"; break;
                case "family:jordan": lo = 0xff0d3b2c; hi = 0xff1f7050; glyph = "J"; break;
                case "family:sage": lo = 0xff4c34c2; hi = 0xff8a5cf0; glyph = "S"; break;
                case "family:riley": lo = 0xff93355a; hi = 0xffcf6483; glyph = "R"; break;
                default: lo = 0xff323d52; hi = 0xff141b27; glyph = label; break;
            }
            ground.setColors(new int[] { lo, hi });
            if (tile.a.equals("open_menu")) {
                // A thin translucent border marks menu tiles, at least 1 px and 3 px at s = 300.
                ground.setStroke(Math.max(1, s / 100), 0x73ffffff);
            }
            TextView word = new TextView(ctx);
            word.setText(glyph);
            word.setGravity(Gravity.CENTER);
            word.setTextColor(0xffffffff);
            word.setTypeface(Typeface.DEFAULT_BOLD);
            // Family glyphs are single letters and are drawn at 32% of s; longer glyphs use 14%.
            word.setTextSize(TypedValue.COMPLEX_UNIT_PX, s * (personal ? 0.32f : 0.14f));
            frame.addView(word, new FrameLayout.LayoutParams(-1, -1));
            // Family tiles add the label in the bottom quarter, below the letter.
            if (personal) {
                TextView name = new TextView(ctx);
                name.setText(label);
                name.setTextSize(TypedValue.COMPLEX_UNIT_PX, s * 0.095f);
                name.setGravity(Gravity.CENTER);
                name.setTextColor(0xffffffff);
                frame.addView(name, new FrameLayout.LayoutParams(-1, s / 4, Gravity.BOTTOM));
            }
        }
        return frame;
    }

    /** A focusable poster card: the poster loads over a title fallback on a dark ground. */
    static FrameLayout posterCard(Context context, RemoteController.Tile tile, int width, int height) {
        FrameLayout card = new FrameLayout(context);
        // 8% of the shorter side, so a 160 x 240 card gets a 12.8 px radius.
        float radius = Math.min(width, height) * 0.08f;
        GradientDrawable ground = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { 0xff18202a, 0xff0d1218 });
        ground.setCornerRadius(radius);
        card.setBackground(ground);
        card.setClipToOutline(true);
        card.addView(posterFallback(context, tile.label, width), new FrameLayout.LayoutParams(-1, -1));

        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        card.addView(image, new FrameLayout.LayoutParams(-1, -1));
        // The image sits above the fallback, so a loaded poster covers the title text.
        RemotePosters.load(context, tile.poster, image, width);
        depth(context, card, radius);
        // Called before any focus so the gold ring is set; with no foreground yet, highlight reads
        // the radius from the background.
        highlight(card, false);
        card.setFocusable(true);
        card.setClickable(true);
        card.setContentDescription(tile.label);
        // The tag encodes action and query, "remote-tile:" then the action, a colon and the query.
        card.setTag("remote-tile:" + tile.a + ":" + tile.q);
        card.setOnFocusChangeListener((view, focused) -> {
            // an activated card keeps its highlight when focus leaves
            if (focused || !view.isActivated()) highlight(view, focused);
        });
        return card;
    }

    /**
     * Padding and text size scale with the width: width 240 gives 20 px sides and 26.4 px text.
     */
    private static TextView posterFallback(Context context, String label, int width) {
        TextView text = new TextView(context);
        text.setTag("remote-poster-fallback");
        text.setText(label);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(0xffe0e9ef);
        int pad = width / 12;
        text.setPadding(pad, 0, pad, 0);
        text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, width * 0.11f);
        return text;
    }

    /** A rounded outline and a 10dp elevation, so the tile casts a shadow. */
    static void depth(Context ctx, View tile, float radius) {
        // The outline is computed from the view's current size each time it is asked for, so it
        // follows later resizes.
        tile.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View v, Outline out) {
                out.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        // 10 dp converted to pixels, so 20 px at density 2.
        tile.setElevation(ctx.getResources().getDisplayMetrics().density * 10f);
    }

    /** Paints the keyline white when on and gold when off, marks the tile selected and lifts it. */
    static void highlight(View tile, boolean on) {
        // One method serves both kinds of view. create's tiles carry the radius in their keyline
        // foreground, while a poster card has only a rounded background on its first call.
        float density = tile.getResources().getDisplayMetrics().density;
        // the radius comes from the foreground when it has one, else from the background
        float radius = tile.getForeground() instanceof GradientDrawable
            && ((GradientDrawable) tile.getForeground()).getCornerRadius() > 0
                ? ((GradientDrawable) tile.getForeground()).getCornerRadius()
                : tile.getBackground() instanceof GradientDrawable
                    ? ((GradientDrawable) tile.getBackground()).getCornerRadius() : 0f;
        GradientDrawable ring = new GradientDrawable();
        ring.setColor(0);
        ring.setCornerRadius(radius);
        ring.setStroke(Math.max(1, Math.round(GOLD_TRIM_DP * density)),
            on ? 0xffffffff : GOLD_TRIM);
        // Each call replaces the foreground with a new ring, so turning off brings back the
        // GOLD_TRIM keyline at the same width.
        tile.setForeground(ring);
        tile.setSelected(on);
        // Lifts 6 dp above the elevation set by depth, and drops back to 0 when off.
        tile.setTranslationZ(on ? density * 6f : 0f);
    }
}
