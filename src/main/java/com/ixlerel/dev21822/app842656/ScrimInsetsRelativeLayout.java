/*
 * Paints a scrim drawable over the window-inset bands around a RelativeLayout's edges. The
 * drawable is the first attribute of the ScrimInsetsFrameLayout styleable. Each fitSystemWindows
 * call stores a copy of the insets, turns drawing on only when a drawable exists and schedules a
 * redraw. draw then fills the top, bottom, left and right bands on top of the children. The
 * drawable's callback is set to this view only while it is attached.
 */
package com.ixlerel.dev21822.app842656;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws something in the insets passed to
 * {@link #fitSystemWindows(Rect)}, i.e. the area above UI chrome
 * (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect tempBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }
    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    /**
     * The view starts with drawing disabled, and fitSystemWindows enables it later; if no
     * attributes are returned the drawable stays null and no scrim appears.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray types = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (types == null) {
            return;
        }
        scrimDrawable = types.getDrawable(0);
        types.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        // Nothing is drawn before insets arrive. Example: a 1440x2560 view with top 84 and right
        // 168 gets a top band (0,0,1440,84) and a right band (1272,84,1440,2560), while the zero
        // bottom and left insets give empty bands.
        if (insets != null && scrimDrawable != null) {
            int sc = canvas.save();
            // The scroll offset is added back so the bands stay on the visible edges when the
            // content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            tempBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Left
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // The side bands start below the top band and end above the bottom band, so corners
            // are covered once.
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Right
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stored as a copy so the caller's Rect can change without affecting it; returning true
        // consumes the insets.
        this.insets = new Rect(insets);

        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrimDrawable != null) {
            // With the callback set, the drawable can request redraws of this view; it is cleared
            // on detach so no reference to a detached view remains.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    /**
     * Callback for insets changes.
     */
    public interface InsetsCallback {
    }
}
