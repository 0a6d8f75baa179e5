/*
 * Passes a frame animation's drawable callbacks on to a host view and watches for the last frame.
 * Each frame change redraws the view. When the frame being shown is the animation's last one,
 * onAnimationEnd is posted to the main looper, to run after that frame's duration.
 */
package com.galratix.galratixLib.ColorNo33.anim;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Drawable callback for a one-shot AnimationDrawable shown on a view: frames are scheduled and
 * drawn through the view, and onAnimationEnd runs once, after the last frame's duration.
 */
public abstract class AnimationEndCallback implements Drawable.Callback {

    private final AnimationDrawable animation;
    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set the first time the last frame is seen, so later redraws of that frame post nothing more;
     * no code here clears it, so one instance reports the end once.
     */
    private boolean endPosted = false;

    private final Runnable endRunnable = new Runnable() {
        @Override
        public void run() {
            onAnimationEnd();
        }
    };

    public AnimationEndCallback(AnimationDrawable animation, View view) {
        this.animation = animation;
        this.view = view;
    }

    public abstract void onAnimationEnd();

    @Override
    public void invalidateDrawable(Drawable who) {
        view.invalidate();
        int last = animation.getNumberOfFrames() - 1;
        // last is -1 for an animation with no frames, so nothing is posted; the current frame is
        // compared by identity with the last frame drawable.
        if (!endPosted && last >= 0 && animation.getCurrent() == animation.getFrame(last)) {
            endPosted = true;
            handler.postDelayed(endRunnable, animation.getDuration(last));
        }
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        view.scheduleDrawable(who, what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        view.unscheduleDrawable(who, what);
    }
}
