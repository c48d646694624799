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

  public ActionAnimView(Context paramContext)
  {
    super(paramContext);
    // Only this constructor starts the view hidden. The other two keep the visibility given by the
    // layout.
    onAnimationEnd();
    this.exitAnimation = AnimationUtils.loadAnimation(paramContext, ResourceUtils.getInstance().getIdentifier("anim", "action_exit"));
  }

  public ActionAnimView(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
    this.exitAnimation = AnimationUtils.loadAnimation(paramContext, ResourceUtils.getInstance().getIdentifier("anim", "action_exit"));
  }

  public ActionAnimView(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(paramContext, paramAttributeSet, paramInt);
    this.exitAnimation = AnimationUtils.loadAnimation(paramContext, ResourceUtils.getInstance().getIdentifier("anim", "action_exit"));
  }

  /**
   * Hides the view when any animation ends, so neither animation leaves the view on screen.
   */
  protected void onAnimationEnd()
  {
    setVisibility(4);
  }

  public void showAt(int paramInt1, int paramInt2)
  {
    clearAnimation();

    // Centres the view on x and starts it one view height above y. It then rises one more height
    // while fading out. Example: x=200, y=300 and a 40x20 view move from (180, 280) to (180, 260).
    int i = paramInt1 - getWidth() / 2;
    AlphaAnimation localAlphaAnimation;
    TranslateAnimation localTranslateAnimation;
    AnimationSet localAnimationSet;
    int j = paramInt2 - getHeight();
    int k = j - getHeight();
    localAlphaAnimation = new AlphaAnimation(1.0F, 0.0F);
    localTranslateAnimation = new TranslateAnimation(0, i, 0, i, 0, j, 0, k);
    localAnimationSet = new AnimationSet(true);
    localAnimationSet.addAnimation(localTranslateAnimation);
    localAnimationSet.addAnimation(localAlphaAnimation);
    // Only the duration is taken from the exit animation.
    localAnimationSet.setDuration(this.exitAnimation.getDuration());
    setVisibility(0);
    startAnimation(localAnimationSet);
  }

  public void playExitAnimation()
  {
    clearAnimation();
    // Rewinds the shared animation so that a repeated call plays from the start.
    this.exitAnimation.reset();
    setVisibility(0);
    startAnimation(this.exitAnimation);
  }
}
