/*
 * Turns vertical drags, sideways swipes, taps and accessibility scroll actions into page turns
 * over a Pages source. At rest the view holds one wrapped page. A vertical gesture builds a Scene,
 * which swaps in four wrapped copies and maps one progress value from 0 to 1 onto their rotation,
 * visibility and shading. Dragging drives that value directly; on release settle animates it to 0
 * or 1, and land then moves index and rebuilds the resting view. The busy flag, scene and anim are
 * shared across these steps, so turn() and a new drag both refuse to start while a turn is
 * running.
 */
package com.bravonor.frontpage;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

/**
 * Shows one story at a time and turns pages like a book. Swiping up turns to the next story,
 * swiping down to the previous one; the page folds about its middle, with the turning leaf and the
 * page underneath shaded as it goes. Swiping sideways asks to change section. Releasing past a
 * threshold or with a flick completes the turn; otherwise the page springs back.
 */
final class FeedFlipper extends FrameLayout {

  /**
   * count and page supply the views. moved reports the resting index with a message: empty at
   * rest, or a boundary message when a turn hits an end. open answers a tap. side answers a
   * sideways swipe with 1 for left and -1 for right, and returning true stops the view springing
   * back.
   */
  interface Pages {
    int count();
    /** The laid-out article at {@code index}; a fresh view on every call. */
    View page(int index);
    void moved(int index, String why);
    void open(int index);
    default boolean side(int direction) { return false; }
  }

  /**
   * Fractions of the view's height a drag must reach to commit a turn, with next needing more than
   * previous, and the fraction of the width for a sideways swipe.
   */
  static final float PREV_AT = .36f, NEXT_AT = .47f, SIDE_AT = .18f;
  /**
   * Lengths in milliseconds; a completing turn runs between MIN_TURN_MS and TURN_MS depending on
   * how far it has already got.
   */
  static final long TURN_MS = 260, SNAP_MS = 190, END_MS = 180, MIN_TURN_MS = 150, SIDE_BACK_MS = 160;
  /**
   * SIDE_DRAG scales how far the view follows a sideways finger. At an end the page gives at most
   * GIVE_DP and tilts END_TILT degrees, and END_PULL damps the drag that drives this.
   */
  static final float SIDE_DRAG = .25f, GIVE_DP = 20f, END_PULL = .16f, END_TILT = 3.5f;
  static final float POST_SPAN = .113f, UNDER_SHADE = .59f, LEAF_SHADE = .06f;
  /**
   * Release speed along the gesture's direction, in dp per millisecond, above which a short drag
   * or swipe still commits.
   */
  static final float FLICK_DP_PER_MS = .35f;
  static final TimeInterpolator SETTLE = new PathInterpolator(.22f, 1f, .36f, 1f);

  final Pages pages;
  /**
   * Runs when a gesture ends without a tap and whenever a turn lands, whether or not the page
   * changed.
   */
  Runnable settled = () -> {};
  int index;
  /**
   * busy is true while a scene is dragged or animated. dragging marks a vertical drag past the
   * slop, sideways a horizontal one, and ignore a gesture dropped until the next down.
   */
  boolean busy, held, dragging, sideways, ignore;
  float x0, y0;
  long t0;
  VelocityTracker velocity;
  Scene scene;
  ValueAnimator anim;

  FeedFlipper(Context context, Pages pages, int index) {
    super(context);
    this.pages = pages;
    // Clamped into range; with no pages min gives -1 and max lifts it to 0.
    this.index = Math.max(0, Math.min(index, pages.count() - 1));
    setClipChildren(true);
    setFocusable(true);
    setOverScrollMode(OVER_SCROLL_NEVER);
    show();
  }

  float dp(float value) { return value * getResources().getDisplayMetrics().density; }
  /**
   * Commit threshold for a direction: NEXT_AT for 1, PREV_AT for -1.
   */
  static float at(int sign) { return sign > 0 ? NEXT_AT : PREV_AT; }

  /** Shade on a turning leaf, rising steeply as the leaf stands up. */
  static float leafShade(float p) {
    // Scene passes values up to 2, which clamp to full shade.
    p = Math.max(0f, Math.min(1f, p));
    return LEAF_SHADE * p * p * p * p;
  }

  /** Shows the current page at rest. */
  void show() {
    // Discards any scene views, so every turn ends by rebuilding the resting view from a fresh
    // page.
    removeAllViews();
    scene = null;
    if (pages.count() > 0) addView(holder(pages.page(index)), new LayoutParams(-1, -1));
    // The empty message also replaces any end message a Scene sent.
    pages.moved(index, "");
    describe();
  }

  void describe() {
    setContentDescription(pages.count() == 0 ? "No stories"
        : "Story " + (index + 1) + " of " + pages.count()
            + ". Swipe up or down to turn the page; swipe left or right to change section;"
            + " double tap to open the story.");
  }

  /**
   * The black overlay tagged "shade" starts clear and its alpha is driven by the Scene; hiding
   * descendants leaves the flipper's own description for accessibility to read.
   */
  FrameLayout holder(View page) {
    FrameLayout holder = new FrameLayout(getContext());
    holder.addView(page, new LayoutParams(-1, -1));
    View shade = new View(getContext());
    shade.setBackgroundColor(Color.BLACK);
    shade.setAlpha(0f);
    shade.setTag("shade");
    holder.addView(shade, new LayoutParams(-1, -1));
    holder.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    return holder;
  }

  static View shade(View holder) { return holder.findViewWithTag("shade"); }

  void turn(int direction) {
    // Ignored during another turn, before layout, or with no pages; at an end the scene only plays
    // the short end animation.
    if (busy || getHeight() == 0 || pages.count() == 0) return;
    Scene scene = new Scene(direction);
    if (scene.end) {
      // Animating 0 to 0 over END_MS only delays the landing, which keeps the index.
      settle(scene, 0f, 0f, false);
      return;
    }
    busy = true;
    this.scene = scene;
    settle(scene, 0f, 1f, true);
  }

  void settle(Scene scene, float from, float to, boolean completing) {
    busy = true;
    // Duration is END_MS at an end and SNAP_MS back to rest; otherwise TURN_MS is shortened by the
    // progress already made, e.g. from .875 it is 260 × (1 − .39375) ≈ 157 ms, and from 1 it
    // clamps to 150.
    if (anim != null) anim.cancel();
    anim = ValueAnimator.ofFloat(from, to);
    anim.setInterpolator(SETTLE);
    anim.setDuration(scene.end ? END_MS : to == 0f
        ? SNAP_MS : Math.max(MIN_TURN_MS, Math.min(TURN_MS,
            (long) (TURN_MS * (1f - from * .45f)))));
    anim.addUpdateListener(a -> scene.set((float) a.getAnimatedValue()));
    anim.addListener(new AnimatorListenerAdapter() {
      // A cancelled animator still reports its end, so this flag keeps land to one run per
      // animator.
      boolean done;
      @Override public void onAnimationEnd(Animator animation) {
        if (done) return;
        done = true;
        // Sets the exact end value, since the last update frame may stop short of it.
        scene.set(to);
        land(scene, completing);
      }
    });
    anim.start();
  }

  void land(Scene scene, boolean completed) {
    busy = false;
    anim = null;
    // Only a completed turn that was not at an end moves the index.
    if (completed && !scene.end) index += scene.dir;
    show();
    sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
    settled.run();
  }

  /**
   * Takes every touch from the child pages, so all gestures are handled here.
   */
  @Override public boolean onInterceptTouchEvent(MotionEvent event) { return true; }

  @Override public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        held = true; sideways = false; ignore = false; dragging = false;
        setTranslationX(0);
        x0 = event.getX(); y0 = event.getY(); t0 = event.getEventTime();
        if (velocity != null) velocity.recycle();
        velocity = VelocityTracker.obtain();
        velocity.addMovement(event);
        // Keeps parents from taking the gesture for their own scrolling.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        return true;
      case MotionEvent.ACTION_MOVE: {
        if (velocity != null) velocity.addMovement(event);
        // A gesture that began while a turn was animating is dropped until release.
        if (ignore || busy && !dragging) return true;
        float dx = event.getX() - x0, dy = event.getY() - y0;
        if (sideways) {
          setTranslationX(dx * SIDE_DRAG);
          return true;
        }
        if (!dragging) {
          // Under 8 dp of travel nothing is decided yet.
          if (Math.hypot(dx, dy) < dp(8)) return true;
          // Mostly horizontal motion becomes a section swipe, unless a turn is running or there
          // are no pages, in which case the rest of the gesture is ignored.
          if (Math.abs(dy) < Math.abs(dx)) {
            sideways = !busy && pages.count() > 0;
            ignore = !sideways;
            return true;
          }
          dragging = true;
          // A finger moving up (dy < 0) turns to the next page; the direction stays fixed for the
          // rest of the drag.
          scene = new Scene(dy < 0 ? 1 : -1);
          busy = true;
        }
        // pull is positive when moving in the scene's direction; moving back makes it negative,
        // which both mappings clamp to 0.
        float pull = -dy * scene.dir;
        // At an end, 125 dp of pull × .16 / 20 dp already reaches full give; otherwise progress
        // maps the fraction of the height against the direction's threshold.
        scene.set(scene.end ? Math.max(0f, Math.min(1f, pull * END_PULL / dp(GIVE_DP)))
            : progress(pull / Math.max(1, getHeight()), at(scene.dir)));
        return true;
      }
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        held = false;
        boolean cancelled = event.getActionMasked() == MotionEvent.ACTION_CANCEL;
        float dy = event.getY() - y0;
        if (velocity != null) {
          // Velocities come out in pixels per millisecond, matching the dp(FLICK_DP_PER_MS)
          // threshold.
          velocity.addMovement(event); velocity.computeCurrentVelocity(1);
        }
        float speed = velocity == null ? 0f : velocity.getYVelocity();
        float side = velocity == null ? 0f : velocity.getXVelocity();
        if (velocity != null) { velocity.recycle(); velocity = null; }
        if (sideways) {
          sideways = false;
          float dx = event.getX() - x0;
          int dir = dx < 0 ? 1 : -1;
          // Commits on a swipe of at least 18% of the width, or on more than 24 dp with a flick in
          // the swipe's own direction.
          boolean commit = !cancelled && (Math.abs(dx) >= getWidth() * SIDE_AT
              || Math.abs(dx) > dp(24) && -side * dir > dp(FLICK_DP_PER_MS));
          // An accepted swipe stays shifted until the next down resets the translation.
          if (!(commit && pages.side(dir)))
            animate().translationX(0f).setDuration(SIDE_BACK_MS).setInterpolator(SETTLE).start();
          settled.run();
          return true;
        }
        if (!dragging) {
          // A touch that never became a drag or swipe is a tap, unless it was cancelled, dropped,
          // or landed during a turn.
          if (!cancelled && !ignore && !busy && pages.count() > 0) performClick();
          else settled.run();
          return true;
        }
        dragging = false;
        Scene scene = this.scene;
        float pull = -dy * scene.dir;
        float reached = scene.end ? Math.max(0f, Math.min(1f, pull * END_PULL / dp(GIVE_DP)))
            : progress(pull / Math.max(1, getHeight()), at(scene.dir));
        // Only a positive pull can commit, by distance or by a flick in the turn's direction; e.g.
        // on a 2000 px view a next turn needs 940 px. Ends never commit, so they always spring
        // back.
        boolean commit = !cancelled && !scene.end && pull > 0 && (pull >= getHeight() * at(scene.dir)
            || -speed * scene.dir > dp(FLICK_DP_PER_MS));
        // Settles from the progress the finger reached, so a flick released at .3 animates forward
        // from .3.
        settle(scene, reached, commit ? 1f : 0f, commit);
        return true;
    }
    return true;
  }

  @Override public boolean performClick() {
    super.performClick();
    pages.open(index);
    return true;
  }

  @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(info);
    info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
    // Scroll actions are offered only when a next or previous page exists.
    if (index < pages.count() - 1)
      info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
    if (index > 0)
      info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
  }

  @Override public boolean performAccessibilityAction(int action, Bundle args) {
    if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) { turn(1); return true; }
    if (action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) { turn(-1); return true; }
    return super.performAccessibilityAction(action, args);
  }

  /** The world of one gesture: four composed views, their arrangement, and its one dial. */
  final class Scene {
    /**
     * dir is 1 for next and -1 for previous; at an end only the existing resting holder, only, is
     * moved.
     */
    final int dir;
    final boolean end;
    /**
     * under shows the target whole; stay and front are the halves of the current page that stay
     * and fold; back is the target's half that lands on top.
     */
    FrameLayout only, under, stay, front, back;

    Scene(int dir) {
      this.dir = dir;
      int to = index + dir;
      end = to < 0 || to >= pages.count();
      int width = getWidth(), height = getHeight(), cut = height / 2;
      if (end) {
        // Reuses the resting holder, so an end only nudges what is already on screen.
        only = (FrameLayout) getChildAt(0);
        pages.moved(index, dir > 0 ? "End of section" : "First story");
        return;
      }
      // Four separate page views are requested because each holder needs its own instance.
      removeAllViews();
      under = holder(pages.page(to));
      stay = holder(pages.page(index));
      front = holder(pages.page(index));
      back = holder(pages.page(to));
      Rect top = new Rect(0, 0, width, cut);
      Rect bottom = new Rect(0, cut, width, height);
      // For a next turn the current top half stays, the bottom half folds up, and the target's top
      // half comes down over it; a previous turn mirrors this.
      stay.setClipBounds(dir > 0 ? top : bottom);
      front.setClipBounds(dir > 0 ? bottom : top);
      back.setClipBounds(dir > 0 ? top : bottom);
      for (View view : new View[]{under, stay, front, back})
        addView(view, new LayoutParams(-1, -1));
      // A far camera limits how much the 180° rotation's perspective swells the leaf.
      float camera = dp(11200);
      for (View turning : new View[]{front, back}) {
        // Both leaves hinge on the horizontal middle line, where the clip halves meet.
        turning.setPivotX(width / 2f);
        turning.setPivotY(cut);
        turning.setCameraDistance(camera);
      }
      set(0f);
    }

    void set(float p) {
      if (end) {
        if (only != null) {
          only.setTranslationY(-dir * dp(GIVE_DP) * p);
          only.setRotationX(dir * END_TILT * p);
        }
        return;
      }
      // front goes from flat to 180° while back comes from -180° to flat, so together they act as
      // one leaf.
      front.setRotationX(dir * 180 * p);
      back.setRotationX(-dir * 180 * (1f - p));
      // Only one leaf is visible at a time, switching at p = .5 when both stand edge-on.
      front.setVisibility(p < .5f ? VISIBLE : INVISIBLE);
      back.setVisibility(p < .5f ? INVISIBLE : VISIBLE);
      // The page underneath stays darkened until the leaf passes halfway.
      shade(under).setAlpha(UNDER_SHADE * Math.max(0f, 1f - 2f * p) * Math.max(0f, 1f - 2f * p));
      // Each leaf is darkest when upright at p = .5 and clear when flat; at p = .25 front gets .06
      // × .5⁴ ≈ .004.
      shade(front).setAlpha(leafShade(p * 2f));
      shade(back).setAlpha(leafShade(2f * (1f - p)));
    }
  }

  /**
   * Maps a drag, as a fraction of the height, to turn progress: the first half eases in up to the
   * threshold {@code turn}, the second half over the following {@link #POST_SPAN}.
   */
  static float progress(float pull, float turn) {
    pull = Math.max(0f, Math.min(1f, pull));
    // With the next threshold .47, a pull of .235 leaves remaining .5 and gives .5 × (1 − .25) =
    // .375.
    if (pull < turn) {
      float remaining = 1f - pull / turn;
      return .5f * (1f - remaining * remaining);
    }
    // A pull of .5265 is halfway through POST_SPAN and gives .875; any pull from about .583 gives
    // 1.
    float remaining = 1f - Math.min(1f, (pull - turn) / POST_SPAN);
    return .5f + .5f * (1f - remaining * remaining);
  }
}
