/*
 * Clickable span for a user name. It paints the name in a night-mode color with no underline and,
 * on click, passes its UserProfile to a listener held only weakly. The nested movement method
 * tracks the span under the finger. A press highlights it with a background span and a selection,
 * and moving off it drops the highlight. On release, LinkMovementMethod is called only if the
 * press is still on the same span, and it then clicks it. The whole gesture is consumed only if it
 * began on a user name.
 */
package com.ss.android.sdk.minusscreen.ui.view;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.minusscreen.model.article.UserProfile;

import java.lang.ref.WeakReference;

/**
 * 专家点评中用户名控件
 */
public class UserNameSpan extends ClickableSpan {

    private UserProfile user;
    /**
     * Weak, so the span does not keep the listener alive. Clicks after the listener is collected
     * do nothing.
     */
    private WeakReference<OnUserClickListener> listenerRef;
    private int color;

    public interface OnUserClickListener {
        void onUserClick(UserProfile userProfile);
    }

    public UserNameSpan(Context context, OnUserClickListener listener, UserProfile user, boolean nightMode) {
        this.user = user;
        listenerRef = new WeakReference<>(listener);
        color = context.getResources().getColor(
                NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color", "god_comment_username"), nightMode));
    }

    /**
     * Replaces the default link styling with the resolved color and no underline.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(this.color);
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget) {
        OnUserClickListener listener = listenerRef.get();
        if (null == listener) {
            return;
        }
        listener.onUserClick(user);
    }

    public static class UserNameMovementMethod extends LinkMovementMethod {
        /**
         * Background span added over the pressed name. At most one exists at a time.
         */
        private Object highlightSpan;
        private UserNameSpan activeSpan;
        /**
         * Set on press and kept for the rest of the gesture as onTouchEvent's return value.
         */
        private boolean hasActiveSpan;
        private int highlightColor;

        public UserNameMovementMethod(Context context, boolean nightMode) {
            this.highlightColor = context.getResources().getColor(
                    NightModeManager.resolveColorId(ResourceUtils.getInstance().getResourceId("color", "bg_update_user_name_pressed"), nightMode));
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer,
                                    MotionEvent event) {
            // A press replaces any earlier highlight and selects the name's range.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                activeSpan = findSpanAt(widget, buffer, event);
                if (activeSpan != null) {
                    if (highlightSpan != null) {
                        buffer.removeSpan(highlightSpan);
                    }
                    highlightSpan = new BackgroundColorSpan(this.highlightColor);
                    buffer.setSpan(highlightSpan, buffer.getSpanStart(activeSpan), buffer.getSpanEnd(activeSpan), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    Selection.setSelection(buffer, buffer.getSpanStart(activeSpan), buffer.getSpanEnd(activeSpan));
                    hasActiveSpan = true;
                } else {
                    hasActiveSpan = false;
                }
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Sliding onto other text or another name cancels the press, so release will not
                // click.
                UserNameSpan currentSpan = findSpanAt(widget, buffer, event);
                if (activeSpan != null && currentSpan != activeSpan) {
                    if (highlightSpan != null) {
                        buffer.removeSpan(highlightSpan);
                        highlightSpan = null;
                    }
                    activeSpan = null;
                    Selection.removeSelection(buffer);
                }
            } else {
                // Any other action, including release and cancel, clears the highlight. Only a
                // still-active press goes to LinkMovementMethod, whose release handling clicks the
                // span under the finger.
                if (activeSpan != null) {
                    if (highlightSpan != null) {
                        buffer.removeSpan(highlightSpan);
                        highlightSpan = null;
                    }
                    super.onTouchEvent(widget, buffer, event);
                }
                activeSpan = null;
                Selection.removeSelection(buffer);
            }
            return hasActiveSpan;
        }

        /**
         * Maps the touch to a character offset. It removes padding and adds scroll to get layout
         * coordinates, finds the line and the offset, and returns the first UserNameSpan covering
         * that offset, or null.
         */
        private UserNameSpan findSpanAt(TextView widget, Spannable buffer,
                                        MotionEvent event) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            UserNameSpan[] spans = buffer.getSpans(off, off, UserNameSpan.class);

            UserNameSpan currentSpan = null;
            if (spans.length > 0) {
                currentSpan = spans[0];
            }

            return currentSpan;
        }
    }
}
