/*
 * Provides two listeners for nineoldandroids value animators that drive a view's height. One
 * copies each animated integer into the view's layout height. The other sets the height to zero
 * when the animation ends and reports completion or cancellation through a callback. Both are
 * meant to be attached to the same animator, so the view shrinks frame by frame and finishes at
 * zero height.
 */
package com.ss.android.sdk.minusscreen.control;

import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;

public class AnimatorHelpers {

    // Update the height of a view for an animation
    public static class HeightUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        private final View view;
        private final ViewGroup.LayoutParams layoutParams;

        /**
         * Caches the view's current LayoutParams so each frame changes and reapplies the same
         * object; the view must already have layout params, or every update fails.
         */
        public HeightUpdateListener(View view) {
            this.view = view;
            this.layoutParams = view.getLayoutParams();
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animator) {
            // The animator must be built with ofInt, since the animated value is cast to Integer.
            layoutParams.height = (Integer) animator.getAnimatedValue();
            view.setLayoutParams(layoutParams);
        }
    }

    // Reset the height of a view once it's done with an animation
    public static class HeightResetListener implements Animator.AnimatorListener {
        private final View view;

        private AnimationCallback callback;

        public HeightResetListener(View view, AnimationCallback callback) {
            this.view = view;
            this.callback = callback;
        }

        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }

        /**
         * Cancellation leaves the height wherever the animation stopped and only reports
         * wasCancelled as true.
         */
        @Override
        public void onAnimationCancel(Animator animator) {
            if (callback != null) {
                callback.onAnimationDone(view, animator, true);
            }
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = 0;
            view.setLayoutParams(layoutParams);

            if (callback != null) {
                callback.onAnimationDone(view, animator, false);
            }

        }
    }

    public interface AnimationCallback {
        void onAnimationDone(View view, Animator animation, boolean wasCancelled);
    }
}
