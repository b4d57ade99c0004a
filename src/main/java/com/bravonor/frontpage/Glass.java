package com.bravonor.frontpage;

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
 * Glass look. One shared Drawable paints every glass piece (tiles, panels,
 * pills): a blurred halo, a frame of nested rings, a dark tinted body with a
 * gloss band, a top bevel and a bright rim.
 */
public final class Glass extends Drawable {

    public enum Form { TILE, PANEL, PILL }

    public static final class Tint {
        public final int rim, gloss, mid, low, number;
        Tint(int rim, int gloss, int mid, int low, int number) {
            this.rim = rim; this.gloss = gloss; this.mid = mid; this.low = low; this.number = number;
        }
    }

    // The theme palette.
    public static final Tint RED = new Tint(-897460, -4699319, -7071465, -8646381, -24164);
    public static final Tint PURPLE = new Tint(-4284434, -8360798, -10729096, -11715993, -2702593);
    public static final Tint BLUE = new Tint(-9986838, -10781272, -13674878, -14464912, -6500865);
    public static final Tint LIME = new Tint(-3673470, -7755173, -10847702, -11770846, -2097250);
    public static final Tint ORANGE = new Tint(-291258, -3443900, -6273016, -7978996, -13428);
    public static final Tint GREEN = new Tint(-7409777, -10313375, -13668820, -14000600, -4325447);
    public static final Tint TEAL = new Tint(-10492954, -11559517, -15439761, -15772067, -5835273);
    // Fallback tint for anything without its own color.
    public static final Tint STEEL = new Tint(-7363656, -10523010, -13221555, -13945794, -3155226);

    /**
     * Pixels per dp; every dp size below is multiplied by it.
     */
    final float d;
    final float radiusDp;
    float deep = 1f;  // below 1 darkens the body, softens the gloss and drops the shine
    public boolean angled;  // chamfer the corners of non-panel forms
    public boolean reminder;    // demands attention: thick white rim
    public final Tint tint;
    public final Form form;

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF outer, body, rings[], shine, edge;
    private float[] ringRadius;
    private Shader[] ringShader;
    private float r, or, frame, ringWidth, rimWidth, er, stroke1, bevelInset, cut;
    private Path edgeCut;
    private float edgeWidth;
    private Path atCut;
    private Path gloss, clip, outerCut, bodyCut, ringCut[];
    private Shader frameShader, topShader, shineShader, bodyShader, glossShader;
    private BlurMaskFilter blur;

    public Glass(Tint tint, Form form, float d) { this(tint, form, d, 0f); }
    public Glass(Tint tint, Form form, float d, float radiusDp) {
        this.tint = tint; this.form = form; this.d = d; this.radiusDp = radiusDp;
    }

    /**
     * Read only in onBoundsChange, so a change takes effect at the next bounds change. The same
     * holds for angled.
     */
    public Glass deep(float depth) { this.deep = depth; return this; }    // values below 1 darken

    /** Halo room, so views can match the drawable's margin. */
    public int margin() { return Math.round((form == Form.TILE ? 9 : form == Form.PANEL ? 5 : 3) * d); }

    /**
     * Scales each channel by f and always returns an opaque color; the input alpha is dropped. For
     * example, a red of 200 at f = 0.5 becomes 100.
     */
    static int dark(int c, float f) {
        return Color.rgb((int) (Color.red(c) * f), (int) (Color.green(c) * f), (int) (Color.blue(c) * f));
    }

    private static RectF in(RectF r, float i) {
        return new RectF(r.left + i, r.top + i, r.right - i, r.bottom - i);
    }

    // A uniform corner cut: all four corners chamfered by c.
    static Path angled(RectF r, float c) {
        Path a = new Path();
        a.moveTo(r.left + c, r.top); a.lineTo(r.right - c, r.top);
        a.lineTo(r.right, r.top + c); a.lineTo(r.right, r.bottom - c);
        a.lineTo(r.right - c, r.bottom); a.lineTo(r.left + c, r.bottom);
        a.lineTo(r.left, r.bottom - c); a.lineTo(r.left, r.top + c);
        a.close();
        return a;
    }

    /**
     * Shrinking a 45° chamfer by an inset shortens it by inset*(√2−1); for example, cut 20 at
     * inset 10 gives 15.86. The floor of d keeps every cut at least 1dp.
     */
    private float cutAt(float inset) {   // chamfer of a piece inset by the given amount, at least 1dp
        return Math.max(d, cut - inset * 0.4142f);
    }

    public boolean cut() { return cut > 0; }   // true when corners are chamfered

    /**
     * Uses the paint's current style, so the same call both fills and strokes.
     */
    private void fill(Canvas c, Path cutPath, RectF r, float radius) {
        if (cut > 0) c.drawPath(cutPath, p); else c.drawRoundRect(r, radius, radius, p);
    }

    @Override protected void onBoundsChange(Rect bounds) {
        int pad = margin();
        outer = new RectF(bounds.left + pad, bounds.top + pad, bounds.right - pad, bounds.bottom - pad);
        body = null;   // stays null when the bounds can't hold the frame; draw() then paints nothing
        boolean panel = form == Form.PANEL;
        boolean pill = form == Form.PILL;
        boolean tile = form == Form.TILE;

        frame = (tile ? 14 : panel ? 7 : 4) * d;
        // Returning here leaves body null, so draw() paints nothing until the bounds can hold the
        // frame.
        if (outer.width() <= frame * 2 || outer.height() <= frame * 2) return;

        float h = outer.height();
        // A pill with no radius gets half its height, giving round ends; other forms default to
        // 30dp for tiles and 20dp otherwise.
        float e = pill && radiusDp <= 0 ? h / 2 : (radiusDp > 0 ? radiusDp : tile ? 30 : 20) * d;
        // Clamped so the corner arcs never overlap.
        or = Math.min(e, Math.min(h, outer.width()) / 2f);
        body = in(outer, frame);
        // Chamfered corners: when asked for, or whenever the radius stays under
        // its cap. Panels stay fully round.
        cut = form != Form.PANEL && (angled || !(or >= Math.min(h, outer.width()) / 2f))
                ? Math.min(0.95f * or, h * 0.175f) : 0f;
        // These paths are built lazily in draw() from the current rects, so they are dropped here
        // to be rebuilt for the new bounds.
        atCut = null; edgeCut = null;
        outerCut = cut > 0 ? angled(outer, cut) : null;
        bodyCut = cut > 0 ? angled(body, cutAt(frame)) : null;

        frameShader = new LinearGradient(0, outer.top, 0, outer.bottom,
                tint.gloss, tint.mid, Shader.TileMode.CLAMP);

        // The enclosing frame: nested rings between rim and body, most opaque
        // at the outermost and innermost ring, fading out in between.
        int nRings = tile ? 9 : panel ? 6 : 4;
        rings = new RectF[nRings]; ringRadius = new float[nRings];
        ringShader = new Shader[nRings]; ringCut = new Path[nRings];
        // The 1.3 factor makes neighbouring strokes overlap with no gaps. For a tile at d = 2 the
        // frame is 28px, the spacing is 3.1px and the width is 4.0px.
        ringWidth = frame / nRings * 1.3f;
        for (int i = 0; i < nRings; i++) {
            // Ring centres sit at the midpoints of equal slices of the frame, so ramp runs from
            // near +1 at the outside to near −1 at the inside.
            float t = (i + 0.5f) / nRings;
            float ramp = (float) Math.cos(t * Math.PI);   // + outer rings, 0 middle, - inner rings
            float inset = frame * t;
            // Alpha is |ramp|*216, at most 0xD8, replacing the color's own alpha. With 9 tile
            // rings the middle one (t = 0.5) gets alpha 0 and vanishes.
            int bright = ((Math.round(Math.abs(ramp) * 216) << 24)) | (tint.number & 0xFFFFFF);
            int shade = ((Math.round(Math.abs(ramp) * 216) << 24)) | (dark(tint.low, 0.3f) & 0xFFFFFF);
            rings[i] = in(outer, inset); ringRadius[i] = Math.max(0, or - inset);
            if (cut > 0) ringCut[i] = angled(rings[i], cutAt(inset));
            // Outer rings run bright to dark downward and inner rings run dark to bright, so the
            // frame reads as a raised lip.
            ringShader[i] = new LinearGradient(0, outer.top, 0, outer.bottom,
                    ramp > 0 ? bright : shade, ramp > 0 ? shade : bright, Shader.TileMode.CLAMP);
        }

        // The body of glass: one tint carried top-to-bottom, darker for panels and pills.
        r = pill && radiusDp <= 0 ? body.height() / 2 : Math.max(d * 2, or - frame);
        r = Math.min(r, Math.min(body.height(), body.width()) / 2f);
        // Keeps the blur radius positive, which BlurMaskFilter requires, even when the margin
        // rounds to 0.
        blur = new BlurMaskFilter(Math.max(1f, pad * 0.9f), BlurMaskFilter.Blur.NORMAL);
        int gt = tint.gloss, mt = tint.mid, lt = tint.low;
        if (panel) { gt = dark(gt, .42f); mt = dark(mt, .52f); lt = dark(lt, .46f); }
        else if (pill) { gt = dark(gt, .62f); mt = dark(mt, .72f); lt = dark(lt, .66f); }
        // Applied on top of the form darkening.
        if (deep != 1) { gt = dark(gt, deep); mt = dark(mt, deep); lt = dark(lt, deep); }
        // Past bodyRise the CLAMP mode holds the low color.
        float bodyRise = d * 140;   // gradient length is capped, so tall bodies keep the dark end
        bodyShader = new LinearGradient(0, body.top, 0, body.top + Math.min(body.height(), bodyRise),
                new int[] { gt, mt, lt }, new float[] { 0f, 0.4f, 1f }, Shader.TileMode.CLAMP);
        // When corners are cut, the clip is the same Path object as bodyCut.
        clip = cut > 0 ? bodyCut : new Path();
        if (cut <= 0) clip.addRoundRect(body, r, r, Path.Direction.CW);

        // The glossy skin: a band across the top of the body whose lower edge is
        // a quadratic curve, deeper at the left end than at the right.
        float game = tile ? body.height() : Math.min(body.height(), panel ? d * 64 : body.height());
        float fill = body.top + (pill ? 0.50f : 0.40f) * game;   // depth at the left end
        float rise = body.top + (pill ? 0.34f : 0.22f) * game;   // depth at the right end
        gloss = new Path();
        gloss.moveTo(body.left, body.top); gloss.lineTo(body.left, fill);
        gloss.quadTo(body.left + body.width() * 0.45f, fill, body.right, rise);
        gloss.lineTo(body.right, body.top); gloss.close();
        // deep < 1 takes precedence over the form when choosing the gloss strength.
        glossShader = new LinearGradient(0, body.top, 0, fill,
                deep < 1 ? 0x26FFFFFF : panel ? 0x30FFFFFF : pill ? 0x48FFFFFF : 0x82FFFFFF,
                deep < 1 ? 0x0CFFFFFF : panel ? 0x10FFFFFF : pill ? 0x18FFFFFF : 0x34FFFFFF,
                Shader.TileMode.CLAMP);

        // The top bevel: an outline inset into the body, white at the top and
        // fading out over a short band.
        float bandPx = Math.min(0.16f * game, d * 22);
        bevelInset = pill ? 1.5f * d : panel ? 2.0f * d : 3.0f * d;
        stroke1 = (tile ? 5.0f : 2.4f) * d;
        // Fades to transparent white rather than black, so the band edge stays free of grey.
        topShader = new LinearGradient(0, body.top, 0, body.top + bandPx,
                panel ? 0x90FFFFFF : pill ? 0xB0FFFFFF : 0xF4FFFFFF, 0xFFFFFF, Shader.TileMode.CLAMP);
        rimWidth = (tile ? 2.2f : 1.5f) * d;   // the at-rest rim

        // One specular highlight, skipped for darkened slabs, pills and short panels.
        if (deep < 1 || pill || (panel && body.height() < d * 40)) shine = null;
        else shine = new RectF(body.left + body.width() * 0.07f, body.top + Math.min(body.height(), game) * 0.075f,
                body.left + body.width() * (panel ? 0.32f : 0.52f),
                body.top + Math.min(body.height(), game) * (panel ? 0.150f : 0.190f));
        // The end stop is transparent white, so the streak fades out to the right.
        shineShader = shine == null ? null : new LinearGradient(shine.left, 0, shine.right, 0,
                new int[] { panel ? 0x50FFFFFF : 0xB0FFFFFF, panel ? 0x28FFFFFF : 0x60FFFFFF, 0xFFFFFF },
                new float[] { 0, 0.55f, 1 }, Shader.TileMode.CLAMP);
    }

    @Override public void draw(Canvas c) {
        if (body == null) return;
        boolean panel = form == Form.PANEL;

        // 1. Outer glow: a blurred, rim-tinted halo.
        p.setStyle(Paint.Style.FILL); p.setShader(null);
        // Keeps the rim's RGB but swaps in the halo alpha.
        p.setColor((panel ? 0x60000000 : 0x90000000) | (tint.rim & 0xFFFFFF));
        // The mask filter has to be cleared right after the halo, or every later fill would blur
        // too.
        p.setMaskFilter(blur);
        fill(c, outerCut, outer, or);
        p.setMaskFilter(null);

        // 2. The frame: a vertical gloss-to-mid gradient.
        p.setColor(0xFFFFFFFF); p.setShader(frameShader);
        // Opaque white paint lets the shader's colors draw at their own alpha.
        fill(c, outerCut, outer, or);

        // 3. The nested rings over the frame.
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(ringWidth);
        for (int i = 0; i < rings.length; i++) {
            p.setShader(ringShader[i]);
            fill(c, ringCut[i], rings[i], ringRadius[i]);
        }
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);

        // 4. The body of glass.
        p.setColor(0xFFFFFFFF); p.setShader(bodyShader);
        fill(c, bodyCut, body, r);

        // 5. The glossy skin and shine, clipped to the body's own shape.
        c.save();
        c.clipPath(clip);
        p.setShader(glossShader); c.drawPath(gloss, p);
        // The radius is half the height, so the streak has fully round ends.
        if (shine != null) { p.setShader(shineShader); c.drawRoundRect(shine, shine.height() / 2, shine.height() / 2, p); }
        c.restore();

        // 5.5. The top bevel, drawn outside the body clip.
        RectF sh = in(body, bevelInset);
        float sr = Math.max(0, r - bevelInset);
        // Built once per bounds change, because onBoundsChange resets atCut to null.
        if (cut > 0 && atCut == null) atCut = angled(sh, cutAt(frame + bevelInset));
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(stroke1); p.setShader(topShader);
        fill(c, atCut, sh, sr);
        p.setShader(null);

        // A thin dark line, at least 1px, over the body's edge.
        p.setStrokeWidth(Math.max(1f, d * 1.2f)); p.setColor(0x70000000);
        fill(c, bodyCut, body, r);

        // 6. The rim around the outer edge.
        p.setStrokeWidth(reminder ? d * 2.6f : rimWidth);
        p.setColor(reminder ? 0xFFFFFFFF : tint.rim);
        // Inset by half the stroke so its outer edge lands on the outer rect rather than spilling
        // into the halo margin.
        edge = in(outer, p.getStrokeWidth() / 2);
        er = Math.max(0, or - p.getStrokeWidth() / 2);
        // Rebuilt only when the stroke width changes, for example when reminder is toggled, since
        // the path depends on that width.
        if (cut > 0 && (edgeCut == null || edgeWidth != p.getStrokeWidth())) {
            edgeCut = angled(edge, cutAt(p.getStrokeWidth() / 2));
            edgeWidth = p.getStrokeWidth();
        }
        fill(c, edgeCut, edge, er);
        // Leaves the paint in FILL, which the halo step of the next draw assumes.
        p.setStyle(Paint.Style.FILL);
    }

    @Override public void setAlpha(int a) { }
    @Override public void setColorFilter(ColorFilter cf) { }
    /**
     * Halo, rings and gloss are all partly transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
