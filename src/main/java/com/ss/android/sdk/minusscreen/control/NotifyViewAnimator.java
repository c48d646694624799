/*
 * Runs the notice shown at the top of a list after a refresh, using a plain spacer view that is
 * created lazily with zero height and hidden. While a notice view bounces in, the spacer is
 * expanded to a fixed dimension. Later the spacer collapses either at once or through a 200 ms
 * height animation while the notice slides up. A single ValueAnimator is built on the first
 * animated collapse and reused, and expanding cancels it so a pending collapse cannot shrink the
 * spacer again. An idle scroll collapses the spacer and passes the negative of its height to the
 * pull-to-refresh view.
 */
package com.ss.android.sdk.minusscreen.control;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * 刷新时顶部提示动画执行器
 */
public class NotifyViewAnimator {

    private Context context;
    private View view;
    private int notifyHeight;
    private ValueAnimator animator;

    public NotifyViewAnimator(Context context) {
        this.context = context;
        // The pixel height the spacer expands to, read from the notify_view_height dimension
        // resource.
        notifyHeight = this.context.getResources().getDimensionPixelOffset(ResourceUtils.getInstance().getIdentifier("dimen", "notify_view_height"));
    }

    public View getView(){
        if(view == null){
            view = new View(context);
            // AbsListView params with match_parent width (-1) and zero height, so the spacer can
            // sit in a list and takes no room until it is expanded.
            view.setLayoutParams(new AbsListView.LayoutParams(-1, 0));
            view.setVisibility(View.GONE);
        }
        return view;
    }

    public void dismissView(final View target) {
        // True only when the notice and the spacer are both visible and the spacer is attached;
        // then both animate out, and otherwise both are hidden at once.
        boolean showNewItemNotify = (target != null && target.getVisibility() == View.VISIBLE && view != null && view.getVisibility() == View.VISIBLE && view.getParent() != null);

        animateHeight(showNewItemNotify);
        if (target != null && target.getVisibility() == View.VISIBLE) {
            if (!showNewItemNotify) {
                ToastUtils.setViewVisibility(target, View.GONE);
            } else {
                // Slides the notice up from its place by one full height of itself (-1.0 relative
                // to self) over 200 ms, and hides it only when the slide ends.
                TranslateAnimation tf = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1.0f);
                tf.setDuration(200);
                tf.setInterpolator(new LinearInterpolator());
                tf.setAnimationListener(new Animation.AnimationListener() {
                    public void onAnimationEnd(Animation animation) {
                        ToastUtils.setViewVisibility(target, View.GONE);
                    }

                    public void onAnimationRepeat(Animation animation) {
                    }

                    public void onAnimationStart(Animation animation) {
                    }
                });
                target.clearAnimation();
                target.startAnimation(tf);
                return;
            }
        }
    }

    private void animateHeight(boolean up) {

        // There is nothing to collapse if the spacer was never created or is already hidden.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (!up) { // No need to animate
            ToastUtils.updateLayout(view, ToastUtils.KEEP, 0);
            ToastUtils.setViewVisibility(view, View.GONE); // Turn visibility to gone
            return;
        }

        // Built once and then reused, because its listeners are bound to this spacer; later calls
        // just restart it from notifyHeight down to 0.
        if (animator == null) {

            ValueAnimator temp = ValueAnimator.ofInt(notifyHeight, 0);
            animator = temp.setDuration(200);
            animator.addListener(new AnimatorHelpers.HeightResetListener(view, new AnimatorHelpers.AnimationCallback() {
                @Override
                public void onAnimationDone(View target, Animator animation, boolean wasCancelled) {
                    if (!wasCancelled) {
                        ToastUtils.setViewVisibility(NotifyViewAnimator.this.view, View.GONE);
                    }
                }
            }));
            animator.addUpdateListener(new AnimatorHelpers.HeightUpdateListener(view));
            animator.setInterpolator(new LinearInterpolator());
        } else {
            // When restarting mid-run, cancel reports wasCancelled as true, so the callback does
            // not hide the spacer before start runs again from the full height.
            animator.cancel();
        }
        animator.start();

    }


    private void expandNotifyView() {

        if (view == null)
            return;
        // Posted to the spacer's queue so the expansion runs on the UI thread after pending work;
        // cancelling a running collapse first keeps its updates from overwriting the restored
        // height.
        view.post(new Runnable() {

            @Override
            public void run() {
                if (animator != null) {
                    animator.cancel();
                }
                ToastUtils.updateLayout(view, ToastUtils.KEEP, notifyHeight);
                ToastUtils.setViewVisibility(view, View.VISIBLE);
            }

        });
    }

    public void show(final View target) {
        showWithAnimation(target, true);
    }

    /**
     * The notice always scales from 80% to 100% about its centre with a bounce over 300 ms;
     * enableAnimation only decides whether the spacer is expanded too.
     */
    public void showWithAnimation(final View target, boolean enableAnimation) {

        if (target == null) {
            return;
        }
        ToastUtils.setViewVisibility(target, View.VISIBLE);
        ScaleAnimation anim = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(300);
        anim.setInterpolator(new BounceInterpolator());
        target.clearAnimation();
        target.startAnimation(anim);
        if (enableAnimation) {
            expandNotifyView();
        }
    }

    private int getNotifyHeight() {

        // Reports the spacer's laid-out height, or 0 when the spacer is absent or hidden;
        // onPullRefreshScrolled acts only on a positive value.
        if (this.view == null || this.view.getVisibility() != View.VISIBLE) {
            return 0;
        }
        return this.view.getHeight();
    }

    public void onPullRefreshScrolled(PullToRefreshBase<?> refreshView, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollState) {
        // Acts only when the list is idle (scroll state 0) and shows at least one item.
        if (refreshView == null || scrollState != 0 || visibleItemCount == 0) {
            return;
        }
        int height = getNotifyHeight();
        if (height > 0) {
            if (refreshView.getState() != PullToRefreshBase.State.MANUAL_REFRESHING) {
                // For example, a spacer 48 px tall passes -48 to pullOffset, unless a manual
                // refresh is running, and then the spacer collapses without animation.
                refreshView.pullOffset(-height);
            }
            animateHeight(false);
        }

    }

    public void cancelAnimations() {
        if (animator == null) {
            return;
        }
        // Listeners are removed before cancel so that the cancel does not run the reset callback.
        animator.removeAllUpdateListeners();
        animator.removeAllListeners();
        animator.cancel();
    }
}
