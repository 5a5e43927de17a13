/*
 * Turns a FrameLayout into a left slide-out menu, with child 0 as the menu and child 1 as the
 * content, both driven by one openProgress value from 0 to 1. Touches pass first through
 * onInterceptTouchEvent into handleDownEvent and handleMoveEvent, which only mark an edge-open or
 * close candidate. Once a horizontal drag passes touch slop, handleTouchEvent tracks the finger
 * and feeds setOpenProgress. On release, animateTo settles the menu using fling velocity or the
 * halfway point. setOpenProgress is the one place that applies visuals, while
 * updateGestureExclusion keeps the left-edge swipe band clear of system back gestures on API 29
 * and above.
 */
package com.example.exchangeautomation;

import androidx.core.content.ContextCompat;
import androidx.core.math.MathUtils;

import app.ui.AnimationUpdateHandler;
import app.ui.SlideMenuAnimListener;
import app.ui.OutlineProvider;
import app.ui.WindowInsetsHelper;

import app.functions.Action;
import app.functions.Callback;

import tasks.ContentVisibilityTask;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.WindowInsets;
import android.view.animation.PathInterpolator;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import java.util.Collections;

public final class SlideMenuLayout extends FrameLayout {
    /**
     * Pixels per dp, used to turn every dp constant below into pixels.
     */
    public final float density = getResources().getDisplayMetrics().density;

    /**
     * The menu and the content's open offset are both this fraction of the layout width; at 1080
     * px wide that is 842.4 px.
     */
    public final float menuWidthRatio = 0.78f;
    public final float edgeWidth = 24f * density;
    public final float maxCornerRadius = 28f * density;
    public final float menuSlideDistance = 60f * density;

    /**
     * True once a drag has begun, or from a DOWN that an open layout took itself; onTouchEvent
     * then routes everything to handleTouchEvent until UP or CANCEL.
     */
    public boolean isTouchTracking;
    /**
     * Candidate flags are set on DOWN and only become a real drag in handleMoveEvent after a
     * mostly horizontal move past touch slop; they are cleared on vertical moves, UP and CANCEL.
     */
    public boolean isEdgeOpenCandidate;
    public boolean isCloseCandidate;
    public float downX;
    public float downY;
    /**
     * The openProgress value when the drag began, so a move adds dx divided by menu width to it
     * rather than jumping.
     */
    public float dragStartOffset;

    public boolean isDragging;
    /**
     * Always kept between 0 and 1 by setOpenProgress; any value above 0 counts as open.
     */
    public float openProgress;
    public float cornerRadius;
    /**
     * True while the content carries the rounded, shadowed open styling; the saved background and
     * outline provider are put back when progress returns to 0.
     */
    public boolean isElevated;
    public Drawable savedBackground;
    public ViewOutlineProvider savedOutlineProvider;

    public ValueAnimator animator;
    public VelocityTracker velocityTracker;

    /**
     * Records that exclusion rects were set, so they are cleared only once when opening stops
     * being possible.
     */
    public boolean hasGestureExclusion;
    public final GradientDrawable shadowDrawable;
    public final OutlineProvider outlineProvider;

    /**
     * Expected to return a Boolean; a null result fails the unboxing in canStartOpen, and that is
     * treated as false.
     */
    public Action canEdgeOpen;
    public Action onEdgeOpenStart;
    public Callback onOpenChanged;

    public final int scrimColor;
    public final int strokeColor;
    public final float flingVelocityThreshold = 400f * density;
    public final int touchSlop;

    public static final int DEFAULT_STATE = 0;

    public SlideMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scrimColor = ContextCompat.getColor(context, R.color.overlay_scrim);
        strokeColor = ContextCompat.getColor(context, R.color.border);
        shadowDrawable = new GradientDrawable();
        outlineProvider = new OutlineProvider(this, 0);
    }

    /**
     * Closes without animation when the content child is missing or not VISIBLE, so the menu
     * cannot stay open over nothing.
     */
    public static void closeIfContentHidden(SlideMenuLayout layout) {
        View content = layout.getContent();
        if (content == null || content.getVisibility() != 0) {
            layout.closeImmediately();
        }
    }

    /**
     * The content is child 1 and is drawn above the menu, so child order in the layout must be
     * menu first, then content.
     */
    private final View getContent() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private final View getMenu() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private final float getMenuWidth() {
        return getWidth() * menuWidthRatio;
    }

    // Returns true if a visible CompoundButton inside the view tree covers the given window point.
    public static final boolean hitsClickableView(Rect rect, int x, int y, View view) {
        // The same Rect is reused as scratch for every view, and a group is searched depth-first
        // only when its own visible area holds the point.
        if (view.getVisibility() == 0 && view.getGlobalVisibleRect(rect) && rect.contains(x, y)) {
            if (view instanceof CompoundButton) {
                return true;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                int childCount = group.getChildCount();
                for (int index = 0; index < childCount; index++) {
                    View child = group.getChildAt(index);
                    if (hitsClickableView(rect, x, y, child)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final int getEdgeSwipeTop() {
        // The band is 200 dp tall, capped at the view height, and centred at 55% of the height.
        // For example, with density 2 and height 1600, the band is 400 px, the top is 880 - 200 =
        // 680, and it is clamped to 0 through 1200.
        int edgeHeightPx = Math.min((int) (200 * density), getHeight());
        int centerY = (int) (getHeight() * 0.55f - edgeHeightPx / 2.0f);
        return MathUtils.clamp(centerY, 0, Math.max(0, getHeight() - edgeHeightPx));
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        // The scrim is painted behind the children, so it shows only where the shifted content no
        // longer covers the layout.
        if (openProgress > 0f) canvas.drawColor(scrimColor);
        super.dispatchDraw(canvas);
        if (openProgress > 0f) {
            View content = getContent();
            // While open, a task is posted whenever the content is missing or hidden.
            if (content == null || content.getVisibility() != 0) {
                post(new ContentVisibilityTask(7, this));
            }
        }
    }

    public final boolean isOpen() {
        return openProgress > 0f;
    }

    public final void closeImmediately() {
        // Cancels any running animation first, so it cannot overwrite the forced progress of 0.
        ValueAnimator currentAnim = animator;
        if (currentAnim != null) currentAnim.cancel();
        animator = null;
        boolean wasOpen = isOpen();
        setOpenProgress(0f);
        // The listener hears false only when the state actually changed from open.
        if (wasOpen) {
            Callback listener = onOpenChanged;
            if (listener != null) listener.invoke(false);
        }
    }

    /**
     * Opening needs the layout closed, the content VISIBLE and the canEdgeOpen guard returning
     * true; any exception from the guard yields false.
     */
    public final boolean canStartOpen() {
        boolean result = false;
        try {
            if (!isOpen()) {
                View content = getContent();
                if (content != null && content.getVisibility() == 0) {
                    Action guard = canEdgeOpen;
                    if (guard != null && (Boolean) guard.invoke()) result = true;
                }
            }
        } catch (Exception e) {
            /* no-op */
        }
        return result;
    }

    public final void updateGestureExclusion() {
        // System gesture insets and exclusion rects exist only from API 29.
        if (Build.VERSION.SDK_INT < 29) return;
        try {
            if (getWidth() <= 0 || getHeight() <= 0 || !canStartOpen()) {
                if (hasGestureExclusion) {
                    WindowInsetsHelper.clearGestureExclusions(this);
                    hasGestureExclusion = false;
                }
                return;
            }
            int top = getEdgeSwipeTop();
            int gestureInsetLeft = 0;
            WindowInsets rootInsets = getRootWindowInsets();
            if (rootInsets != null) {
                Insets gestureInsets = rootInsets.getSystemGestureInsets();
                if (gestureInsets != null) gestureInsetLeft = gestureInsets.left;
            }
            // The band is at least 24 dp wide, or as wide as the system's left gesture inset if
            // that is larger. It spans the same rows as getEdgeSwipeTop, matching the hit test in
            // handleDownEvent.
            int horizontal = (int) Math.max(edgeWidth, gestureInsetLeft);
            int bottom = Math.min((int) (200 * density), getHeight()) + top;
            setSystemGestureExclusionRects(Collections.singletonList(new Rect(0, top, horizontal, bottom)));
            hasGestureExclusion = true;
        } catch (Exception e) {
            /* no-op */
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View menu = getMenu();
        if (menu != null) {
            ViewGroup.LayoutParams lp = menu.getLayoutParams();
            if (lp != null) {
                // Sets the menu's width before measuring so FrameLayout sizes it at the ratio of
                // the available width; the params are touched only on a change.
                int measuredWidth = (int) (View.MeasureSpec.getSize(widthMeasureSpec) * menuWidthRatio);
                if (lp.width != measuredWidth) lp.width = measuredWidth;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The band depends on the current size, so exclusions are refreshed after every layout.
        updateGestureExclusion();
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return handleDownEvent(ev);
        } catch (Exception e) {
            isTouchTracking = false;
            isDragging = false;
            isEdgeOpenCandidate = false;
            isCloseCandidate = false;
            VelocityTracker currentVt = velocityTracker;
            if (currentVt != null) currentVt.recycle();
            velocityTracker = null;
            return false;
        }
    }

    public final boolean handleDownEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isEdgeOpenCandidate = false;
                isCloseCandidate = false;
                downX = ev.getX();
                downY = ev.getY();
                // While open, a DOWN on the shifted content is taken at once, so a tap there
                // closes the menu and a drag moves it.
                if (isOpen()) {
                    View content = getContent();
                    float contentTranslationX = content != null ? content.getTranslationX() : 0f;
                    if (ev.getX() >= contentTranslationX) return true;
                    // A drag starting in the menu may close it unless it begins on a toggle.
                    View menu = getMenu();
                    int[] location = new int[2];
                    getLocationInWindow(location);
                    // hitsClickableView compares against global visible rects, so the local point
                    // is moved into window coordinates first.
                    int windowX = (int) (ev.getX() + location[0]);
                    int windowY = (int) (ev.getY() + location[1]);
                    isCloseCandidate = !(menu != null && hitsClickableView(new Rect(), windowX, windowY, menu));
                    return false;
                }
                float x = ev.getX();
                float y = ev.getY();
                int gestureInsetLeft = 0;
                if (Build.VERSION.SDK_INT >= 29) {
                    WindowInsets rootInsets = getRootWindowInsets();
                    if (rootInsets != null) {
                        Insets gestureInsets = rootInsets.getSystemGestureInsets();
                        if (gestureInsets != null) gestureInsetLeft = gestureInsets.left;
                    }
                }
                // A DOWN counts as an edge touch when x is within the wider of the edge width and
                // the system gesture inset.
                boolean inEdge = !(x > Math.max(edgeWidth, gestureInsetLeft));
                // With system back gestures, only the excluded band may start an open.
                if (inEdge && gestureInsetLeft > 0) {
                    int top = getEdgeSwipeTop();
                    inEdge = y >= top && y <= Math.min((int) (200 * density), getHeight()) + top;
                }
                // Returning false lets children still receive the DOWN; the drag is claimed later
                // from a MOVE.
                isEdgeOpenCandidate = inEdge && canStartOpen();
                return false;
            case MotionEvent.ACTION_MOVE:
                return handleMoveEvent(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isEdgeOpenCandidate = false;
                isCloseCandidate = false;
                return false;
            default:
                return false;
        }
    }

    public final boolean handleMoveEvent(MotionEvent ev) {
        if (!isEdgeOpenCandidate && !isCloseCandidate) return false;
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        // A move mostly vertical and past slop drops both candidates, leaving the event to
        // scrolling children.
        if (Math.abs(dy) > touchSlop && Math.abs(dy) >= Math.abs(dx)) {
            isEdgeOpenCandidate = false;
            isCloseCandidate = false;
            return false;
        }
        // Opening needs a rightward drag past slop, and closing needs a leftward one, each larger
        // than the vertical travel.
        boolean shouldOpen = isEdgeOpenCandidate && dx > touchSlop && dx > Math.abs(dy);
        boolean shouldClose = isCloseCandidate && dx < -touchSlop && -dx > Math.abs(dy);
        if (shouldOpen || shouldClose) {
            isEdgeOpenCandidate = false;
            isCloseCandidate = false;
            ValueAnimator currentAnim = animator;
            if (currentAnim != null) currentAnim.cancel();
            animator = null;
            if (shouldOpen) {
                // A failing onEdgeOpenStart listener is ignored so the drag still begins.
                try {
                    Action listener = onEdgeOpenStart;
                    if (listener != null) listener.invoke();
                } catch (Exception e) {
                    /* no-op */
                }
                Callback callback = onOpenChanged;
                if (callback != null) callback.invoke(true);
            }
            isTouchTracking = true;
            isDragging = true;
            // downX is re-based to the current point, so the menu moves from where the slop was
            // crossed and does not jump by the slop distance.
            downX = ev.getX();
            dragStartOffset = openProgress;
            VelocityTracker currentVt = velocityTracker;
            if (currentVt != null) currentVt.recycle();
            VelocityTracker newVt = VelocityTracker.obtain();
            newVt.addMovement(ev);
            velocityTracker = newVt;
            // Returning true makes the parent intercept, so later events arrive at onTouchEvent
            // with isTouchTracking set.
            return true;
        }
        return false;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        try {
            // A touch is tracked here when a drag is active, or when the layout is open and no
            // candidate is pending, as in a DOWN on the content.
            if (isTouchTracking || isOpen() && !isEdgeOpenCandidate && !isCloseCandidate) {
                handleTouchEvent(ev);
                handled = true;
            } else if (isEdgeOpenCandidate || isCloseCandidate) {
                int actionMasked = ev.getActionMasked();
                boolean startedDrag = actionMasked == MotionEvent.ACTION_MOVE && handleMoveEvent(ev);
                if (!startedDrag) {
                    if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
                        isEdgeOpenCandidate = false;
                        isCloseCandidate = false;
                    }
                }
                handled = true;
            }
        } catch (Exception e) {
            // On failure, the event is still claimed, and the menu is forced shut after gesture
            // state is reset.
            handled = true;
            isTouchTracking = false;
            isDragging = false;
            isEdgeOpenCandidate = false;
            isCloseCandidate = false;
            VelocityTracker currentVt = velocityTracker;
            if (currentVt != null) currentVt.recycle();
            velocityTracker = null;
            try {
                closeImmediately();
            } catch (Exception e2) {
                /* no-op */
            }
        }
        return handled;
    }

    public final void handleTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch during a settle animation stops it and continues from the current
                // progress.
                ValueAnimator currentAnim = animator;
                if (currentAnim != null) currentAnim.cancel();
                animator = null;
                isTouchTracking = true;
                isDragging = false;
                downX = ev.getX();
                dragStartOffset = openProgress;
                VelocityTracker currentVt = velocityTracker;
                if (currentVt != null) currentVt.recycle();
                VelocityTracker newVt = VelocityTracker.obtain();
                newVt.addMovement(ev);
                velocityTracker = newVt;
                break;

            case MotionEvent.ACTION_MOVE:
                VelocityTracker moveVt = velocityTracker;
                if (moveVt != null) moveVt.addMovement(ev);
                float dx = ev.getX() - downX;
                if (!isDragging && Math.abs(dx) > touchSlop) isDragging = true;
                if (isDragging && getMenuWidth() > 0) {
                    // For example, with a 1080 px width, a start of 0 and a dx of 421.2 px,
                    // progress is 421.2 / 842.4 = 0.5.
                    setOpenProgress(dragStartOffset + (dx / getMenuWidth()));
                }
                break;

            case MotionEvent.ACTION_UP:
                VelocityTracker upVt = velocityTracker;
                if (upVt != null) upVt.addMovement(ev);
                VelocityTracker finalVt = velocityTracker;
                // Velocity is in pixels per second. With density 3 the fling threshold is 1200
                // px/s, so an X velocity of -1500 closes the menu whatever the position.
                if (finalVt != null) finalVt.computeCurrentVelocity(1000);
                VelocityTracker vtForVelocity = velocityTracker;
                float velocityX = vtForVelocity != null ? vtForVelocity.getXVelocity() : 0f;

                VelocityTracker recycledVt = velocityTracker;
                if (recycledVt != null) recycledVt.recycle();
                velocityTracker = null;
                isTouchTracking = false;
                // A release without crossing slop is a tap, and performClick closes the menu.
                if (!isDragging) {
                    performClick();
                    return;
                }
                if (velocityX < -flingVelocityThreshold) {
                    close();
                } else if (velocityX > flingVelocityThreshold) {
                    animateTo(1f);
                } else if (openProgress < 0.5f) {
                    close();
                } else {
                    animateTo(1f);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                VelocityTracker cancelVt = velocityTracker;
                if (cancelVt != null) cancelVt.recycle();
                velocityTracker = null;
                isTouchTracking = false;
                // A cancelled drag settles by position alone, because no velocity is read here.
                if (openProgress < 0.5f) close();
                else animateTo(1f);
                break;
        }
    }

    @Override
    public final boolean performClick() {
        // The super call keeps the standard click handling and accessibility event, and then any
        // tap on the shifted content closes the menu.
        super.performClick();
        close();
        return true;
    }

    public final void setOpenProgress(float progress) {
        openProgress = MathUtils.clamp(progress, 0f, 1f);
        View content = getContent();
        if (content == null) return;
        View menu = getMenu();
        boolean open = openProgress > 0f;
        GradientDrawable shadow = shadowDrawable;

        // On the first step above 0, the content's background and outline provider are saved. It
        // gets the rounded outline, the shadow foreground and a fallback background, and is marked
        // NO_HIDE_DESCENDANTS for accessibility so the covered content is skipped.
        if (open && !isElevated) {
            isElevated = true;
            savedBackground = content.getBackground();
            savedOutlineProvider = content.getOutlineProvider();

            if (content.getBackground() == null) content.setBackgroundColor(scrimColor);

            content.setOutlineProvider(outlineProvider);
            content.setClipToOutline(true);
            content.setForeground(shadow);
            content.setImportantForAccessibility(4);
            updateGestureExclusion();
        }

        float menuWidth = getMenuWidth();
        content.setTranslationX(menuWidth * openProgress);

        // For example, at progress 0.5 the corner radius is 14 dp, the shadow alpha is 63, and the
        // stroke alpha is 127.
        cornerRadius = maxCornerRadius * openProgress;
        shadow.setCornerRadius(cornerRadius);
        shadow.setColor(Color.argb((int) (127.5f * openProgress), 0, 0, 0));
        // The mask keeps only the stroke colour's RGB, and the progress-derived alpha is placed in
        // the top byte.
        shadow.setStroke(Math.max(1, (int) density), (strokeColor & 16777215) | (((int) (255 * openProgress)) << 24));

        // The outline provider's shape depends on the new radius, so the outline must be
        // recomputed each step.
        content.invalidateOutline();

        if (menu != null) {
            // The menu is INVISIBLE at 0 and slides in from 60 dp left while fading in; at
            // progress 0.5 it sits 30 dp left at half alpha.
            menu.setVisibility(open ? 0 : 4);
            menu.setTranslationX((1f - openProgress) * (-menuSlideDistance));
            menu.setAlpha(openProgress);
        }

        // At 0, all styling applied on opening is undone. The saved outline provider is restored,
        // or BACKGROUND if none was saved, and accessibility returns to AUTO.
        if (!open && isElevated) {
            isElevated = false;
            content.setTranslationX(0f);
            content.setForeground(null);
            content.setClipToOutline(false);
            content.setOutlineProvider(savedOutlineProvider != null ? savedOutlineProvider : ViewOutlineProvider.BACKGROUND);
            content.setBackground(savedBackground);
            savedBackground = null;
            content.setImportantForAccessibility(0);
            updateGestureExclusion();
        }
        invalidate();
    }

    public final void animateTo(float target) {
        ValueAnimator currentAnim = animator;
        if (currentAnim != null) currentAnim.cancel();
        animator = null;

        Callback listener = onOpenChanged;
        // The listener is told of the target state before the animation runs, even when progress
        // is already there.
        if (listener != null) listener.invoke(target > 0f);

        float start = openProgress;
        // When already at the target, progress is applied directly so styling still matches and no
        // zero-length animator is made.
        if (start == target) {
            setOpenProgress(target);
            return;
        }

        ValueAnimator va = ValueAnimator.ofFloat(start, target);
        // A full sweep takes 300 ms, scaled by distance, with a floor of 120 ms; going
        // from 0.4 to 1 gives 180 ms.
        va.setDuration(Math.max((long) (Math.abs(target - start) * 300f), 120L));
        va.setInterpolator(new PathInterpolator(0.2f, 0.8f, 0.2f, 1f));
        va.addUpdateListener(new AnimationUpdateHandler(0, this));
        va.addListener(new SlideMenuAnimListener(this, target));
        va.start();
        animator = va;
    }

    public final void close() {
        // Closing always animates and notifies; closeImmediately is the path that skips the
        // animation.
        animateTo(0f);
    }

    /**
     * Accessors for the three callbacks; each may be null, and every call site checks for that.
     */
    public final Action getCanEdgeOpen() { return canEdgeOpen; }
    public final Action getOnEdgeOpenStart() { return onEdgeOpenStart; }
    public final Callback getOnOpenChanged() { return onOpenChanged; }

    public final void setCanEdgeOpen(Action listener) { canEdgeOpen = listener; }
    public final void setOnEdgeOpenStart(Action listener) { onEdgeOpenStart = listener; }
    public final void setOnOpenChanged(Callback listener) { onOpenChanged = listener; }
}
