/*
 * Switches a status view between shown, hidden, loading, error and empty states by toggling child
 * views that it looks up by resource name in the anchor view. Subclasses supply onRetry, which
 * both the retry button and the more text trigger. The state field lets hide, showLoading and
 * showEmptyState skip work when the view is already in that state. showError always reapplies, so
 * a new message replaces the old one, and retryable becomes true only in the error state.
 */
package com.ss.android.sdk.article.base.app;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ss.android.common.util.ResourceUtils;

public abstract class StateView {

    public final static int STATE_SHOW = 0;
    public final static int STATE_HIDDEN = 1;
    public final static int STATE_ERROR = 2;
    public final static int STATE_EMPTY = 3;
    public final static int STATE_LOADING = 6;

    protected View rootView;
    protected View loadingView;
    protected TextView messageView;
    protected Button retryButton;
    protected View altView;
    protected TextView moreText;
    protected int state = STATE_SHOW;
    protected boolean retryable;
    public View sofaView;

    public final View topDivider;
    public final View bottomDivider;

    /**
     * The retry button and the more text must exist, because listeners are set on them without
     * null checks. The sofa view and the two dividers may be absent.
     */
    public StateView(View anchorView) {
        this.rootView = anchorView;
        loadingView = rootView.findViewById(ResourceUtils.getInstance().getId("id", "ss_loading"));
        messageView = (TextView)rootView.findViewById(ResourceUtils.getInstance().getId("id", "ss_text"));
        retryButton = (Button)rootView.findViewById(ResourceUtils.getInstance().getId("id", "ss_retry"));
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetry();
            }
        });
        altView = rootView.findViewById(ResourceUtils.getInstance().getId("id", "ss_alt_view"));

        moreText = (TextView)rootView.findViewById(ResourceUtils.getInstance().getId("id", "ss_more"));
        moreText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onRetry();
            }
        });

        sofaView = rootView.findViewById(ResourceUtils.getInstance().getId("id", "ss_sofa"));
        topDivider = rootView.findViewById(ResourceUtils.getInstance().getId("id", "ss_footer_top_divider"));
        bottomDivider = rootView.findViewById(ResourceUtils.getInstance().getId("id", "ss_footer_bottom_divider"));
    }

    protected abstract void onRetry();

    /**
     * Hiding also clears retryable.
     */
    public void hide() {
        if (state == STATE_HIDDEN) return;
        state = STATE_HIDDEN;
        rootView.setVisibility(View.GONE);
        retryable = false;
    }

    /**
     * Each visible state hides the sofa view and shows both dividers.
     */
    protected void updateDividers() {
        if (sofaView != null) {
            sofaView.setVisibility(View.GONE);
        }

        if (topDivider != null) {
            topDivider.setVisibility(View.VISIBLE);
        }

        if (bottomDivider != null) {
            bottomDivider.setVisibility(View.VISIBLE);
        }
    }

    public void showLoading() {
        if (state == STATE_LOADING) return;
        state = STATE_LOADING;
        rootView.setVisibility(View.VISIBLE);
        moreText.setVisibility(View.GONE);
        altView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        // The text is set again on each entry into loading, because an earlier error may have
        // replaced it.
        messageView.setText(ResourceUtils.getInstance().getId("string", "ss_loading"));
        updateDividers();
        retryable = false;
    }

    public void showNoConnection() {
        showError(ResourceUtils.getInstance().getId("string", "ss_error_no_connections"));
    }

    public void showNetworkError() {
        showError(ResourceUtils.getInstance().getId("string", "ss_error_network_error"));
    }

    public void showTimeout() {
        showError(ResourceUtils.getInstance().getId("string", "ss_error_network_timeout"));
    }

    public void showUnknownError() {
        showError(ResourceUtils.getInstance().getId("string", "ss_error_unknown"));
    }

    /**
     * There is no early return, so consecutive errors with different messages each update the
     * text.
     */
    public void showError(int errMsgId) {
        state = STATE_ERROR;
        messageView.setText(errMsgId);
        rootView.setVisibility(View.VISIBLE);
        moreText.setVisibility(View.GONE);
        altView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        updateDividers();
        retryable = true;
    }

    /**
     * Leaves the loading indicator and the retry button as they were; it only hides altView and
     * shows the more text.
     */
    public void showEmptyState() {
        if (state == STATE_EMPTY) return;
        state = STATE_EMPTY;
        rootView.setVisibility(View.VISIBLE);
        moreText.setVisibility(View.VISIBLE);
        altView.setVisibility(View.GONE);
        updateDividers();
        retryable = false;
    }

    /**
     * Sets the label of the more text shown in the empty state.
     */
    public void setMoreText(int textId) {
        moreText.setText(textId);
    }
}
