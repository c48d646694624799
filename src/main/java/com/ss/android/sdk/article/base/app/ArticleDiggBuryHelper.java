/*
 * Binds a digg (act 1) and bury (act 2) pair of text views to one SpipeItem: it renders counts and
 * selection, and turns a click into an optimistic local vote followed by a background
 * SendPlatformTask. The task reports back through the WeakHandler to handleMsg, which merges
 * server counts into the item, shows share status and notifies the SdkAppData listener. The item
 * and adId set by bindItem are shared by every path, so clicks do nothing until bindItem has
 * supplied a non-null item.
 */
package com.ss.android.sdk.article.base.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ss.android.common.app.ActiveStateHolder;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.account.task.SendPlatformTask;
import com.ss.android.sdk.article.base.account.model.ActionResultList;
import com.ss.android.sdk.article.base.account.model.Channel;
import com.ss.android.sdk.article.base.account.model.ItemHolder;
import com.ss.android.sdk.article.base.account.model.SpipeItem;
import com.ss.android.sdk.article.base.SdkAppData;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ArticleDiggBuryHelper implements WeakHandler.HandlerCallback
{
    /**
     * Receives onItemAction when an action is sent and onItemActionWithFlag when a result arrives;
     * may be null, which changes how results are merged.
     */
    protected final SdkAppData listener;
    
    protected final Context appContext;
    protected final TextView diggView;
    protected final TextView buryView;
    protected SpipeItem item;
    protected boolean readOnly = false;
    /**
     * Delivers task results to handleMsg on this helper.
     */
    protected final Handler handler = new WeakHandler(this);
    protected long adId;

    /**
     * Set only when the constructing context is an Activity; held weakly so the helper keeps no
     * strong reference to it, and used only for expired-platform checks.
     */
    private WeakReference<Activity> activityRef;
    
    protected final SpipeData accountManager;
    /**
     * Non-null only when the constructing context implements CommentEventListener; vote hints then
     * go to its popup instead of a toast.
     */
    protected final CommentEventListener host;

	/**
	 * Variant that lets the caller set readOnly; when true, updateButtons never changes the views'
	 * enabled state.
	 */
	public ArticleDiggBuryHelper(Context context, SdkAppData listener, boolean readOnly,
            TextView diggView, TextView buryView) {
        if (context instanceof CommentEventListener) {
            host = (CommentEventListener) context;
        } else {
            host = null;
        }
        appContext = context.getApplicationContext();
        if (context instanceof Activity) {
            activityRef = new WeakReference<Activity>((Activity) context);
        }
        accountManager = SpipeData.getInstance();
        this.listener = listener;
        this.diggView = diggView;
        this.buryView = buryView;
        this.item = null;
        this.readOnly = readOnly;
        if (this.diggView != null) {
            this.diggView.setOnClickListener(diggClickListener);
        }
        if (this.buryView != null) {
            this.buryView.setOnClickListener(buryClickListener);
        }

        final ResourceUtils resourceUtils = ResourceUtils.getInstance();

        diggFormat = context.getString(resourceUtils.getIdentifier("string", "ss_action_digg_fmt"));
        buryFormat = context.getString(resourceUtils.getIdentifier("string", "ss_action_bury_fmt"));
        diggDoneFormat = context.getString(resourceUtils.getIdentifier("string", "ss_action_digg_done_fmt"));
        buryDoneFormat = context.getString(resourceUtils.getIdentifier("string", "ss_action_bury_done_fmt"));
    }

    /**
     * Same setup as the other constructor except readOnly keeps its default false, so
     * updateButtons always sets the views' enabled state.
     */
    public ArticleDiggBuryHelper(Context context, SdkAppData listener,
            TextView diggView, TextView buryView) {
        if (context instanceof CommentEventListener) {
            host = (CommentEventListener) context;
        } else {
            host = null;
        }
        appContext = context.getApplicationContext();
        if (context instanceof Activity) {
            activityRef = new WeakReference<Activity>((Activity) context);
        }
        accountManager = SpipeData.getInstance();
        this.listener = listener;
        this.diggView = diggView;
        this.buryView = buryView;
        this.item = null;

        if (this.diggView != null) {
            this.diggView.setOnClickListener(diggClickListener);
        }
        if (this.buryView != null) {
            this.buryView.setOnClickListener(buryClickListener);
        }

        final ResourceUtils resourceUtils = ResourceUtils.getInstance();

        diggFormat = context.getString(resourceUtils.getIdentifier("string", "ss_action_digg_fmt"));
        buryFormat = context.getString(resourceUtils.getIdentifier("string", "ss_action_bury_fmt"));
        diggDoneFormat = context.getString(resourceUtils.getIdentifier("string", "ss_action_digg_done_fmt"));
        buryDoneFormat = context.getString(resourceUtils.getIdentifier("string", "ss_action_bury_done_fmt"));
    }

    /**
     * Count formats read from string resources in the constructor; the done variants label
     * whichever side the user already voted for.
     */
    String diggFormat;
    String buryFormat;
    String diggDoneFormat;
    String buryDoneFormat;

    public void bindItem(SpipeItem item) {
        bindItem(item, 0);
    }
    
    /**
     * Stores the item and ad id used by later votes and sends, then redraws both buttons with
     * counts.
     */
    public void bindItem(SpipeItem item, long adId) {
        this.item = item;
        this.adId = adId;
        refresh();
    }

    protected void refresh() {
        updateButtons(true);
    }

    /**
     * Needs an item and both views, otherwise nothing changes. Example: mUserDigg true selects
     * only the digg view and, unless readOnly, disables both so a second vote can't be clicked;
     * with no prior vote both are enabled.
     */
    protected void updateButtons(boolean updateCount) {
        if (item == null)
            return;
        if (diggView == null || buryView == null)
            return;

        if (updateCount) {
            updateCounts();
        }

        diggView.setSelected(false);
        buryView.setSelected(false);
        boolean enabled = false;
        if (item.mUserDigg) {
            diggView.setSelected(true);
        } else if (item.mUserBury) {
            buryView.setSelected(true);
        } else {
            enabled = true;
        }

        if (!readOnly) {
            diggView.setEnabled(enabled);
            buryView.setEnabled(enabled);
        }
    }

    /**
     * Digg is checked first, so at most one side gets its done format even if both flags were set.
     */
    protected void updateCounts() {
        String diggStr = diggFormat;
        String buryStr = buryFormat;

        if (item.mUserDigg)
            diggStr = diggDoneFormat;
        else if (item.mUserBury)
            buryStr = buryDoneFormat;
        diggView.setText(String.format(diggStr, item.mDiggCount));
        buryView.setText(String.format(buryStr, item.mBuryCount));
    }

    /**
     * Applies the vote locally before the server confirms: sets the user flag, increments the
     * count, redraws, then sends. It doesn't check for an earlier vote; onVoteClick does that
     * guard.
     */
    public void vote(boolean isDigg) {
        if (item == null)
            return;

        int act;

        if (isDigg) {
            act = 1;
            item.mUserDigg = true;
            item.mDiggCount++;
            onVoteViewChanged(diggView, true);
            EventLogger.onEvent(appContext, "xiangping", "digg");
        } else {
            act = 2;
            item.mUserBury = true;
            item.mBuryCount++;
            onVoteViewChanged(buryView, false);
            EventLogger.onEvent(appContext, "xiangping", "bury");
        }
        // Must follow the flag and count changes so the new count and selection are what the views
        // show.
        refresh();
        sendAction(act, item, adId);
    }
    
    protected boolean isVoteAllowed() {
        return true;
    }

    /**
     * An existing vote wins over the tapped side: if the user already dug and now taps bury, the
     * buttons are redrawn and the digg hint is shown, with no new vote.
     */
    public void onVoteClick(boolean isDigg) {
        if (item == null)
            return;

        if (item.mUserDigg) {
            updateButtons(isVoteAllowed());
            showVoteHint(true);
        } else if (item.mUserBury) {
            updateButtons(isVoteAllowed());
            showVoteHint(false);
        } else {
            vote(isDigg);
        }
    }

    /**
     * Goes to the host's comment popup when the context implements CommentEventListener, otherwise
     * to a centered toast.
     */
    protected void showVoteHint(boolean isDigg) {
        final ResourceUtils resourceUtils = ResourceUtils.getInstance();
        int resId;
        if (isDigg) {
            resId = resourceUtils.getIdentifier("string", "ss_hint_digg");
        } else {
            resId = resourceUtils.getIdentifier("string", "ss_hint_bury");
        }
        if (host != null) {
            host.showCommentPopup(0, resId);
        } else {
            ToastUtils.showToastWithGravity(appContext, resId, Gravity.CENTER);
        }
    }

    protected void onVoteViewChanged(TextView v, boolean isDigg) {
    }

    public void sendAction(int act, SpipeItem item, long adId) {
        sendAction(act, item, adId, null);
    }

    /**
     * Convenience overload that updates item data through the listener and uses link mode 1.
     */
    public void sendAction(int act, SpipeItem item, long adId, List<Channel> shareToChannels) {
        sendAction(act, item, adId, shareToChannels, true, 1);
    }
    
    /**
     * An unknown action name or null item drops the call entirely. The same timestamp is given to
     * the listener and the task.
     */
    public void sendAction(int act, SpipeItem item, long adId, List<Channel> shareToChannels,
            boolean updateItemData, int linkMode) 
    {
        String action = SpipeData.getActionName(act);
        if (StringUtils.isEmpty(action) || item == null)
            return;
        
        long stamp = System.currentTimeMillis();
        if (listener != null && updateItemData) {
            listener.onItemAction(act, stamp, item);
        }
        // Removes only the first channel named qzone_sns, and it does so in the caller's list, not
        // a copy.
        if(null !=shareToChannels && shareToChannels.size()>0){
            Iterator<Channel> iterator = shareToChannels.iterator();
            while (iterator.hasNext()) {
                Channel channel=iterator.next();
                if("qzone_sns".equals(channel.name)){
                    iterator.remove();
                    break;
                }                
            }
        }
        
        // Without a network the listener has already been told of the action, but nothing is sent
        // and no result will arrive.
        if (!NetworkUtils.isNetworkAvailable(appContext))
            return;
        new SendPlatformTask(appContext, handler, action, stamp, item, adId, shareToChannels, linkMode)
                .execute();
    }

    @Override
    public void handleMsg(Message msg) {
        // 1005 and 1006 carry a single result and only 1005 counts as success; 1033 carries a
        // batch, each entry judged by its own resultCode against 1005. Objects of any other type
        // are ignored.
        switch (msg.what) {
            case 1005:
            case 1006: {
                boolean success = msg.what == 1005;
                if (msg.obj instanceof ItemHolder) {
                    handleActionResult(success, (ItemHolder) msg.obj);
                }
                break;
            }
            case 1033: {
                if (msg.obj instanceof ActionResultList) {
                    ActionResultList results = (ActionResultList) msg.obj;

                    int n = results.items.size();

                    for (int i = 0; i < n; i++) {
                        ItemHolder ih = results.items.get(i);
                        boolean success = ih.resultCode == 1005;
                        handleActionResult(success, ih);
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Failed results and keys that map to no action id are dropped with no callback. Otherwise
     * share-channel status is handled first, then server counts are merged into the item before
     * the listener is told.
     */
    void handleActionResult(boolean result, ItemHolder ih) {
        if (ih == null || ih.item == null)
            return;
        if (!result)
            return;
        int act = SpipeData.getActionId(ih.key);
        if (act <= 0)
            return;
        SpipeItem item = ih.item;

        if (ih.channels != null && !ih.channels.isEmpty()) {
            boolean refresh = false;
            // Platforms named in expiredPlatforms are left out of the status text and trigger a
            // session refresh.
            if (ih.platformSucceeded) {
                Set<String> noAuthSet = new HashSet<String>();
                if (!StringUtils.isEmpty(ih.expiredPlatforms)) {
                    refresh = true;
                    try {
                        String[] parts = ih.expiredPlatforms.split(",", -1);
                        if (parts != null) {
                            List<String> list =  Arrays.asList(parts);
                            noAuthSet.addAll(list);
                        }
                    } catch (Exception e) {
                    }
                    if (item != null) {
                        // The expiry check runs only while the activity is still referenced, is an
                        // ActiveStateHolder and reports itself active.
                        if (accountManager != null && activityRef!=null && activityRef.get()!=null && activityRef.get() instanceof ActiveStateHolder && ((ActiveStateHolder) activityRef.get()).isActive())
                            accountManager.checkExpiredPlatforms(ih.expiredPlatforms, activityRef.get());
                    }
                }

                // build share status text
                StringBuffer statusText = new StringBuffer();
                boolean first = true;
                // Joins the names of the remaining channels with the delimiter string. Example:
                // channels A, B and C with B expired produce "A<delimiter>C".
                for (Channel channel : ih.channels) {
                    if (noAuthSet.contains(channel.name)) {
                        continue;
                    }
                    if (!first) {
                        statusText.append(appContext.getString(ResourceUtils.getInstance().getIdentifier("string", "ss_send_success_delimiter")));
                        first = false;
                    } else {
                        first = false;
                    }
                    statusText.append(appContext.getString(channel.id));
                }
                final String statusMsg = String.format(
                        appContext.getString(
                                ResourceUtils.getInstance().getIdentifier("string", "ss_send_success_pattern")),
                        statusText);
                ToastUtils.showToast(appContext, statusMsg);
            } else {
                // Error code 105 only refreshes the session; 108 also runs the expired-platform
                // check under the same activity conditions as the success path.
                if (ih.platformErrorCode == 105) {
                    refresh = true;
                } else if (ih.platformErrorCode == 108) {
                    refresh = true;
                    if (item != null) {
                        if (accountManager != null && activityRef!=null && activityRef.get() != null && !StringUtils.isEmpty(ih.expiredPlatforms)) {
                            if (activityRef!=null && activityRef.get() instanceof ActiveStateHolder && ((ActiveStateHolder) activityRef.get()).isActive())
                                accountManager.checkExpiredPlatforms(ih.expiredPlatforms, activityRef.get());
                        }
                    }
                }
            }

            if (refresh) {
                accountManager.refreshSession(appContext);
            }
        }

        // With no listener, or when the result carries counts, server values are merged. With a
        // listener and no count info, the listener is called with the refresh flag false.
        if (listener == null || ih.hasCountInfo) {
            boolean refresh = false;
            // Digg, bury and like counts only ever rise, so an optimistic local increment survives
            // a lagging server. Example: local digg 5, server 4, the item keeps 5.
            if (ih.diggCount >= 0) {
                refresh = true;
                if (item.mDiggCount < ih.diggCount)
                    item.mDiggCount = ih.diggCount;
            }
            if (ih.buryCount >= 0) {
                refresh = true;
                if (item.mBuryCount < ih.buryCount)
                    item.mBuryCount = ih.buryCount;
            }
            if (ih.likeCount >= 0) {
                refresh = true;
                if (item.mLikeCount < ih.likeCount)
                    item.mLikeCount = ih.likeCount;
            }

            // Repin count is overwritten, but a user who repinned never shows less than 1.
            if (ih.repinCount >= 0) {
                refresh = true;
                item.mRepinCount = ih.repinCount;
                if (item.mUserRepin && item.mRepinCount <= 0)
                    item.mRepinCount = 1;
            }

            // Comment count is taken from the server as is.
            if (ih.commentCount >= 0) {
                refresh = true;
                item.mCommentCount = ih.commentCount;
            }
			if (listener != null) {
				listener.onItemActionWithFlag(act, ih.time, item, refresh);
			}
		} else {
			listener.onItemActionWithFlag(act, ih.time, item, false);

        }
    }

    /**
     * Both views call onVoteClick, which decides whether the click is a new vote or only a hint.
     */
    protected final View.OnClickListener diggClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onVoteClick(true);
        }
    };

    protected final View.OnClickListener buryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onVoteClick(false);
        }
    };

}
