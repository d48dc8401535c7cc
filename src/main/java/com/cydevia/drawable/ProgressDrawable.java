/*
 * Draws a wrapped drawable turned about its centre, adding a fixed step on every frame while
 * running. The frames are driven through the drawable's callback. start schedules the first run,
 * each run turns, invalidates and schedules the next, and stop removes the pending one. Bounds,
 * alpha and colour filter are passed to the wrapped drawable.
 */
package com.cydevia.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Draws the wrapped drawable turning about its centre while running. A drawable hidden with
 * setVisible(false, ...) draws nothing.
 */
public class ProgressDrawable extends Drawable implements Animatable, Runnable {

    /**
     * 18 degrees every 50 ms gives 20 frames per turn, so one full turn each second.
     */
    private static final long FRAME_DURATION = 50;
    private static final float DEGREES_PER_FRAME = 18;

    private final Drawable mDrawable;
    private float mDegrees = 0;
    private boolean mRunning = false;

    public ProgressDrawable(Drawable drawable) {
        mDrawable = drawable;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mDrawable == null || !isVisible()) {
            return;
        }
        Rect bounds = getBounds();
        // Saving and restoring the canvas keeps the rotation from affecting anything drawn after
        // this on the same canvas.
        int saveCount = canvas.save();
        canvas.rotate(mDegrees, bounds.exactCenterX(), bounds.exactCenterY());
        mDrawable.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void start() {
        if (!mRunning) {
            mRunning = true;
            // The first step comes one frame later. The invalidate draws the current angle right
            // away.
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DURATION);
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        if (mRunning) {
            mRunning = false;
            // Removes the pending frame. run also checks mRunning, in case a frame still fires.
            unscheduleSelf(this);
        }
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    /**
     * One animation frame: turn a step, redraw and schedule the next frame.
     */
    @Override
    public void run() {
        if (!mRunning) {
            return;
        }
        // The modulo keeps the angle in 0 to 359: for example 342 + 18 = 360 becomes 0.
        mDegrees = (mDegrees + DEGREES_PER_FRAME) % 360;
        invalidateSelf();
        scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DURATION);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (mDrawable != null) {
            // The wrapped drawable fills the same bounds, so its centre is the point that draw
            // rotates about.
            mDrawable.setBounds(bounds);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 means the drawable has no intrinsic size.
        return mDrawable != null ? mDrawable.getIntrinsicWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return mDrawable != null ? mDrawable.getIntrinsicHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        if (mDrawable != null) {
            mDrawable.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (mDrawable != null) {
            mDrawable.setColorFilter(colorFilter);
        }
    }

    /**
     * Turned, the wrapped drawable leaves parts of the bounds uncovered.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
