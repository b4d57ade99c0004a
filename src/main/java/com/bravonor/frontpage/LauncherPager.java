/*
 * Lays out five full-size page containers side by side through translationX around the current
 * index, wrapping so the page after the last is the first. On touch down begin records the start
 * point; inspect then classifies the drag as horizontal paging, an upward swipe, blocked, or
 * passed to children, using travel beyond 24dp and whether the visible page can scroll vertically.
 * A horizontal drag shifts every page by offset; a release past 72dp calls select, which changes
 * page, can animate, and runs changed, while an upward release past 72dp runs openApps.
 */
package com.bravonor.frontpage;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Cyclical page surface that keeps vertical ownership in the visible page. */
final class LauncherPager extends FrameLayout {
    /**
     * PENDING until travel exceeds 24dp; PASS hands the rest of the gesture to child views.
     */
    static final int PENDING = 0;
    static final int HORIZONTAL = 1;
    static final int UP = 2;
    static final int BLOCKED = 3;
    static final int PASS = 4;

    final FrameLayout[] pages = new FrameLayout[5];
    int page;
    /**
     * Index of the page that scrolls vertically itself, and of the page whose lists listScrolls
     * probes; -1 means none.
     */
    int scrolling = -1;
    int scrollAware = -1;
    /**
     * Drag distance added to every page's translation, clamped to one width either way.
     */
    float offset;
    float x;
    float y;
    int gesture;
    boolean dragging;
    boolean vertical;
    boolean edge;
    private boolean panelTouch;
    Runnable changed = () -> {};
    Runnable openApps = () -> {};

    LauncherPager(Context context) {
        super(context);
        setClipChildren(true);
        setClickable(true);
        for (int index = 0; index < pages.length; index++) {
            pages[index] = new FrameLayout(context);
            addView(pages[index], new LayoutParams(-1, -1));
        }
    }

    /**
     * Wraps any index into 0..4, so wanted = -1 gives ((-1 % 5) + 5) % 5 = 4.
     */
    void select(int wanted, boolean animated) {
        int next = ((wanted % pages.length) + pages.length) % pages.length;
        if (next == page) {
            settle();
            return;
        }
        for (FrameLayout item : pages) item.animate().cancel();
        // Only a one-step forward move counts as forward: page 4 to 0 gives (0 - 4 + 5) % 5 = 1,
        // so delta = 1; a jump of two animates as backward.
        int delta = ((next - page + pages.length) % pages.length) == 1 ? 1 : -1;
        float start = offset + delta * getWidth();
        int old = page;
        page = next;
        offset = 0f;
        position();
        if (animated) {
            // Outgoing and incoming pages start from where the drag left them and slide to their
            // resting slots over 160 ms.
            pages[old].setTranslationX(start - delta * getWidth());
            pages[page].setTranslationX(start);
            int[] moving = {old, page};
            for (int index : moving) {
                pages[index].animate().translationX(relative(index) * getWidth())
                        .setDuration(160).start();
            }
        }
        changed.run();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        settle();
    }

    /**
     * Slot relative to the current page: with page 0, index 0 maps to 0, index 2 to 2, and index 4
     * to -1, the left neighbour.
     */
    int relative(int index) {
        int out = (index - page + pages.length) % pages.length;
        return out == pages.length - 1 ? -1 : out;
    }

    void position() {
        for (int index = 0; index < pages.length; index++) {
            pages[index].setTranslationX(relative(index) * getWidth() + offset);
            // Only the visible page is exposed to accessibility services; the others hide their
            // whole subtree.
            pages[index].setImportantForAccessibility(index == page
                    ? IMPORTANT_FOR_ACCESSIBILITY_AUTO
                    : IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
    }

    void settle() {
        offset = 0f;
        for (FrameLayout item : pages) item.animate().cancel();
        position();
    }

    float dp(float value) { return value * getResources().getDisplayMetrics().density; }

    boolean scrollHere() {
        return page == scrolling || panelTouch;
    }

    /** Whether the visible page has a list under the touch that can still scroll along dy. */
    boolean listScrolls(float dy) {
        // dy < 0 means the finger moved up, so it asks whether content can still scroll toward its
        // end (direction 1).
        if (page != scrollAware || dy == 0f) return false;
        View view = pages[page];
        return scrollsAt(view, x - view.getLeft() - view.getTranslationX(),
                y - view.getTop() - view.getTranslationY(), dy < 0f ? 1 : -1);
    }

    /**
     * Walks the tree from the topmost child down, mapping the point into each child's space with
     * parent scroll and child translation; true for the first visible view under the point that
     * can scroll in direction.
     */
    static boolean scrollsAt(View view, float px, float py, int direction) {
        if (view.getVisibility() != View.VISIBLE || px < 0f || py < 0f
                || px >= view.getWidth() || py >= view.getHeight()) {
            return false;
        }
        if (view.canScrollVertically(direction)) return true;
        if (!(view instanceof ViewGroup)) return false;
        ViewGroup group = (ViewGroup) view;
        for (int index = group.getChildCount() - 1; index >= 0; index--) {
            View child = group.getChildAt(index);
            if (scrollsAt(child,
                    view.getScrollX() + px - child.getLeft() - child.getTranslationX(),
                    view.getScrollY() + py - child.getTop() - child.getTranslationY(),
                    direction)) {
                return true;
            }
        }
        return false;
    }

    void begin(MotionEvent event) {
        panelTouch = false;
        settle();
        x = event.getX();
        y = event.getY();
        gesture = PENDING;
        dragging = false;
        vertical = false;
        float margin = dp(24f);
        // Touches starting near any edge are left to system gestures.
        edge = x < margin || x > getWidth() - margin || y < margin || y > getHeight() - margin;
    }

    /** Classifies the current gesture; true once the pager owns it. */
    boolean inspect(MotionEvent event) {
        if (edge || gesture == PASS) return false;
        // A second pointer goes to children only while the gesture is undecided and the page
        // scrolls vertically itself; otherwise the pager takes it and blocks, so pinches never
        // page.
        if (event.getPointerCount() != 1) {
            if (scrollHere() && gesture == PENDING) {
                gesture = PASS;
                return false;
            }
            block();
            return true;
        }
        if (gesture != PENDING) return true;
        float dx = event.getX() - x;
        float dy = event.getY() - y;
        if (Math.max(Math.abs(dx), Math.abs(dy)) <= dp(24f)) return false;
        // Horizontal when |dx| > 1.5 × |dy|, e.g. dx = 90, dy = 40 px; upward when the finger rose
        // more than 1.5 × its sideways travel; anything else is blocked.
        if (Math.abs(dx) > Math.abs(dy) * 1.5f) {
            gesture = HORIZONTAL;
        } else if (dy < 0f && -dy > Math.abs(dx) * 1.5f) {
            gesture = UP;
        } else {
            gesture = BLOCKED;
        }
        // Vertical drags go to children when the page scrolls itself or a list under the finger
        // can move that way, keeping in-page scrolling intact.
        if (gesture != HORIZONTAL && (scrollHere() || listScrolls(dy))) {
            gesture = PASS;
            vertical = true;
            dragging = false;
            return false;
        }
        vertical = gesture != HORIZONTAL;
        dragging = gesture == HORIZONTAL || gesture == UP;
        return true;
    }

    void block() {
        gesture = BLOCKED;
        vertical = true;
        dragging = false;
        settle();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            // Down is never intercepted, so children always see it; later events are intercepted
            // once a gesture is decided unless it passed or began near an edge.
            case MotionEvent.ACTION_DOWN:
                begin(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                return inspect(event);
            case MotionEvent.ACTION_POINTER_DOWN:
                if (edge || gesture == PASS) return false;
                if (scrollHere() && gesture != HORIZONTAL) {
                    gesture = PASS;
                    return false;
                }
                block();
                return true;
            default:
                return !edge && gesture != PENDING && gesture != PASS;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                begin(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (inspect(event) && gesture == HORIZONTAL) {
                    offset = Math.max(-getWidth(), Math.min(getWidth(), event.getX() - x));
                    position();
                }
                return true;
            case MotionEvent.ACTION_UP: {
                float dx = event.getX() - x;
                float dy = event.getY() - y;
                int ended = gesture;
                gesture = PENDING;
                dragging = false;
                // Paging needs a release at least 72dp sideways that is still mostly horizontal;
                // dx = -100dp moves to page + 1, while shorter drags snap back.
                if (!edge && ended == HORIZONTAL && Math.abs(dx) >= dp(72f)
                        && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                    select(page + (dx < 0f ? 1 : -1), true);
                } else {
                    settle();
                    if (!edge && ended == UP && -dy >= dp(72f) && -dy > Math.abs(dx) * 1.5f) {
                        openApps.run();
                    }
                }
                return true;
            }
            // A cancel or an extra pointer mid-gesture blocks and snaps the pages back.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_DOWN:
                block();
                return true;
            default:
                return true;
        }
    }

}
