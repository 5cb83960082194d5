package com.ralsator.souratalkahfyasserdosari;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws something in the insets passed to {@link #fitSystemWindows(Rect)}, i.e., the
 * area above UI chrome (status and navigation bars, overlay action bars).
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    /** The insets scrim to draw. */
    private Drawable scrim;

    /** The current inset rectangle. */
    private Rect insets;

    /** Temporary rectangle-cache. */
    private Rect tempRect = new Rect();

    /** Callback supplied by the calling container. */
    private InsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        // With no attributes, scrim stays null and nothing is drawn in the insets.
        if (array == null)
            return;
        this.scrim = array.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        array.recycle();

        // Drawing stays off until fitSystemWindows turns it on, and only if there is a scrim.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();
            // Undoes scrolling so the scrim stays fixed to the visible edges.
            canvas.translate(getScrollX(), getScrollY());

            // Draw top scrim
            tempRect.set(0, 0, width, insets.top);

            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Draw bottom scrim
            tempRect.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Draw left scrim
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Draw right scrim
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy is stored, so later changes by the caller do not affect the stored insets.
        this.insets = new Rect(insets);

        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

        // Returning true consumes the insets, so child views do not receive them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers this view for the drawable's redraw requests only while attached, and clears
        // it again on detach.
        if (scrim != null)
            scrim.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null)
            scrim.setCallback(null);
    }

    /**
     * Stores a callback supplied by the calling container.
     */
    public void setOnInsetsCallback(InsetsCallback callback) {
        insetsCallback = callback;
    }

    public interface InsetsCallback {
    }
}
