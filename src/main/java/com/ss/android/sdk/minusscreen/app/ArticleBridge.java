/*
 * Connects article web pages to native code. It extends a JS bridge handler so a page can call
 * functions by name and get answers back. invokeMethod dispatches on msg.func: handlers that can
 * answer at once fill result and return true, while comment, video sizing and subscribe requests
 * return false and answer later through sendCallback once the native step reports back. Each of
 * those later replies is matched by a sequence number or a queued id, so only the matching request
 * gets an answer. The bridge also listens to login state and to SubscribeManager, turning their
 * changes into page events. page_state_change events fan out to every ArticleBridge in the
 * inherited instances list, and reach only pages that called addEventListener; onDestroy drops
 * both listener registrations.
 */
package com.ss.android.sdk.minusscreen.app;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.webkit.WebView;

import com.ss.android.common.util.CommonUtils;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.article.base.account.AccountListener;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.app.JsBridgeHandler;
import com.ss.android.sdk.article.base.app.JsBridgeHandler.ShareData;
import com.ss.android.sdk.lifecycle.base.AppBaseDelegate;
import com.ss.android.sdk.minusscreen.control.subscribe.SubscribeManager;
import com.ss.android.sdk.minusscreen.model.ChannelItem;
import com.ss.android.sdk.minusscreen.model.entry.EntryItem;
import com.ss.android.sdk.minusscreen.model.entry.ListEvent;
import com.ss.android.sdk.minusscreen.ui.detail.article.DetailActivity;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleBridge extends JsBridgeHandler implements AccountListener, SubscribeManager.Listener {

    static {
        // Registers article_impression in the inherited allowedHosts map once per class load;
        // handleUri below handles that host itself instead of passing it to the superclass.
        allowedHosts.put("article_impression", Boolean.TRUE);
    }

    private SpipeData accountManager;
    protected AppData callback;
    /**
     * Cached login state that answers is_login; onLoginStateChanged compares against it so
     * login/logout events fire only on a real change.
     */
    private boolean loggedIn = false;
    /**
     * Set once a page calls addEventListener; until then sendPageState drops every event for this
     * bridge.
     */
    private boolean attached = false;

    /**
     * Each asynchronous request kind keeps one pending JS callback id and a counter. The counter
     * is bumped on every request, and the matching reply method accepts only the current value, so
     * replies to superseded requests are dropped.
     */
    private String pendingCommentCallback = null;
    private int commentSeq = 0;
    private String pendingUrlCallback = null;
    private int urlSeq = 0;
    private String pendingVideoCallback = null;
    private int videoSeq = 0;
    private ShareData pendingShareInfo = null;

    /**
     * In-flight subscribe requests as (entry id, JS callback id). handleSubscribe adds to it and
     * caps it near 31 entries; onStateChanged removes an entry when its reply arrives.
     */
    private LinkedList<Pair<Long, String>> subscribeQueue = new LinkedList<>();

    private WeakReference<RefreshTipListener> refreshListener;

    /**
     * SubscribeManager is initialised and listened to only when a context is given, but the
     * account listener is always added. onDestroy must run to remove both registrations. loggedIn
     * starts from the account state at construction.
     */
    public ArticleBridge(AppData appData, Context context) {
        super(appData, context);
        if (context != null) {
            SubscribeManager.init(context);
            SubscribeManager.getInstance().addListener(this);
        }
        accountManager = SpipeData.getInstance();
        loggedIn = accountManager.isLogin();
        callback = appData;
        accountManager.addListener(this);
    }

    public RefreshTipListener getRefreshListener() {
        // Returns null when no listener was set or the referent has been collected.
        return refreshListener != null ? refreshListener.get() : null;
    }

    @Override
    protected String getAppName() {
        return "NewsArticle";
    }

    @Override
    public void handleUri(Uri uri) {
        // Any exception here is swallowed, including those thrown by super.handleUri.
        try {
            if (uri == null) return;
            String authority = uri.getHost();
            if ("article_impression".equals(authority)) {
                // Missing or unparsable ids fall back to 0. The report needs both subjectid and
                // groupid positive, so subjectid=5&groupid=0 reports nothing.
                long groupId = CommonUtils.parseLongOrDefault(uri.getQueryParameter("groupid"), 0L);
                long subjectId = CommonUtils.parseLongOrDefault(uri.getQueryParameter("subjectid"), 0L);
                long itemId = CommonUtils.parseLongOrDefault(uri.getQueryParameter("item_id"), 0L);
                int aggrType = CommonUtils.parseIntOrDefault(uri.getQueryParameter("aggr_type"), 0);
                if (subjectId > 0 && groupId > 0)
                    callback.reportSubjectClick(subjectId, groupId, itemId, aggrType);
            } else {
                super.handleUri(uri);
            }
        } catch (Exception e) {
            //ignored
        }
    }

    @Override
    protected void addPublicMethods(List<String> methods) {
        super.addPublicMethods(methods);
        methods.add("is_visible");
        methods.add("is_login");

        // Context can be gone; comment and playVideo are exposed only while the bridge belongs to
        // a DetailActivity.
        Context ctx = contextRef != null ? contextRef.get() : null;
        if (ctx instanceof DetailActivity) {
            methods.add("comment");
            methods.add("playVideo");
        }
    }

    @Override
    protected void addProtectedMethods(List<String> methods) {
        super.addProtectedMethods(methods);
        // systemShare depends on a DetailActivity context; the other three methods are always
        // added.
        Context ctx = contextRef != null ? contextRef.get() : null;
        if (ctx instanceof DetailActivity) {
            methods.add("systemShare");
        }
        methods.add("addEventListener");
        methods.add("page_state_change");
        methods.add("addChannel");
    }

    @Override
    protected void addLegacyMethods(List<String> methods) {
        super.addLegacyMethods(methods);
    }

    @Override
    protected boolean invokeMethod(JsBridgeHandler.JsMessage msg, JSONObject result) throws JSONException {
        // Handlers that fill result return true. The others return false and either answer later
        // through sendCallback or not at all. Unknown names go to the superclass.
        Context ctx = contextRef != null ? contextRef.get() : null;
        if ("comment".equals(msg.func)) {// user give a comment for this
            showComment(msg.params, msg.callbackId);
            return false;
        } else if ("media_like".equals(msg.func)) {// support a source
            notifyPgcAction(true, msg.params);
            return false;
        } else if ("media_unlike".equals(msg.func)) {// cancel support a source
            notifyPgcAction(false, msg.params);
            return false;
        } else if ("do_media_like".equals(msg.func)) {// support a source and callback
            return handleSubscribe(true, msg.params, result, msg.callbackId);
        } else if ("do_media_unlike".equals(msg.func)) {// unsupport a source and callback
            return handleSubscribe(false, msg.params, result, msg.callbackId);
        } else if ("is_visible".equals(msg.func)) {
            Fragment fragment = fragmentRef != null ? fragmentRef.get() : null;
            AppBaseDelegate delegate = fragment instanceof AppBaseDelegate ? (AppBaseDelegate) fragment : null;
            // Visible (code 1) needs an active AppBaseDelegate fragment. If the fragment is a
            // PageActions inside a FeedHost activity, it must also be the primary page, otherwise
            // code is 0.
            if (delegate != null && delegate.isActive()) { //show
                int code = 1;
                Activity activity = getActivity();
                if (fragment instanceof PageActions && activity instanceof FeedHost && !((FeedHost) activity).isPrimaryPage((PageActions) fragment))
                    code = 0;
                result.put("code", code);
            } else { //hidden
                result.put("code", 0);
            }
            return true;
        } else if ("is_login".equals(msg.func)) {
            result.put("code", loggedIn ? 1 : 0);
            return true;
        } else if ("addEventListener".equals(msg.func)) {
            attached = true;
            result.put("code", 1);
            return true;
        } else if ("page_state_change".equals(msg.func)) {
            // Always answers code 1. Only the three listed types are rebroadcast, to every other
            // bridge but this one.
            result.put("code", 1);
            if (msg.params != null) {
                String type = msg.params.optString("type");
                if ("pgc_action".equals(type) || "user_action".equals(type) || "forum_action".equals(type))
                    broadcastPgcStatus(type, msg.params, true);
            }
            return true;
        } else if ("addChannel".equals(msg.func)) {
            int code = 0;
            int type = 1;
            // The web_url value is passed as the last ChannelItem argument, the category value
            // second and name third. optInt gives 0 for a missing type or flag.
            String category = msg.params.optString("web_url");
            String name = msg.params.optString("category");
            String title = msg.params.optString("name");
            type = msg.params.optInt("type");
            int flags = msg.params.optInt("flag");
            ChannelItem item = new ChannelItem(type, name, title, "", "", category);
            // Only a valid item is subscribed, and only then is code 1 returned.
            if (item.isValid()) {
                item.flags = flags;
                CategoryManager.getInstance(ctx).subscribe(item, true);
                code = 1;
            }
            result.put("code", code);
            return true;
        } else if ("systemShare".equals(msg.func)) {
            JSONObject data = msg.params;
            result.put("code", handleSystemShare(data) ? 1 : 0);
            return true;
        } else if ("panelDislike".equals(msg.func)) {
            JSONObject data = msg.params;
            long id = 0;
            String reason = null;
            if (data != null) {
                id = data.optLong("id");
                reason = data.optString("category");
            }
            // Both positive id and non-empty category are required. panelDislike passes true and
            // panelRefresh below passes false; neither fills result.
            if (id > 0 && !StringUtils.isEmpty(reason))
                callback.notifyItemAction(id, reason, true);
            return false;
        } else if ("panelRefresh".equals(msg.func)) {
            JSONObject data = msg.params;
            long id = 0;
            String category = null;
            if (data != null) {
                id = data.optLong("id");
                category = data.optString("category");
            }
            if (id > 0 && !StringUtils.isEmpty(category))
                callback.notifyItemAction(id, category, false);
            return false;
        } else if ("playNativeVideo".equals(msg.func)) {
            playVideoFrame(msg.params, msg.callbackId);
            return false;
        } else if ("playVideo".equals(msg.func)) {
            playVideo(msg.params, msg.callbackId);
            return false;
        } else if ("share_update".equals(msg.func)) {
            handleShareUpdate(msg.params);
            return false;
        } else if ("displayRefreshTip".equals(msg.func)) {
            displayRefreshTip(msg.params);
            return false;
        }  else
            return super.invokeMethod(msg, result);
    }

    private void displayRefreshTip(JSONObject obj) {
        Activity activity = getActivity();
        // Needs a live activity and a non-empty refresh_tips string, then hands the text to the
        // listener if one is still held.
        if (obj == null || activity == null)  {
            return;
        }
        String tip = obj.optString("refresh_tips");
        if (StringUtils.isEmpty(tip)) {
            return;
        }
        RefreshTipListener listener = getRefreshListener();
        if (listener != null) {
            listener.showRefreshTip(tip);
        }
    }

    private void handleShareUpdate(JSONObject obj) {
        Activity activity = getActivity();
        if (obj == null || activity == null)  {
            return;
        }
    }

    /**
     * Writes status 1 or 0 into the page's own params object before broadcasting, because
     * broadcastPgcStatus reads id and status from it. An id of 0 or less does nothing.
     */
    private void notifyPgcAction(boolean like, JSONObject data) {
        if (data == null) return;
        long id = data.optLong("id");
        if (id <= 0) return;
        try {
            data.put("status", toInt(like));
            broadcastPgcStatus("pgc_action", data, true);
        } catch (JSONException e) {
            //ignored
        }
    }

    /**
     * Runs the checks in order, and each rejection answers code 0 immediately by returning true.
     * An accepted request returns false with result empty, and the page hears back from
     * onStateChanged.
     */
    private boolean handleSubscribe(boolean like, JSONObject data, JSONObject result, String callbackId) throws JSONException {
        if (result == null) return false;
        WebView webView = getWebView();
        String url = webView != null ? webView.getOriginalUrl() : null;
        // Only pages loaded from the bundled article assets may subscribe; the original URL is
        // used, not the current one.
        if (url == null || !url.startsWith("file:///android_asset/article/")) {
            result.put("code", 0);
            return true;
        }

        long id = data != null ? data.optLong("id") : 0;
        if (id <= 0 || !isActivityActive()) {
            result.put("code", 0);
            return true;
        }
        Context ctx = contextRef.get();
        if (!NetworkUtils.isNetworkAvailable(ctx)) {
            result.put("code", 0);
            return true;
        }
        // A request is refused while the entry is already loading.
        EntryItem item = EntryItem.get(id);
        if (item != null && item.loading) {
            result.put("code", 0);
            return true;
        }
        // Linear scan over at most about 31 entries. Any request for an id already in flight is
        // refused, even one going the opposite way.
        boolean dup = false;
        for (Pair<Long, String> pair : subscribeQueue) {
            if (pair.first == id) {
                dup = true;
                break;
            }
        }
        if (dup) {
            result.put("code", 0);
            return true;
        }

        // At 31 entries the oldest is dropped before adding, so the queue never exceeds 31; the
        // dropped request's callback is then never answered.
        if (subscribeQueue.size() > 30) subscribeQueue.removeFirst();
        // Queued before setEntryAction so that the reply coming through onStateChanged can find
        // the callback id.
        subscribeQueue.add(new Pair<Long, String>(id, callbackId));

        SubscribeManager.getInstance().setEntryAction(id, like);
        if (ctx != null)
            EventLogger.onEvent(ctx, "detail", like ? "pgc_subscribe" : "pgc_unsubscribe");
        return false;
    }

    @Override
    public void onStateChanged(ListEvent event) {
        if (event == null) {
            return;
        }
        // Only kind 3 is handled. event.index 0 is treated as success, mapping to code 1, and any
        // other index to code 0.
        switch (event.kind) {
            case 3: { //resp for user actions
                EntryItem item = event.payload instanceof EntryItem ? (EntryItem) event.payload : null;
                if (item == null) return;
                Iterator<Pair<Long, String>> it = subscribeQueue.iterator();
                boolean found = false;
                while (it.hasNext()) {
                    Pair<Long, String> pair = it.next();
                    // The first pair with this id is removed and the scan stops. A pair with an
                    // empty callback id is removed silently and leaves found false.
                    if (pair.first == item.id) {
                        it.remove();
                        if (!StringUtils.isEmpty(pair.second)) {
                            found = true;
                            try {
                                JSONObject json = new JSONObject();
                                json.put("code", event.index == 0 ? 1 : 0);
                                json.put("id", item.id);
                                sendCallback(pair.second, json);
                            } catch (Exception e) {
                                //ignored
                            }
                        }
                        break;
                    }
                }
                // On success with no callback answered, the new subscription state goes out as a
                // page event from this bridge to its own page.
                if (event.index == 0 && !found)
                    sendPageState("pgc_action", item.id, toInt(item.isSubscribedCurrent()));
                break;
            }
        }
    }

    private void showComment(JSONObject data, String callbackId) {
        // Clearing the callback and bumping the sequence before the dialog opens invalidates any
        // earlier dialog. With null data the optString call throws, the exception is caught, and
        // the fields stay null and 0.
        pendingCommentCallback = null;
        commentSeq++;
        String userName = null, text = null;
        long commentId = 0;
        try {
            userName = data.optString("user_name");
            text = data.optString("text");
            commentId = data.optLong("comment_id");
        } catch (Exception e) {
            //ignored
        }
        Context ctx = contextRef != null ? contextRef.get() : null;
        DetailActivity dialog = ctx instanceof DetailActivity ? (DetailActivity) ctx : null;
        if (dialog != null) {
            dialog.showCommentDialog(userName, text, commentId, commentSeq);
            // The callback is kept only when a DetailActivity received the dialog.
            pendingCommentCallback = callbackId;
        }

    }

    public void onCommentPosted(int seq, long comment_id) {
        // Expects the sequence number handed to showCommentDialog. After two showComment calls
        // commentSeq is 2, so a post reported with seq 1 is ignored. A non-positive comment id is
        // also ignored.
        if (seq > 0 && seq == commentSeq) {
            if (comment_id > 0 && !StringUtils.isEmpty(pendingCommentCallback)) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("code", 1);
                    json.put("comment_id", comment_id);
                    sendCallback(pendingCommentCallback, json);
                } catch (Exception e) {
                    //ignored
                }
                // Cleared after sending, so each comment request gets at most one reply.
                pendingCommentCallback = null;
            }
        }
    }


    @Override
    public void onLoginStateChanged(boolean bindChanged, int action) {
        // Reads the current account state rather than trusting the arguments. A login fires
        // "login" and a logout fires "logout", each with code 1.
        boolean login = accountManager.isLogin();
        if (login != loggedIn) {
            loggedIn = login;
            String event = login ? "login" : "logout";
            try {
                JSONObject json = new JSONObject();
                json.put("code", 1);
                sendEvent(event, json);
            } catch (Exception e) {
                //ignored
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Wrapped because the constructor ran SubscribeManager.init only when it had a
            // context.
            SubscribeManager.getInstance().removeListener(this);
        } catch (Throwable e) {
            //ignored
        }
        if (accountManager != null) {
            accountManager.removeListener(this);
        }
    }

    private static int toInt(boolean like) {
        return like ? 1 : 0;
    }

    private void sendPageState(String type, long id, int status) {
        // Requires a positive id, a type, and a page that called addEventListener.
        if (id > 0 && type != null && attached) {
            try {
                JSONObject json = new JSONObject();
                json.put("type", type);
                json.put("id", id);
                json.put("status", status);
                sendEvent("page_state_change", json);
            } catch (Exception e) {
                //ignored
            }
        }
    }

    private void broadcastPgcStatus(String type, JSONObject data, boolean excludeSelf) {
        long id = 0;
        int status = -1;
        if (data != null) {
            id = data.optLong("id");
            // A missing status reads as -1, so only an explicit 0 or 1 passes the check below.
            status = data.optInt("status", -1);
        }
        if (id > 0 && (status == 0 || status == 1)) {
            // The shared SubscribeManager flag is updated only for pgc_action and only while the
            // current activity is active. Other bridges receive the event regardless.
            if ("pgc_action".equals(type) && isCurrentActivityActive()) {
                SubscribeManager.getInstance().setEntryFlag(id, status == 1);
            }
            // With excludeSelf true, as in every call here, each ArticleBridge except this one
            // gets the event.
            for (JsBridgeHandler instance : instances) {
                ArticleBridge b = instance instanceof ArticleBridge ? (ArticleBridge) instance : null;
                if (b != null && (!excludeSelf || b != this)) {
                    b.sendPageState(type, id, status);
                }
            }
        }
    }

    @Override
    public boolean isTrustedHost(String url) {
        // Bundled article asset pages are trusted here; every other URL is judged by the
        // superclass.
        if (url != null && url.startsWith("file:///android_asset/article/")) {
            return true;
        } else {
            return super.isTrustedHost(url);
        }
    }

    @Override
    protected boolean isBrowserActivity(Context context) {
        // A DetailActivity host counts as a browser activity.
        if (context instanceof DetailActivity) {
            return true;
        }
        return super.isBrowserActivity(context);
    }

    private boolean handleSystemShare(JSONObject data) {
        getActivity();
        if (data == null) {
            return false;
        }
        // never taken: system share is disabled
        if (0 != 0) {
            ShareData shareData = new ShareData();
            try {
                shareData.readFromJson(data);
                if (StringUtils.isEmpty(shareData.platform) || StringUtils.isEmpty(shareData.url))
                    return false;
                pendingShareInfo = shareData;
            } catch (Exception e) {
                //ignored
                return false;
            }
            return true;
        }
        return false;
    }

    private void playVideoFrame(JSONObject json, String callbackId) {
        // Same sequence pattern as showComment, with its own videoSeq counter.
        pendingVideoCallback = null;
        videoSeq++;
        if (json != null) {
            String vid = "";
            int sp = 0;
            int width = 0;
            int height = 0;
            int status = 0;
            try {
                vid = json.optString("vid");
                sp = json.optInt("sp");
                // Frame entries 2 and 3 are read as width and height, so [0, 100, 640, 360] gives
                // 640x360. A missing frame throws after vid and sp were read, leaving width,
                // height and status at 0.
                JSONArray frame = json.optJSONArray("frame");
                width = frame.optInt(2);
                height = frame.optInt(3);
                status = json.optInt("status");
            } catch (Exception e) {
                //ignored
            }
            Context ctx = contextRef != null ? contextRef.get() : null;
            DetailActivity dialog = ctx instanceof DetailActivity ? (DetailActivity) ctx : null;
            if (dialog != null) {
                pendingVideoCallback = callbackId;
                dialog.setVideoInfo(vid, sp, width, height, status, videoSeq);
            }
        }
    }

    public void onVideoHeightReady(int seq, String vid, int height) {
        // Replies only for the latest playVideoFrame request, and only with a positive height,
        // then clears the callback.
        if (seq > 0 && seq == videoSeq) {
            if (height > 0 && !StringUtils.isEmpty(pendingVideoCallback)) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("code", 1);
                    json.put("height", height);
                    json.put("vid", vid);
                    sendCallback(pendingVideoCallback, json);
                } catch (Exception e) {
                    //ignored
                }
                pendingVideoCallback = null;
            }
        }
    }

    private void playVideo(JSONObject json, String callbackId) {
        // Same pattern again, with a separate urlSeq counter. Frame entries 2 and 3 become width
        // and height.
        pendingUrlCallback = null;
        urlSeq++;
        if (json != null) {
            String url = "";
            int width = 0;
            int height = 0;
            try {
                url = json.optString("url");
                JSONArray frame = json.optJSONArray("frame");
                width = frame.optInt(2);
                height = frame.optInt(3);
            } catch (Exception e) {
                //ignored
            }
            Context ctx = contextRef != null ? contextRef.get() : null;
            DetailActivity dialog = ctx instanceof DetailActivity ? (DetailActivity) ctx : null;
            if (dialog != null) {
                pendingUrlCallback = callbackId;
                dialog.setVideoInfoPartial(url, width, height, urlSeq);
            }
        }
    }

    public void onPageHeightReady(int seq, String url, int height) {
        // Replies only for the latest playVideo request, and only with a positive height.
        if (seq > 0 && seq == urlSeq) {
            if (height > 0 && !StringUtils.isEmpty(pendingUrlCallback)) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("code", 1);
                    json.put("height", height);
                    json.put("url", url);
                    sendCallback(pendingUrlCallback, json);
                } catch (Exception e) {
                    //ignored
                }
                pendingUrlCallback = null;
            }
        }
    }
}
