/*
 * Shows the latest TV picture and turns a tap on it into a press at a point on a 0..1000 grid in
 * picture coordinates. frame records each new image with its id and arrival time. A touch counts
 * only if it starts and ends on the same fresh frame, stays within touch slop and lands on the
 * shown picture; press.send then receives the frame id and the point.
 */
package com.bravonor.frontpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

final class EyesFrameView extends ImageView {
    static final long MAX_FRAME_AGE_MS = 5_000L;

    interface Press {
        void send(String frameId, int x, int y);
    }

    Press press;
    String frameId = "";
    int frameWidth;
    int frameHeight;
    long receivedAt;
    boolean tracking;
    float downX;
    float downY;
    String downFrame = "";

    EyesFrameView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
        setBackgroundColor(0xFF05070B);
        setTag("eyes-frame");
        setContentDescription("TV picture. Tap a control in the picture to press it on the TV.");
        setClickable(true);
    }

    /**
     * elapsedAt must be on the SystemClock.elapsedRealtime clock, which fresh compares against.
     */
    void frame(Bitmap image, String id, long elapsedAt) {
        frameId = id;
        receivedAt = elapsedAt;
        frameWidth = image.getWidth();
        frameHeight = image.getHeight();
        setImageBitmap(image);
    }

    void clear() {
        tracking = false;
        frameId = "";
        frameWidth = 0;
        frameHeight = 0;
        setImageDrawable(null);
    }

    /**
     * A frame stays usable for five seconds after arrival; after clear the empty id makes it stale
     * at once.
     */
    boolean fresh() {
        return !frameId.isEmpty()
                && SystemClock.elapsedRealtime() - receivedAt <= MAX_FRAME_AGE_MS;
    }

    /**
     * Assumes FIT_CENTER letterboxing; null for empty sizes, non-finite input or touches in the
     * bars. E.g. a 1000x1000 box showing 1920x1080 scales by 0.5208, so the picture is 562.5 high
     * with top 218.75, and y 500 maps to round(281.25*1000/562.5) = 500.
     */
    static int[] normalize(float touchX, float touchY, int viewWidth, int viewHeight,
            int imageWidth, int imageHeight) {
        if (viewWidth <= 0 || viewHeight <= 0 || imageWidth <= 0 || imageHeight <= 0
                || !Float.isFinite(touchX) || !Float.isFinite(touchY)) return null;
        float scale = Math.min(viewWidth / (float) imageWidth,
                viewHeight / (float) imageHeight);
        float displayedWidth = imageWidth * scale;
        float displayedHeight = imageHeight * scale;
        float left = (viewWidth - displayedWidth) / 2f;
        float top = (viewHeight - displayedHeight) / 2f;
        if (touchX < left || touchX > left + displayedWidth
                || touchY < top || touchY > top + displayedHeight) return null;
        return new int[] {
                Math.max(0, Math.min(1000, Math.round((touchX - left) * 1000f
                        / displayedWidth))),
                Math.max(0, Math.min(1000, Math.round((touchY - top) * 1000f
                        / displayedHeight)))
        };
    }

    /**
     * Padding is removed so normalize works in content-box coordinates, where FIT_CENTER places
     * the image.
     */
    int[] point(float x, float y) {
        return normalize(x - getPaddingLeft(), y - getPaddingTop(),
                getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom(),
                frameWidth, frameHeight);
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on down gives up the gesture when the frame is stale or the
                // touch is outside the picture.
                tracking = fresh() && point(event.getX(), event.getY()) != null;
                if (!tracking) return false;
                downX = event.getX();
                downY = event.getY();
                downFrame = frameId;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moving past the system touch slop cancels the press, so drags never send.
                if (Math.hypot(event.getX() - downX, event.getY() - downY)
                        > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    tracking = false;
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Fires only if the frame seen at touch-down is still showing and fresh on
                // release; the point comes from the release position.
                boolean pressed = tracking && fresh() && downFrame.equals(frameId);
                tracking = false;
                int[] point = point(event.getX(), event.getY());
                if (pressed && point != null && press != null) {
                    // performClick runs the standard click handling, then the press goes out with
                    // the frame id captured at touch-down.
                    performClick();
                    press.send(downFrame, point[0], point[1]);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
            // A second finger or a cancel ends the press without sending.
            case MotionEvent.ACTION_POINTER_DOWN:
                tracking = false;
                return true;
            default:
                return true;
        }
    }
}
