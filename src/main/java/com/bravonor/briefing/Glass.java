package com.bravonor.briefing;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A tinted glass card: a blurred colored glow around it, a vertical gradient face, a gloss
 * pane at the top, lit and shaded edge strokes, an inner hairline and an outer trim edge.
 * Tiles, panels and pills use different radii, margins and strengths.
 */
final class Glass extends Drawable {
    enum Form { TILE, PANEL, PILL }

    static final class Tint {
        /**
         * All five are packed ARGB ints, used as given.
         */
        final int rim, gloss, mid, low, number;

        Tint(int rim, int gloss, int mid, int low, int number) {
            this.rim = rim;
            this.gloss = gloss;
            this.mid = mid;
            this.low = low;
            this.number = number;
        }
    }

    /** One tint per card kind. */
    static final Tint
        CALL = new Tint(-897460, -4699319, -7071465, -8646381, -24164),
        TODO = new Tint(-4284434, -8360798, -10729096, -11715993, -2702593),
        MAIL = new Tint(-9986838, -10781272, -13674878, -14464912, -6500865),
        BRIEF = new Tint(-3673470, -7755173, -10847702, -11770846, -2097250),
        PROJECTS = new Tint(-291258, -3443900, -6273016, -7978996, -13428),
        MONEY = new Tint(-7409777, -10313375, -13668820, -14000600, -4325447),
        CALENDAR = new Tint(-10492954, -11559517, -15439761, -15772067, -5835273),
        CREW = new Tint(-2057620, -7574950, -10598856, -11913172, -11608),
        SMOKE = new Tint(-5709556, -12959672, -14538963, -15197151, -854537);

    final Tint tint;
    final Form form;
    final float density;
    /** Edge color override (0 = use the tint's rim). */
    int trim;
    /** When set, the outer edge is drawn solid white and thicker. */
    boolean reminder;

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    Glass(Tint tint, Form form, float density) {
        this.tint = tint;
        this.form = form;
        this.density = density;
    }

    /** Room left around the card for its blurred glow: widest for tiles, least for pills. */
    int margin() {
        // At density 2 this gives 18 for tiles, 10 for panels and 6 for pills, taken from every
        // side.
        return Math.round((form == Form.TILE ? 9f : form == Form.PANEL ? 5f : 3f) * density);
    }

    /**
     * Each channel is scaled by f, and the result is always fully opaque, whatever the alpha of c.
     * An f of 1 keeps the RGB unchanged.
     */
    static int dark(int c, float f) {
        return Color.rgb((int) (Color.red(c) * f),
            (int) (Color.green(c) * f), (int) (Color.blue(c) * f));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        int m = margin();
        RectF r = new RectF(b.left + m, b.top + m, b.right - m, b.bottom - m);
        // Bounds no larger than twice the margin leave no card, and nothing is drawn.
        if (r.width() <= 0 || r.height() <= 0) return;
        float rad = form == Form.PILL ? r.height() / 2f
            : (form == Form.TILE ? 30 : 20) * density;

        final boolean panel = form == Form.PANEL, pill = form == Form.PILL;
        // 1) THE GLOW: a blurred wash of the rim hue just around the card, fainter for panels.
        p.setStyle(Paint.Style.FILL);
        // The tint's own alpha is replaced: 0x60 for panels, 0x90 otherwise, with the rim's RGB
        // kept.
        p.setColor((panel ? 0x60000000 : 0x90000000) | (tint.rim & 0xFFFFFF));
        // A blur radius of 0.9 times the margin keeps most of the glow inside the space margin()
        // reserves.
        p.setMaskFilter(new BlurMaskFilter(m * 0.9f, BlurMaskFilter.Blur.NORMAL));
        canvas.drawRoundRect(r, rad, rad, p);
        p.setMaskFilter(null);

        final boolean tile = form == Form.TILE;
        // PALETTE: the three stops are read from the tint; panels and pills darken them.
        int rim = dark(tint.gloss, pill ? 0.62f : panel ? 0.42f : 1f),
            cta = dark(tint.mid, pill ? 0.72f : panel ? 0.52f : 1f),
            dep = dark(tint.low, pill ? 0.66f : panel ? 0.46f : 1f);

        // 2) THE FACE: one vertical gradient over at most the top 140dp, with a per-form alpha.
        float partH = Math.min(r.height(), 140f * density);
        int scalarA = panel ? 216 : pill ? 200 : 180;
        int railTop = withAlpha(rim, scalarA);
        int railMid = withAlpha(cta, scalarA);
        int railBot = withAlpha(dep, scalarA);
        // Opaque white paint color so the face gradient shows at its own alphas, not scaled by the
        // paint.
        p.setColor(0xFFFFFFFF);
        // Beyond partH the CLAMP mode holds the bottom color. On a 300dp card, the lower 160dp is
        // flat.
        p.setShader(new LinearGradient(0, r.top, 0, r.top + partH,
            new int[]{railTop, railMid, railBot}, new float[]{0f, 0.4f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(r, rad, rad, p);
        p.setShader(null);

        // Clip the gloss to the card's outline.
        Path lit = new Path();
        lit.addRoundRect(r, rad, rad, Path.Direction.CW);
        canvas.save();
        // The gloss path has square corners at the top, so clipping to the rounded outline keeps
        // it off the corners.
        canvas.clipPath(lit);

        // Panels measure the gloss against at most 64dp of height; also used by the edge bands.
        float half = form == Form.TILE ? r.height() : Math.min(r.height(),
            panel ? 64f * density : r.height());
        // Panel at density 1, 200dp tall: half is 64, sheenEnd is top + 25.6 and sheenApex is top
        // + 14.08. The gloss stays shallow on tall panels.
        float sheenEnd = r.top + (pill ? 0.5f : 0.4f) * half;
        float sheenApex = r.top + (pill ? 0.34f : 0.22f) * half;
        // Gloss pane: bounded by the top edge and a curve falling from the right edge
        // down to the left, filled with white fading downward.
        Path sheenMass = new Path();
        sheenMass.moveTo(r.left, r.top);                  // top-left
        sheenMass.lineTo(r.left, sheenEnd);               // down the left rim
        // The curve ends higher on the right (sheenApex) than on the left (sheenEnd), so the pane
        // is deepest on the left.
        sheenMass.quadTo(r.left + r.width() * 0.45f, sheenEnd, r.right, sheenApex); // curve to the right edge
        sheenMass.lineTo(r.right, r.top);                 // up the right edge
        sheenMass.close();                                // back along the top edge
        p.setShader(new LinearGradient(0, r.top, 0, sheenEnd,
            pill ? 0x2CFFFFFF : panel ? 0x1CFFFFFF : 0x46FFFFFF,
            pill ? 0x08FFFFFF : panel ? 0x06FFFFFF : 0x10FFFFFF,
            Shader.TileMode.CLAMP));
        canvas.drawPath(sheenMass, p);
        p.setShader(null);

        // The clip is dropped before the edge strokes, which would otherwise lose their outer
        // half.
        canvas.restore();

        // 3) EDGES: a white highlight along the top edge and a rim-colored shade along the bottom.
        float bandH = Math.min(half * 0.16f, 22f * density);
        float lightW = (pill ? 2.5f : panel ? 3f : 4.5f) * density;
        float shadeW = (form == Form.TILE ? 5f : 2.4f) * density;
        // White fades to transparent over bandH from the top. CLAMP keeps everything below that
        // band invisible, so only the top edge lights.
        stroke(canvas, r, rad, lightW, shadeW, new LinearGradient(0, r.top, 0, r.top + bandH,
            panel ? 0x66FFFFFF : pill ? 0x80FFFFFF : 0xD0FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        // This is the mirror of the top band: transparent at bandH above the bottom, rising to
        // alpha 0xB0 of the rim hue at the bottom edge.
        stroke(canvas, r, rad, lightW, form == Form.TILE ? 4f * density : 2f * density,
            new LinearGradient(0, r.bottom - bandH, 0, r.bottom,
                tint.rim & 0xFFFFFF, (tint.rim & 0xFFFFFF) | 0xB0000000, Shader.TileMode.CLAMP));

        // 4) INNER RIM: one dark hairline inset from the edge.
        p.setStyle(Paint.Style.STROKE);
        // At least one pixel wide, so the hairline survives at low density.
        p.setStrokeWidth(Math.max(1f, density));
        p.setColor(0x38000000);
        RectF inner = inset(r, (form == Form.TILE ? 2.8f : 2f) * density);
        // The radius shrinks by the inset so the corners stay concentric with the card. It is
        // clamped at 0 for small radii.
        float irad = Math.max(0, rad - (form == Form.TILE ? 2.8f : 2f) * density);
        canvas.drawRoundRect(inner, irad, irad, p);

        // 5) TRIM: the outer edge, solid white and thicker for a reminder, otherwise the
        // trim color or the tint's rim.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth((reminder ? 2.6f : tile ? 2.2f : 1.5f) * density);
        // A trim of 0 counts as unset and falls back to the tint's rim.
        p.setColor(reminder ? 0xFFFFFFFF : trim != 0 ? trim : tint.rim);
        // Must match the width set above, so the trim sits exactly inside r.
        float h2 = (reminder ? 2.6f : tile ? 2.2f : 1.5f) * density / 2f;
        RectF tr = inset(r, h2);
        float tre = Math.max(0, rad - h2);
        canvas.drawRoundRect(tr, tre, tre, p);
        // The paint is shared, so FILL is restored for the next draw().
        p.setStyle(Paint.Style.FILL);
    }

    /** One edge stroke, inset by {@code at}, painted with the given shader. */
    private void stroke(Canvas c, RectF r, float rad, float at, float w, Shader s) {
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(w);
        p.setColor(0xFFFFFFFF);
        p.setShader(s);
        RectF o = inset(r, at);
        // The radius shrinks by the inset to stay concentric, clamped at 0.
        float rr = Math.max(0, rad - at);
        c.drawRoundRect(o, rr, rr, p);
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);
    }

    /**
     * The alpha of c is replaced. The value a is expected to be 0..255, since higher bits would
     * spill past the alpha byte.
     */
    static int withAlpha(int c, int a) { return (a << 24) | (c & 0xFFFFFF); }

    private static RectF inset(RectF r, float d) {
        return new RectF(r.left + d, r.top + d, r.right - d, r.bottom - d);
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter cf) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
