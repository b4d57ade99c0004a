package com.bravonor.briefing;

import android.graphics.Canvas;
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
 * A glossy pill-shaped button face standing on a dark ledge with a soft stacked shadow.
 * The face is drawn inside the drawable's bounds, leaving {@link #under()} pixels at the
 * bottom for the ledge and shadow.
 */
final class Clay extends Drawable {
    /** Palette colors. */
    static final int BG = -16777216, INK = -854537, FAINT = -7431772,
        BODY_TEXT = -1775123, DIM = -3616552;
    static final int LIME = -5709556, BLUE = -15095832,
        AMBER = -674774, RED = -42418, STEEL_FLAT = -14011588;
    /** Face material: lime, blue or brushed steel. */
    enum Kind {
        LIME, BLUE, STEEL
    }

    final Kind kind;
    final float density;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

    Clay(Kind kind, float density) {
        this.kind = kind;
        this.density = density;
    }

    /** How far the dark ledge sits below the face. */
    float ledge() { return 4f * density; }

    /** Space reserved below the face for the ledge and the shadow. */
    int under() { return Math.round(ledge() + 4f * density); }

    /**
     * Half the height as radius turns both ends into full semicircles, so the face is always a
     * pill whatever its width.
     */
    float radius(RectF r) { return r.height() / 2f; } // full bend

    @Override
    public void draw(Canvas c2) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) return;
        // The face stops under() short of the bottom so the ledge and shadow still land inside the
        // bounds. At density 2, ledge() is 8 and under() is round(8 + 8) = 16.
        RectF r = new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom - under());
        // Bounds no taller than under() leave no face, and nothing is drawn.
        if (r.height() <= 0) return;
        sculpted(c2, r, radius(r));
    }

    /**
     * Draws the stacked shadow, the ledge, the gradient face, a darkening toward the
     * bottom of the face, a top rim highlight and a sheen pane near the top.
     */
    private void sculpted(Canvas c2, RectF r, float rad) {
        // Six stacked translucent copies below the face: each one further down and
        // further inset, darker the closer it is to the face.
        final float dy = under() - ledge();
        p.setShader(null);
        // Runs from the farthest copy (i = 6) to the nearest, so nearer, darker copies paint over
        // farther ones. At density 2, dy is 8, and i = 6 sits 8px lower and 4px in at alpha 18.
        for (int i = 6; i >= 1; i--) {
            float t = i / 6f;
            int a = (int) (18 + 51 * (1 - t));
            // Alpha runs from 18 (i = 6) to 60 (i = 1, 18 + 42.5 truncated). The RGB bits stay
            // zero, so every copy is black.
            p.setColor(a << 24);
            float inset = dy * 0.5f * t;      // inward as it drops
            float drop = dy * t;              // deeper as it goes
            c2.drawRoundRect(new RectF(r.left + inset, r.top + ledge() + drop,
                    r.right - inset, r.bottom + ledge() + drop), rad, rad, p);
        }

        // The dark ledge: the face's shape shifted down.
        p.setColor(ledgeColor());
        c2.drawRoundRect(offset(r, ledge()), rad, rad, p);

        // The face itself, filled with the material's gradient.
        p.setColor(0xFFFFFFFF);
        // Opaque white paint color lets the shader's colors show at full strength, because the
        // paint's alpha scales the shader.
        p.setShader(face(r));
        c2.drawRoundRect(r, rad, rad, p);
        p.setShader(null);

        // Inscribe on the face only (never on the air around it).
        Path clip = new Path();
        clip.addRoundRect(r, rad, rad, Path.Direction.CW);
        // The save is paired with the restore below, so the clip covers only the bottom shade and
        // not the rim or sheen.
        c2.save();
        c2.clipPath(clip);

        float dome = r.height() * 0.5f;
        // Bottom shade: transparent at 55% of the height, fading to a quarter-alpha black
        // at the bottom edge.
        p.setColor(0xFFFFFFFF);
        p.setShader(new LinearGradient(0, r.bottom - r.height() * 0.45f, 0,
                r.bottom, 0x00000000, 0x40000000, Shader.TileMode.CLAMP));
        c2.drawRect(r, p);
        p.setShader(null);
        c2.restore();

        // Rim highlight: a stroke along the edge, lit at the top and fading out by mid-height.
        float sw = 2f * density;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(sw);
        p.setColor(0xFFFFFFFF);
        // The end color is the same white with zero alpha, so the stroke fades out instead of
        // darkening.
        p.setShader(new LinearGradient(0, r.top, 0, r.top + dome,
                highlight(), highlight() & 0x00FFFFFF, Shader.TileMode.CLAMP));
        // Insetting by half the stroke width keeps the whole stroke inside the face edge.
        c2.drawRoundRect(inset(r, sw / 2f), rad, rad, p);
        p.setShader(null);
        // The paint is shared, so it must go back to FILL or the sheen and the next draw() would
        // be stroked.
        p.setStyle(Paint.Style.FILL);

        // SHEEN: a soft rounded pane near the top of the face.
        RectF glint = new RectF(r.left + r.height() * 0.3f, r.top + r.height() * 0.1f,
                r.right - r.height() * 0.3f, r.top + r.height() * 0.45f);
        p.setColor(0xFFFFFFFF);
        p.setShader(new LinearGradient(0, glint.top, 0, glint.bottom,
                kind == Kind.STEEL ? 0x24FFFFFF : 0x55FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        c2.drawRoundRect(glint, glint.height() / 2f, glint.height() / 2f, p);
        p.setShader(null);
    }

    private Shader face(RectF r) {
        switch (kind) {
            case LIME:
                return vertical(r, -3738310, LIME, -7619072);
            case BLUE:
                return vertical(r, -10696459, BLUE, -15824702);
            default:
                // Brushed steel: a dark grey gradient, lighter at the top.
                return new LinearGradient(0, r.top, 0, r.bottom,
                        new int[]{-11905438, -13484986, -14340811},
                        new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
        }
    }

    /**
     * The middle stop sits at 45%, above centre, so the lower half is mostly the mid-to-low blend.
     */
    private static Shader vertical(RectF r, int light, int mid, int low) {
        return new LinearGradient(0, r.top, 0, r.bottom,
            new int[]{light, mid, low}, new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP);
    }

    private int highlight() {
        // top sheen; the steel face gets a fainter one
        return kind == Kind.STEEL ? 0x2EFFFFFF : 0x73FFFFFF;
    }

    /** rect shifted down by d. */
    private static RectF offset(RectF r, float d) {
        return new RectF(r.left, r.top + d, r.right, r.bottom + d);
    }

    private static RectF inset(RectF r, float d) {
        return new RectF(r.left + d, r.top + d, r.right - d, r.bottom - d);
    }

    private int ledgeColor() {
        // Translucent black for the ledge under the face.
        return 0x8C000000;
    }

    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter cf) {}
    /**
     * Rounded ends and the translucent shadow leave pixels uncovered, so the result is never
     * opaque.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
