package com.bravonor.frontpage;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A glossy rounded surface drawn as a ball or a football: a vertical body
 * gradient, sheen or glow washes, an inner rim and a trim outline. Alpha is
 * retained and applied to every layer.
 */
final class BallGlass extends Drawable {
    /** Whether the surface is drawn as a ball or as a football. */
    enum Look { BALL, FOOTBALL }

    /**
     * Stops in constructor order: light, body, shadow.
     */
    static final int[] BALL = {0xff273a5a, 0xff152948, 0xff102442};
    static final int[] FOOTBALL = {0xff5d8978, 0xff0e2d21, 0xff0a1e16};

    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    final int light, body, shadow, trim, label;
    final boolean labelLifted;
    final float radius, density;
    final Look look;
    int alpha = 255;
    /** Scales only the sheen washes of the ball look. */
    float sheenStrength = 1f;

    BallGlass(int[] triplet, int seam, float radius, float density, Look look) {
        light = triplet[0];
        body = triplet[1];
        shadow = triplet[2];
        trim = seam;
        this.radius = radius;
        this.density = density;
        this.look = look;
        // Lift the trim's value until the label contrasts with the body (and
        // with the light stop on a ball), or until it can lift no further.
        float[] hsv = new float[3];
        Color.colorToHSV(seam, hsv);
        int chosen = seam;
        // The targets are WCAG ratios: 4.5 against the body, and also 3 against the light stop on
        // a ball.
        while (contrast(chosen, body) < 4.5
                || (look == Look.BALL && contrast(chosen, light) < 3)) {
            // Value rises by 0.04 per step, reaching 1 within 25 steps. Saturation is pulled down
            // to at most 0.25 within 15 steps. So this exit always ends the loop, even if contrast
            // is still short.
            if (hsv[2] >= 1f && hsv[1] <= .25f) break;
            hsv[2] = Math.min(1f, hsv[2] + .04f);
            hsv[1] = Math.min(hsv[1], Math.max(.25f, hsv[1] - .05f));
            chosen = Color.HSVToColor(hsv);
        }
        label = chosen;
        // True whenever the contrast lift changed the trim color at all.
        labelLifted = label != seam;
    }

    /** Sets the sheen strength and returns this drawable. */
    BallGlass sheen(float strength) {
        sheenStrength = strength;
        return this;
    }

    /** The brewers and packers themes have fixed palettes; others derive one. */
    static BallGlass forTheme(String themeId, int accent, int seam,
            float radius, float density) {
        if ("brewers".equals(themeId)) {
            return new BallGlass(BALL, seam, radius, density, Look.BALL);
        }
        if ("packers".equals(themeId)) {
            return new BallGlass(FOOTBALL, seam, radius, density,
                    Look.FOOTBALL);
        }
        // Three stops from the accent's hue, with a saturation floor.
        float[] hsv = new float[3];
        Color.colorToHSV(accent, hsv);
        // The saturation floor keeps pale accents colored. For example, hue 210 at saturation 0.2
        // becomes 0.45, with the stops at values 0.52, 0.36 and 0.25.
        hsv[1] = Math.max(hsv[1], .45f);
        return new BallGlass(new int[]{
                at(hsv, .52f),
                at(hsv, .36f),
                at(hsv, .25f)}, seam, radius, density,
                Look.BALL);
    }

    /** The trim color lifted for a readable label. */
    int label() { return label; }

    static int at(float[] templateHsv, float value) {
        return Color.HSVToColor(new float[]{templateHsv[0],
                templateHsv[1], value});
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) return;
        float width = bounds.width();
        float height = bounds.height();
        float left = bounds.left;
        float top = bounds.top;
        // The corner radius is capped at half the shorter side. For example, 100×40 bounds with
        // radius 30 give 20.
        float clamped = Math.min(radius, Math.min(width, height) / 2f);
        RectF bounding = new RectF(bounds);

        // The washes are clipped to the rounded rectangle.
        Path bubble = new Path();
        bubble.addRoundRect(bounding, clamped, clamped, Path.Direction.CW);
        // The saved count lets the clip be undone, so the trim strokes below are drawn unclipped.
        int mark = canvas.save();
        canvas.clipPath(bubble);
        // The paint alpha multiplies each shader's colors, so one setting fades every wash.
        p.setAlpha(alpha);
        p.setShader(new LinearGradient(0, top, 0, top + height,
                new int[]{light, body, shadow},
                new float[]{0f, .55f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(bounding, p);
        // Darken toward the edges.
        p.setShader(new RadialGradient(left + width / 2f,
                top + height * .38f, Math.max(width, height) * .72f,
                new int[]{0x00000000, 0x00000000, withAlpha(shadow, .45f)},
                new float[]{0f, .6f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(bounding, p);
        if (look == Look.BALL) {
            // Sheen band across the top.
            RectF bars = new RectF(left + width * .06f, top + height * .02f,
                    left + width * .94f, top + height * .30f);
            // sheenStrength scales each alpha. Product fractions must stay within 0–1, or
            // round(f*255) no longer fits the top byte of withAlpha.
            p.setShader(new LinearGradient(0, bars.top, 0, bars.bottom,
                    new int[]{
                            withAlpha(0xffffff, sheenStrength * .33f),
                            withAlpha(0xe6eeff, sheenStrength * .50f),
                            0x00ffffff},
                    new float[]{0f, .55f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(bars, clamped * .8f, clamped * .8f, p);
            // Glossy highlight upper-left.
            float glint = Math.min(width, height) * .16f;
            float glintX = left + width * .20f;
            float glintY = top + height * .14f;
            p.setShader(new RadialGradient(glintX, glintY, glint,
                    new int[]{
                            withAlpha(0xffffff, sheenStrength * .93f),
                            withAlpha(0xffffff, sheenStrength * .33f),
                            withAlpha(0xffffff, 0)},
                    new float[]{0f, .35f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(glintX, glintY, glint, p);
            p.setShader(new LinearGradient(0, top + height * .86f,
                    0, top + height, new int[]{0x00ffffff, 0x80c8d6f0},
                    null, Shader.TileMode.CLAMP));
            canvas.drawRect(left, top + height * .86f,
                    left + width, top + height, p);
        } else {
            // Horizontally stretched glow near the top.
            float radiance = Math.min(width, height) * .55f;
            canvas.save();
            // Scaling x by width/height turns the radial glow into an ellipse as wide as the
            // surface. For example, 300×100 gives a scale of 3. The clip keeps the oversized rect
            // inside the bubble.
            float aspectRatio = Math.max(1f, width / height);
            float scaleCenterX = left + width * .5f;
            float scaleCenterY = top + height * .22f;
            canvas.scale(aspectRatio, 1f, scaleCenterX, scaleCenterY);
            p.setShader(new RadialGradient(scaleCenterX,
                    scaleCenterY, radiance,
                    new int[]{withAlpha(light, .8f), withAlpha(light, .2f),
                            0x00000000},
                    new float[]{0f, .5f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(left - width, top, left + width * 2f,
                    top + height, p);
            canvas.restore();
        }
        p.setShader(null);
        // Dark interior rim on both looks.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(density * 2.5f);
        p.setColor(0x59000000);
        // setColor resets alpha, so the rim's own 0x59 is reapplied scaled by the drawable's
        // alpha. For example, alpha 128 gives 128*89/255 = 44.
        p.setAlpha(alpha * 0x59 / 255);
        float interior = density * 1.8f;
        canvas.drawRoundRect(new RectF(bounding.left + interior, bounding.top
                + interior, bounding.right - interior, bounding.bottom
                - interior), clamped, clamped, p);
        canvas.restoreToCount(mark);

        // Trim stroke inside the surface edge.
        float stroke = 1.6f * density;
        p.setColor(trim);
        p.setAlpha(alpha);
        p.setStrokeWidth(stroke);
        // Insetting by half the stroke keeps the whole trim line inside the bounds.
        float offset = stroke / 2f;
        canvas.drawRoundRect(new RectF(bounding.left + offset, bounding.top
                + offset, bounding.right - offset, bounding.bottom - offset),
                clamped, clamped, p);
        float inset = 3.6f * density;
        p.setStrokeWidth(.8f * density);
        // The inner line draws at 153/255, or 60%, of the drawable's alpha.
        p.setAlpha(alpha * 153 / 255);
        canvas.drawRoundRect(new RectF(bounding.left + inset,
                        bounding.top + inset, bounding.right - inset,
                        bounding.bottom - inset),
                Math.max(0, clamped - inset), Math.max(0, clamped - inset),
                p);
        p.setStyle(Paint.Style.FILL);
        // Paint style and alpha are reset for the next draw. The color filter is not reset.
        p.setAlpha(255);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        p.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    /**
     * Channels are scaled, capped at 255, and returned opaque. For example, 0x804020 at 1.5 gives
     * 0xc06030.
     */
    static int shade(int color, float factor) {
        return Color.rgb(Math.min(255, (int) (Color.red(color) * factor)),
                Math.min(255, (int) (Color.green(color) * factor)),
                Math.min(255, (int) (Color.blue(color) * factor)));
    }

    /**
     * alpha is a 0–1 fraction. For example, .45 gives a top byte of round(114.75) = 115.
     */
    static int withAlpha(int color, float alpha) {
        return (Math.round(alpha * 255f) << 24) | (color & 0xffffff);
    }

    /** WCAG contrast ratio between two colors. */
    static double contrast(int first, int second) {
        // The result ranges from 1, for equal luminance, to 21, for black against white.
        double a = lum(first);
        double b = lum(second);
        return (Math.max(a, b) + .05) / (Math.min(a, b) + .05);
    }

    static double lum(int color) {
        return .2126 * lin(Color.red(color))
                + .7152 * lin(Color.green(color))
                + .0722 * lin(Color.blue(color));
    }

    static double lin(int channel) {
        double value = channel / 255.0;
        // sRGB channel linearization, using a 0.03928 threshold.
        return value <= .03928 ? value / 12.92
                : Math.pow((value + .055) / 1.055, 2.4);
    }
}
