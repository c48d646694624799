/*
 * A text view that plays short floating feedback animations. Both public methods clear any running
 * animation, make the view visible and start a new one, and onAnimationEnd hides the view again
 * once it finishes. Each instance loads the exit animation once, and its duration also times
 * showAt.
 */
package com.ss.android.sdk.article.base.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.ss.android.common.util.ResourceUtils;

public class ActionAnimView extends TextView
{
  private Animation exitAnimation;

  public ActionAnimView(Context context)
  {
    super(context);
    // This constructor starts the view hidden until one of the animations is played.
    onAnimationEnd();
    this.exitAnimation = AnimationUtils.loadAnimation(context, ResourceUtils.getInstance().getIdentifier("anim", "action_exit"));
  }

  public ActionAnimView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    this.exitAnimation = AnimationUtils.loadAnimation(context, ResourceUtils.getInstance().getIdentifier("anim", "action_exit"));
  }

  public ActionAnimView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    this.exitAnimation = AnimationUtils.loadAnimation(context, ResourceUtils.getInstance().getIdentifier("anim", "action_exit"));
  }

  protected void onAnimationEnd()
  {
    setVisibility(INVISIBLE);
  }

  /**
   * Centers the view on x with its bottom at y, then drifts it up one view height while fading
   * out. Example: width 40, height 20, x=100, y=200 gives left 80, fromY 180 and toY 160.
   */
  public void showAt(int x, int y)
  {
    clearAnimation();

    int left = x - getWidth() / 2;
    AlphaAnimation alphaAnimation;
    TranslateAnimation translateAnimation;
    AnimationSet animationSet;
    int fromY = y - getHeight();
    int toY = fromY - getHeight();
    alphaAnimation = new AlphaAnimation(1.0F, 0.0F);
    translateAnimation = new TranslateAnimation(0, left, 0, left, 0, fromY, 0, toY);
    animationSet = new AnimationSet(true);
    animationSet.addAnimation(translateAnimation);
    animationSet.addAnimation(alphaAnimation);
    animationSet.setDuration(this.exitAnimation.getDuration());
    setVisibility(VISIBLE);
    startAnimation(animationSet);
  }

  public void playExitAnimation()
  {
    clearAnimation();
    // Rewinds the shared animation so that it plays from the start each time.
    this.exitAnimation.reset();
    setVisibility(VISIBLE);
    startAnimation(this.exitAnimation);
  }
}
