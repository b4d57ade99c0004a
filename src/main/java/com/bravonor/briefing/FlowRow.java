package com.bravonor.briefing;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new line when the next one
 * does not fit, with the same gap between children and between lines.
 */
final class FlowRow extends ViewGroup {
    final int gap;

    FlowRow(Context context, int gapPx) {
        super(context);
        gap = gapPx;
    }

    /** Children added without params wrap their content. */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int mode = MeasureSpec.getMode(widthSpec);
        // Unbounded width never wraps.
        int room = mode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, line = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, widthSpec, heightSpec);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // A child wider than the room still gets a line of its own.
            if (x > 0 && x + w > room) {
                y += line + gap;
                x = 0;
                line = 0;
            }
            x += w + gap;
            line = Math.max(line, h);
            widest = Math.max(widest, x - gap);
        }
        setMeasuredDimension(resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthSpec),
                resolveSize(y + line + getPaddingTop() + getPaddingBottom(), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int room = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, line = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (x > 0 && x + w > room) {
                y += line + gap;
                x = 0;
                line = 0;
            }
            int left = getPaddingLeft() + x, top = getPaddingTop() + y;
            child.layout(left, top, left + w, top + h);
            x += w + gap;
            line = Math.max(line, h);
        }
    }
}
