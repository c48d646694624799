/*
 * A compound button drawn as a track with a sliding thumb that the user can tap or drag. onMeasure
 * sizes the view to the track, onLayout places the track against the right padding by vertical
 * gravity, and onDraw paints the track and a clipped thumb at thumbPosition. Touch handling steps
 * through touchMode states. On release the switch either toggles, or takes its state from fling
 * velocity or from the thumb position. setChecked snaps thumbPosition to one end of the range, so
 * layout, drawing and touch all share these fields.
 */
package com.ss.android.sdk.article.base.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

import com.ss.android.common.util.ResourceUtils;

public class MySwitch extends CompoundButton
{

    /**
     * The state entries merged into the drawable state while the switch is checked.
     */
    private static final int[] checkedStateSet;
    private int switchBottom;
    private int switchHeight;
    private int switchLeft;
    private int switchMinWidth;
    private int switchPadding;
    private int switchRight;
    private int switchTop;
    private int switchWidth;
    /**
     * A scratch rect that getPadding fills in several methods, each of which reads it right after
     * the fill.
     */
    private final Rect paddingRect = new Rect();
    private Drawable thumbDrawable;
    /**
     * The thumb's offset in pixels from the track's inner left edge, ranging from 0 to
     * getThumbScrollRange().
     */
    private float thumbPosition;
    private int thumbWidth;
    private Drawable trackDrawable;
    private int touchSlop;
    /**
     * The values are 0 for idle, 1 for pressed on the thumb, 2 for dragging and 3 for pressed
     * outside the thumb.
     */
    private int touchMode;
    private int minFlingVelocity;
    private float lastTouchX;
    private float lastTouchY;
    
    @SuppressLint("Recycle")
    private VelocityTracker velocityTracker;

    public MySwitch(Context context)
    {
        this(context, ((AttributeSet) (null)));
    }

    public MySwitch(Context context, AttributeSet attributeset)
    {
        this(context, attributeset, 0);
    }

    public MySwitch(Context context, AttributeSet attributeset, int defStyle)
    {
        super(context, attributeset, defStyle);
        velocityTracker = VelocityTracker.obtain();
        TypedArray typedarray = context.obtainStyledAttributes(attributeset, ResourceUtils.getInstance().getStyleableInts("styleable", "MySwitch"), defStyle, 0);
        thumbDrawable = typedarray.getDrawable(ResourceUtils.getInstance().getStyleableInt("styleable", "MySwitch_thumb"));
        trackDrawable = typedarray.getDrawable(ResourceUtils.getInstance().getStyleableInt("styleable", "MySwitch_track"));
        switchMinWidth = typedarray.getDimensionPixelSize(ResourceUtils.getInstance().getStyleableInt("styleable", "MySwitch_switchMinWidth"), 0);
        switchPadding = typedarray.getDimensionPixelSize(ResourceUtils.getInstance().getStyleableInt("styleable", "MySwitch_switchPadding"), 0);
        typedarray.recycle();
        ViewConfiguration viewconfiguration = ViewConfiguration.get(context);
        touchSlop = viewconfiguration.getScaledTouchSlop();
        minFlingVelocity = viewconfiguration.getScaledMinimumFlingVelocity();
        // This syncs the drawables and places the thumb, but switchWidth is still 0 at this point,
        // so onLayout places the thumb again.
        refreshDrawableState();
        setChecked(isChecked());
    }

    public void setSwitchPadding(int pixels)
    {
        switchPadding = pixels;
        requestLayout();
    }

    public void setTrackDrawable(Drawable drawable)
    {
        trackDrawable = drawable;
        requestLayout();
    }

    public void setTrackResource(int resId)
    {
        setTrackDrawable(getContext().getResources().getDrawable(resId));
    }

    public Drawable getTrackDrawable()
    {
        return trackDrawable;
    }

    public void setThumbDrawable(Drawable drawable)
    {
        thumbDrawable = drawable;
        requestLayout();
    }

    public void setThumbResource(int resId)
    {
        setThumbDrawable(getContext().getResources().getDrawable(resId));
    }

    public Drawable getThumbDrawable()
    {
        return thumbDrawable;
    }

    /**
     * Both measure specs are ignored. The width is the larger of switchMinWidth and the track's
     * intrinsic width, and the height is the track's intrinsic height. These sizes are cached for
     * layout, drawing and the scroll range.
     */
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = trackDrawable.getIntrinsicWidth();
        int measuredWidth = Math.max(switchMinWidth, width);
        int textHeight = trackDrawable.getIntrinsicHeight();
        thumbWidth = thumbDrawable.getIntrinsicWidth();
        switchWidth = measuredWidth;
        switchHeight = textHeight;
        setMeasuredDimension(measuredWidth, textHeight);
    }

    // 是否点击到 thumb
    private boolean isThumbHit(float x, float y)
    {
        // The hit box runs from touchSlop left of the thumb to its padded right edge, and from
        // touchSlop above the track to touchSlop below it. Example: switchLeft 10, position 0,
        // slop 8, thumbWidth 40 and padding 2+2 accept x between 2 and 54.
        thumbDrawable.getPadding(paddingRect);
        int i = switchTop - touchSlop;
        int j = switchLeft + (int)(0.5F + thumbPosition) - touchSlop;
        int k = thumbWidth + paddingRect.left + paddingRect.right + touchSlop;
        int l = switchBottom + touchSlop;
        return x > j && x < j + k && y > i && y < l;
    }

    public boolean onTouchEvent(MotionEvent ev)
    {
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            {
                // This stops scrolling parents from taking over a gesture that starts here.
                getParent().requestDisallowInterceptTouchEvent(true);
                float x = ev.getX();
                float y = ev.getY();
                // While the view is disabled, touchMode is left unchanged.
                if (isEnabled())
                {
                    // 如果点击的是 thumbDrawable 区域，touchMode = 1
                    if (isThumbHit(x, y))
                    {
                        touchMode = 1;
                    }
                    else
                    {
                        // 否则 touchMode = 3
                        touchMode = 3;
                    }
                    lastTouchX = x;
                    lastTouchY = y;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            {
                // A drag ends through handleTouchRelease, which either commits a new state or
                // restores the old one.
                if (touchMode == 2)
                {
                    handleTouchRelease(ev);
                    return true;
                }

                // A press that never became a drag toggles the switch, on cancel as well as on up.
                if (touchMode == 1 || touchMode == 3)
                {
                    touchMode = 0;
                    velocityTracker.clear();
                    toggle();
                    return true;
                }

                touchMode = 0;
                velocityTracker.clear();
                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                switch (touchMode)
                {
                    // Movement beyond touchSlop on either axis turns a thumb press into a drag.
                    // The anchor is reset so the thumb does not jump by the slop.
                    case 1:
                    {
                        float x = ev.getX();
                        float y = ev.getY();
                        float dx = Math.abs(x - lastTouchX);
                        float dy = Math.abs(y - lastTouchY);

                        if (dx > touchSlop || dy > touchSlop)
                        {
                            touchMode = 2;
                            lastTouchX = x;
                            lastTouchY = y;
                            return true;
                        }
                        break;
                    }

                    case 2:
                    {
                        // Only horizontal movement counts, clamped to the scroll range. Example:
                        // range 56, position 50 and dx 10 give 56. The anchor advances only when
                        // the position changes, so movement past an end is measured from where the
                        // thumb stopped.
                        float x = ev.getX();
                        float dx = x - lastTouchX;
                        // 向左负 向右正
                        float newPos = Math.max(0.0F, Math.min(thumbPosition + dx, getThumbScrollRange()));
                        if (newPos != thumbPosition)
                        {
                            thumbPosition = newPos;
                            lastTouchX = x;
                            invalidate();
                        }
                        return true;
                    }
                }
                break;
            }
        }

        return touchMode != 0;
    }

    /**
     * Passes a cancel copy of the event to the base class handler and then recycles that copy.
     */
    private void cancelTouch(MotionEvent src)
    {
        MotionEvent cancel = MotionEvent.obtain(src);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private void handleTouchRelease(MotionEvent event)
    {
        touchMode = 0;
        // Only an up event on an enabled view commits a new state. A cancel, or a disabled view,
        // reapplies the current state, which snaps the thumb back to its end.
        boolean commitChange = (event.getAction() == MotionEvent.ACTION_UP) && isEnabled();
        cancelTouch(event);
        if (commitChange)
        {
            // Velocity is measured in pixels per second. A fling faster than the minimum decides
            // by direction, with rightward meaning checked; otherwise the thumb's final position
            // decides.
            velocityTracker.computeCurrentVelocity(1000);
            float xvel = velocityTracker.getXVelocity();
            boolean newState;
            if (Math.abs(xvel) > minFlingVelocity)
            {
                newState = xvel > 0.0F;
            }
            else
            {
                newState = getTargetCheckedState();
            }
            applyChecked(newState);
            return;
        }
        else
        {
            applyChecked(isChecked());
            return;
        }
    }

    private void applyChecked(boolean newState)
    {
        setChecked(newState);
    }

    // True for checked, false for unchecked
    private boolean getTargetCheckedState()
    {
        // The range is halved with integer division, so with a range of 56, positions of 28 and
        // above mean checked.
        return thumbPosition >= getThumbScrollRange() / 2;
    }

    // Move the thumb to the correct position
    private void setThumbPosition(boolean checked)
    {
        thumbPosition = checked ? getThumbScrollRange() : 0.0F;
    }

    public void setChecked(boolean checked)
    {
        // The thumb jumps to the matching end without animation, so every drag finishes at one
        // end.
        super.setChecked(checked);
        setThumbPosition(isChecked());
        invalidate();
    }

    protected void onLayout(boolean changed, int left, int top, int right, int
            bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        // The thumb is placed again here because switchWidth is now known from measurement.
        setThumbPosition(isChecked());
        int trackRight = getWidth() - getPaddingRight();
        int trackLeft = trackRight - switchWidth;
        int trackTop = 0;
        int trackBottom = 0;

        // Case 16 centers the track between the paddings, case 80 puts it against the bottom
        // padding, and any other value puts it against the top padding. Example for 16: padding 4
        // and 4, height 60 and switchHeight 30 give trackTop 15.
        switch (getGravity() & 0x70)
        {
            case 16:
            {
                int shiftedHeight = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2
                        - switchHeight / 2;
                trackTop = shiftedHeight;
                trackBottom = trackTop + switchHeight;
                break;
            }
            default:
            {
                trackTop = getPaddingTop();
                trackBottom = trackTop + switchHeight;
                break;
            }

            case 80:
            {
                trackBottom = getHeight() - getPaddingBottom();
                trackTop = trackBottom - switchHeight;
                break;
            }
        }

        switchLeft = trackLeft;
        switchTop = trackTop;
        switchBottom = trackBottom;
        switchRight = trackRight;
    }

    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        int switchLeft = this.switchLeft;
        int switchTop = this.switchTop;
        int switchRight = this.switchRight;
        int switchBottom = this.switchBottom;
        trackDrawable.setBounds(switchLeft, switchTop, switchRight, switchBottom);
        trackDrawable.draw(canvas);
        canvas.save();
        // The thumb is clipped to the track's inner area. The track padding must be read before
        // the thumb's getPadding overwrites paddingRect.
        trackDrawable.getPadding(paddingRect);
        int newLeft = switchLeft + paddingRect.left;
        canvas.clipRect(newLeft, switchTop, switchRight - paddingRect.right, switchBottom);
        thumbDrawable.getPadding(paddingRect);
        int thumbPos = (int)(0.5F + thumbPosition);
        // The thumb's own padding widens its bounds beyond the content, moving the left edge left
        // and the right edge right by those amounts.
        int thumbLeft = (newLeft - paddingRect.left) + thumbPos;
        int newRight = newLeft + thumbPos + thumbWidth + paddingRect.right;
        thumbDrawable.setBounds(thumbLeft, switchTop, newRight, switchBottom);
        thumbDrawable.draw(canvas);
        canvas.restore();
    }

    public int getCompoundPaddingLeft()
    {
        int padding = super.getCompoundPaddingLeft() + switchWidth;
        if (!TextUtils.isEmpty(getText()))
            padding += switchPadding;
        return padding;
    }

    public int getCompoundPaddingRight()
    {
        // The same reservation as on the left is made here, so text is inset by the switch width
        // on both sides.
        int padding = super.getCompoundPaddingRight() + switchWidth;
        if (!TextUtils.isEmpty(getText()))
            padding += switchPadding;
        return padding;
    }

    /**
     * The range is the track width minus the thumb width and the track's horizontal padding.
     * Example: width 100, thumb 40 and padding 2+2 give 56.
     */
    private int getThumbScrollRange()
    {
        if (trackDrawable == null)
            return 0;
        trackDrawable.getPadding(paddingRect);
        return (switchWidth - thumbWidth) - paddingRect.left - paddingRect.right;
    }

    protected int[] onCreateDrawableState(int extraSpace)
    {
        // One extra slot leaves room for the merged checked state.
        int drawableState[] = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked())
            mergeDrawableStates(drawableState, checkedStateSet);
        return drawableState;
    }

    protected void drawableStateChanged()
    {
        // Pushes the view's current state to both drawables and then redraws.
        super.drawableStateChanged();
        int drawableState[] = getDrawableState();
        if (thumbDrawable != null)
            thumbDrawable.setState(drawableState);
        if (trackDrawable != null)
            trackDrawable.setState(drawableState);
        invalidate();
    }

    protected boolean verifyDrawable(Drawable who)
    {
        // Accepts the thumb and track as this view's drawables so that their invalidation requests
        // reach it.
        return super.verifyDrawable(who) || who == thumbDrawable || who == trackDrawable;
    }

    static 
    {
        checkedStateSet = (new int[] {
            0x10100a0
        });
    }
}
