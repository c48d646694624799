/*
 * Keeps the signed-in account state for the process in one instance, published by init and fetched
 * through getInstance. refreshSession starts an AccountRequest that reports back through
 * mainHandler. handleMsg routes each reply to onLoginResult, onStateFailure or the logout paths.
 * These copy server values into the user fields and channel flags, persist them with saveState,
 * and fan the outcome out to the host callback and to the registered listeners. A version counter
 * is bumped on each logout, and a pending counter is reset when a reply arrives.
 */
package com.ss.android.sdk.article.base.account;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieSyncManager;

import com.ss.android.common.event.AppEvents;
import com.ss.android.common.util.ListenerList;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.SharedPrefsEditorCompat;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.sdk.applog.AppLogManager;
import com.ss.android.sdk.article.base.SdkAppData;
import com.ss.android.sdk.article.base.account.request.AccountRequest;
import com.ss.android.sdk.article.base.account.model.Channel;
import com.ss.android.sdk.article.base.account.model.SpipeItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Spipe数据保存和管理.
 */
public class SpipeData implements WeakHandler.HandlerCallback {
    /**
     * Both URL helpers prefix the same host from BaseUrls.getHost(), so the choice between them
     * does not change the result.
     */
    private static String buildIbUrl(String uri) {
        return com.ss.android.common.util.BaseUrls.getHost() + uri;
    }

    private static String buildIsubUrl(String uri) {
        return com.ss.android.common.util.BaseUrls.getHost() + uri;
    }

    /**
     * These constants are computed once, during class initialization, so a host change made after
     * that is not reflected in them.
     */
    public final static String LOGIN_URL = buildIsubUrl("/2/auth/login/v2/");
    public final static String LOGOUT_URL = buildIsubUrl("/2/auth/logout/");
    public final static String SSO_CALLBACK_URL = buildIsubUrl("/2/auth/sso_callback/v2/");
    public final static String USER_INFO_URL = buildIsubUrl("/2/user/info/");
    public final static String USER_LOGOUT_URL = buildIsubUrl("/2/user/logout/");
    public final static String USER_UPDATE_URL = buildIsubUrl("/2/user/update/v2/");
    public final static String MODIFY_GENDER_URL = buildIbUrl("/2/essay/zone/modify_gender/");
    public final static String USER_PROFILE_URL = buildIsubUrl("/2/user/profile/v2/");
    public final static String UPLOAD_PHOTO_URL = buildIsubUrl("/2/user/upload_photo/");
    public final static String BLOCK_LIST_URL = buildIbUrl("/user/block/list/");
    public final static String FOLLOWED_URL = buildIbUrl("/user/followed/");
    public final static String FOLLOWING_URL = buildIbUrl("/user/following/");
    public final static String SUGGEST_USERS_URL = buildIsubUrl("/2/relation/suggest_users/");
    public final static String PLATFORM_FRIENDS_URL = buildIsubUrl("/2/relation/platform_friends/");
    public final static String RELATION_COUNTS_URL = buildIsubUrl("/2/relation/counts/v2/");
    public final static String BLOCK_CREATE_URL = buildIbUrl("/user/block/create/");
    public final static String BLOCK_CANCEL_URL = buildIbUrl("/user/block/cancel/");
    public final static String FOLLOW_URL = buildIsubUrl("/2/relation/follow/");
    public final static String UNFOLLOW_URL = buildIsubUrl("/2/relation/unfollow/");
    public final static String INVITE_URL = buildIsubUrl("/2/relation/invite/");
    public final static String FAVORITES_URL = buildIsubUrl("/2/data/get_favorites/");
    public final static String COMMENTS_URL = buildIsubUrl("/2/data/v4/get_comments/");
    public final static String ESSAY_COMMENTS_URL = buildIsubUrl("/2/data/get_essay_comments/");
    public final static String ALL_COMMENTS_URL = buildIbUrl("/2/article/v3/all_comments/");
    public final static String NEW_COMMENTS_URL = buildIsubUrl("/2/data/v1/get_new_comments/");
    public final static String TAB_COMMENTS_URL = buildIsubUrl("/article/v1/tab_comments/");
    public final static String POST_MESSAGE_URL = buildIsubUrl("/2/data/post_message/");
    public final static String SHARE_MESSAGE_URL = buildIsubUrl("/2/data/share_message/");
    public final static String ITEM_ACTION_URL = buildIsubUrl("/2/data/item_action/");
    public final static String BATCH_ACTION_URL = buildIsubUrl("/user_data/batch_action/");
    public final static String BATCH_ITEM_ACTION_URL = buildIsubUrl("/2/data/batch_item_action/");
    public final static String COMMENT_ACTION_URL = buildIsubUrl("/2/data/comment_action/");
    public final static String UPDATES_URL = buildIsubUrl("/2/data/get_updates/");
    public final static String APP_SHARE_URL = buildIsubUrl("/2/data/v2/app_share/");
    public final static String DELETE_COMMENT_URL = buildIsubUrl("/2/data/delete_comment/");
    public static final String RECENT_UPDATES_URL = buildIsubUrl("/10/update/recent/");
    public final static String UPDATE_COUNT_URL = buildIsubUrl("/10/update/count/");
    public static final String USER_UPDATES_URL = buildIsubUrl("/13/update/user/");
    public static final String USER_UPDATES_COUNT_URL = buildIsubUrl("/13/update/user/count/");
    public final static String NOTIFICATIONS_URL = buildIsubUrl("/2/update/notifications/");
    public final static String DELETE_NOTIFICATION_URL = buildIsubUrl("/2/update/delete_notification/");
    public final static String UGC_DELETE_URL = buildIbUrl("/2/essay/ugc/delete/");
    final public static String ESSAY_PROFILE_URL = buildIbUrl("/2/essay/profile/");
    final public static String ESSAY_USER_PROFILE_URL = buildIbUrl("/2/essay/zone/user/profile/");
    /**
     * The index of each entry is its action id, so "digg" is 1 and "unlike" is 19; the null slots
     * at 0, 14 and 16 have no name.
     */
    final private static String[] ACTION_NAMES = { null, "digg", "bury", "download",
        "repin", "unrepin", "play", "share", "comment",
        "dislike", "undislike", "share_weixin", "share_wx_moments", "share_system", null,
        "share_qq", null, "share_qzone", "like", "unlike" };
    final private static ConcurrentHashMap<String, Integer> ACTION_ID_MAP = new ConcurrentHashMap<String, Integer>();
    static {
        // The loop starts at 1 and skips null names, so only the named slots become reverse-lookup
        // entries; for example "share_qq" maps to 15.
        for (int i = 1, n = ACTION_NAMES.length; i < n; ++i) {
            String name = ACTION_NAMES[i];
            if (!StringUtils.isEmpty(name)) {
                ACTION_ID_MAP.put(name, i);
            }
        }
    }

    /**
     * Returns null for ids outside 1..19 and also for the unnamed slots, so getActionName(14) is
     * null.
     */
    public static String getActionName(int id) {
        if (id > 0 && id < ACTION_NAMES.length) {
            return ACTION_NAMES[id];
        }
        return null;
    }

    /**
     * Gives 0 for a null name or an unknown name, so callers can treat 0 as "no action";
     * getActionId("like") returns 18.
     */
    public static int getActionId(String name) {
        if (name == null) {
            return 0;
        }
        Integer id = ACTION_ID_MAP.get(name);
        if (id == null) {
            return 0;
        }
        if (id > 0 && id < ACTION_NAMES.length) {
            return id;
        }
        return 0;
    }

    public static final int[] PLATFORM_ORDER = {4, 0, 1, 2, 3, 5};
    public static final String[] PLATFORM_KEYS = {"sina_weibo", "qq_weibo", "renren_sns", "kaixin_sns", "qzone_sns", "weixin"};
    public static final int[] PENDING_IDS = {};
    public static final int[] CLOSED_IDS = {};

    private static SpipeData sInstance;

    /**
     * Only the first call builds the instance; later calls keep it and ignore their arguments,
     * though they still log it when debugging is on.
     */
    public static void init(Context ctx, SdkAppData hostCallback) {
        if(sInstance == null) {
            sInstance = new SpipeData(ctx, hostCallback);
        }

        if (Logger.debug()) {
            Logger.d("Process", " SpipeData = " + sInstance.toString() + " pid = " + android.os.Process.myPid());
        }
    }

    /**
     * Every caller must run after init, or this throws IllegalStateException.
     */
    public static SpipeData getInstance() {
        if(sInstance ==  null) {
            throw new IllegalStateException("SpipeData not inited");
        } else {
            return sInstance;
        }
    }

    /**
     * These codes are the what values that handleMsg dispatches on; AccountRequest receives one of
     * them as its msgId.
     */
    private static final int MSG_DISCONNECTED = 1000;
    private static final int MSG_LOGIN = 1001;
    private static final int MSG_STATE_FAILED = 1002;
    private static final int MSG_COMMENT_RESULT = 1007;
    private static final int MSG_COMMENT_ERROR = 1008;
    private static final int MSG_LOGOUT = 1017;
    private static final int MSG_LOGOUT_RESULT = 1018;

    private ListenerList<AccountListener> listeners = new ListenerList<AccountListener>();
    private ListenerList<OnUserInfoUpdateListener> itemListeners = new ListenerList<OnUserInfoUpdateListener>();

    /**
     * Held weakly, so the item can be collected while still set, and getCurrentItem then yields
     * null.
     */
    protected WeakReference<SpipeItem> currentItem;

    /**
     * Bound to the main looper with this object as its callback, and handed to each AccountRequest
     * so that replies come back through handleMsg.
     */
    protected final WeakHandler mainHandler = new WeakHandler(Looper.getMainLooper(),
        this);

    private SpipeData(Context context, SdkAppData hostApp) {
        appContext = context.getApplicationContext();
        hostCallback = hostApp;

        isDirty = false;
        // Each of the three arrays holds the same Channel.DEFAULT_CHANNEL object, so an enabled or
        // selected flag set through loginPlatforms is also seen through platforms and
        // sharePlatforms. platforms is the same array as publishPlatforms, and loginPlatformsAlias
        // is the same array as loginPlatforms.
        loginPlatforms = new Channel[] { Channel.DEFAULT_CHANNEL };
        loginPlatformsAlias = loginPlatforms;
        publishPlatforms = new Channel[] { Channel.DEFAULT_CHANNEL };
        platforms = publishPlatforms;
        sharePlatforms = new Channel[]{Channel.DEFAULT_CHANNEL};
    }

    public void addListener(AccountListener l) {
        listeners.add(l);
    }

    public void removeListener(AccountListener l) {
        listeners.remove(l);
    }

    public Channel[] getPlatforms() {
        return platforms;
    }

    /**
     * Builds a fresh list on each call, empty while logged out, holding the channels of platforms
     * whose enabled flag is set.
     */
    public List<Channel> getLoggedInPlatforms() {
        List<Channel> activePlatforms = new ArrayList<Channel>();

        if(!isLogin) {
            return activePlatforms;
        }

        for(Channel channel: platforms) {
            if(channel.enabled) {
                activePlatforms.add(channel);
            }
        }

        return activePlatforms;
    }

    /**
     * When logged out this returns an empty array. With editableOnly it filters by the enabled
     * flag; otherwise it returns the internal array itself, so writes to it change this object's
     * state.
     */
    public Channel[] getSharePlatforms(boolean editableOnly) {
        if(!isLogin) {
            return new Channel[0];
        }

        if (editableOnly) {
            List<Channel> tmp = new ArrayList<Channel>();

            for(Channel channel: sharePlatforms) {
                if(channel.enabled) {
                    tmp.add(channel);
                }
            }

            return tmp.toArray(new Channel[tmp.size()]);
        } else {
            return sharePlatforms;
        }
    }

    public void setCurrentItem(SpipeItem item) {
        if (item == null) {
            currentItem = null;
        } else {
            currentItem = new WeakReference<SpipeItem>(item);
        }
    }

    public SpipeItem getCurrentItem() {
        return currentItem != null ? currentItem.get() : null;
    }

    /**
     * Sends pendingVersion as the request version. After any MSG_LOGIN or MSG_STATE_FAILED reply
     * that value is -1 until the next logout resets it.
     */
    public void refreshSession(Context context) {
        startAccountRequest(context, pendingVersion, 0);
    }

    /**
     * Clears the session and notifies the logout.
     */
    public void logout() {
        clearSession(true);
    }

    /**
     * Resets fields and persists them only when logged in, but posts MSG_DISCONNECTED whenever
     * sendEvent is true, even if already logged out.
     */
    void clearSession(boolean sendEvent) {
        if (isLogin) {
            isLogin = false;
            userId = 0L;

            AppLogManager.setUserId(userId);
            userName = "";
            userGender = 0;
            screenName = "";
            userDescription = "";
            userScore = 0;
            userVerified = false;
            // Each logout advances the version, and all three counters then agree; for example, 3
            // becomes 4 for loginVersion, pendingVersion and lastVersion.
            ++loginVersion;
            pendingVersion = loginVersion;
            lastVersion = loginVersion;
            for(Channel channel: platforms) {
                channel.enabled = false;
            }
            saveState(appContext);
        }

        if (sendEvent) {
            mainHandler.sendEmptyMessage(MSG_DISCONNECTED);
        }
    }

    /**
     * Records the start time before the request is launched; the result arrives later as a message
     * on mainHandler.
     */
    private void startAccountRequest(Context context, int reqVer, int msgId) {
        lastRequestTime = System.currentTimeMillis();
        final AccountRequest r = new AccountRequest(
            context, mainHandler, reqVer, msgId);
        r.execute();
    }

    @Override
    public void handleMsg(Message msg) {
        // Runs the dispatch for every message posted to mainHandler, including those from
        // AccountRequest and from clearSession.
        switch (msg.what) {
        case MSG_DISCONNECTED:
            // The empty message posted by clearSession carries arg1 0, so it takes the else branch
            // with resId 0.
            if (msg.arg1 > 0) {
                notifyLoginState(false, msg.arg1);
            } else {
                notifyLoginState(true, 0);
            }
            break;
        case MSG_LOGIN:
            // A login reply marks the current version as synced and clears the pending version
            // before the result is applied.
            lastVersion = loginVersion;
            pendingVersion = -1;
            onLoginResult(msg);
            break;
        case MSG_STATE_FAILED:
            pendingVersion = -1;
            onStateFailure(msg);
            break;
        case MSG_LOGOUT:
            logout();
            break;
        case MSG_LOGOUT_RESULT:
            showLogoutFailure(msg.arg1);
            break;
        case MSG_COMMENT_RESULT:
            // Replaces both userName and screenName with the reply text without calling saveState,
            // so the change lives only in memory until a later save.
            String userName;
            if (msg.obj instanceof String) {
                userName = (String) msg.obj;
                this.userName = userName;
                this.screenName = userName;
            }
            notifyListeners(true, 0, null);
            break;
        case MSG_COMMENT_ERROR:
            String errorMessage = null;
            if (msg.obj instanceof String) {
                errorMessage = (String) msg.obj;
            }
            notifyListeners(false, msg.arg1, errorMessage);
            break;
        default:
            break;
        }
    }

    /**
     * Maps the request error codes 12, 14 and 15 to specific string resources looked up by name;
     * any other code gets the generic logout-failure text.
     */
    void showLogoutFailure(final int errorCode) {
        final int text;
        switch (errorCode) {
        case 12:
            text = ResourceUtils.getInstance().getResourceId("string", "ss_logout_fail_no_connection");
            break;
        case 14:
            text = ResourceUtils.getInstance().getResourceId("string", "ss_logout_fail_network_timeout");
            break;
        case 15:
            text = ResourceUtils.getInstance().getResourceId("string", "ss_logout_fail_network_error");
            break;
        default:
            text = ResourceUtils.getInstance().getResourceId("string", "ss_logout_fail_unknown");
            break;
        }
        notifyLoginState(false, text);
    }

    /**
     * Treats any non-AccountResult payload as a failure with the generic text. A positive userId
     * is a successful login, and any other value is a logout.
     */
    public void onLoginResult(Message msg) {
        lastSyncTime = System.currentTimeMillis();
        final boolean result;
        int text =
            com.ss.android.common.util.ResourceUtils.getInstance().getResourceId("string", "ss_states_fail_unknown");
        boolean saveSession = false;
        if (msg.obj instanceof AccountRequest.AccountResult) {
            final AccountRequest.AccountResult session = (AccountRequest.AccountResult) msg.obj;
            // Unlike clearSession, this path also blanks avatarUrl, and it leaves the version
            // counters and channel flags as they are; nothing is saved if already logged out.
            if (session.userId <= 0) {
                if (isLogin) {
                    isLogin = false;
                    userId = 0L;
                    userName = "";
                    userGender = 0;
                    screenName = "";
                    avatarUrl = "";
                    userDescription = "";
                    userScore = 0;
                    userVerified = false;
                    saveSession = true;
                }
                result = false;
            } else {
                // wasLogin records the state before this reply, so the channel selection below is
                // reset only on the transition into a logged-in state.
                final boolean wasLogin = isLogin;
                result = true;
                if (!isLogin) {
                    isLogin = true;
                    saveSession = true;
                    // Cookies are synced only on that transition; any Throwable from the sync is
                    // swallowed so the login still completes.
                    try {
                        CookieSyncManager.getInstance().sync();
                    } catch (Throwable t) {
                    }
                }
                // Each field is copied only when it differs, and saveSession is set only then, so
                // an unchanged reply writes nothing to preferences.
                if (userId != session.userId) {
                    userId = session.userId;

                    AppLogManager.setUserId(userId);
                    saveSession = true;
                }
                if (!StringUtils.equal(userName, session.userName)) {
                    userName = session.userName;
                    saveSession = true;
                }
                if (!StringUtils.equal(screenName, session.screenName)) {
                    screenName = session.screenName;
                    saveSession = true;
                }
                if (userGender != session.userGender)
                {
                    userGender = session.userGender;
                    saveSession = true;
                }
                if (!StringUtils.equal(userDescription, session.userDescription)) {
                    userDescription = session.userDescription;
                    saveSession = true;
                }
                if (!StringUtils.equal(avatarUrl, session.avatarUrl)) {
                    avatarUrl = session.avatarUrl;
                    saveSession = true;
                }
                if (userVerified != session.userVerified) {
                    userVerified = session.userVerified;
                    saveSession = true;
                }

                if (!StringUtils.equal(pgcAvatarUrl, session.pgcAvatarUrl)) {
                    pgcAvatarUrl = session.pgcAvatarUrl;
                    saveSession = true;
                }
                if (!StringUtils.equal(pgcName, session.pgcName)) {
                    pgcName = session.pgcName;
                    saveSession = true;
                }
                if (pgcMediaId != session.pgcMediaId) {
                    pgcMediaId = session.pgcMediaId;
                    saveSession = true;
                }

                needsSync = session.needsSync;
                // Every login channel is first disabled and then re-enabled only if the reply
                // lists it by name. For example, on a first login with "sina_weibo" in
                // session.platforms, that channel becomes enabled, selected and visible, takes
                // lastTime -1, and forces a save.
                for (Channel channel : loginPlatforms) {
                    channel.enabled = false;
                    if (!wasLogin) {
                        if (channel.selected || channel.visible) {
                            saveSession = true;
                        }
                        channel.selected = false;
                        channel.visible = false;
                    }
                    final Channel p2 = session.platforms.get(channel.name);
                    if (p2 != null) {
                        channel.enabled = true;
                        channel.startTime = p2.startTime;
                        channel.endTime = p2.endTime;
                        channel.icon = p2.icon;
                        channel.url = p2.url;
                        channel.subtitle = p2.subtitle;
                        if (!wasLogin) {
                            if (!channel.selected || !channel.visible) {
                                saveSession = true;
                            }
                            // A newly bound "qzone_sns" channel is enabled, but it stays
                            // unselected and hidden because its flags were cleared above.
                            if (!"qzone_sns".equals(channel.name)) {
                                channel.selected = true;
                                channel.visible = true;
                            }
                        }
                        // A lastTime of -1 leaves the channel out of the saved expire JSON and
                        // makes checkExpiredPlatforms treat it as due for a prompt.
                        channel.lastTime = -1;
                    }
                }
                // On success the message text is the reply's arg1, replacing the generic failure
                // resource.
                text = msg.arg1;
                isLogin = true;
            }
        } else {
            result = false;
        }
        // The save happens before listeners are told, so any listener that reads preferences sees
        // the new state.
        if (saveSession) {
            saveState(appContext);
        }
        notifyLoginState(result, text);
    }

    /**
     * Notifies in a fixed order: the host callback first, then the app event, then every non-null
     * AccountListener with the same connected flag and resource id.
     */
    void notifyLoginState(boolean connected, int resId) {
        hostCallback.onConnectionChanged(connected, resId);
        AppEvents.onEvent(SdkAppData.defaultTag, SdkAppData.defaultTag);
        for (AccountListener l : listeners) {
            if (null != l) {
                l.onLoginStateChanged(connected, resId);
            }
        }
    }

    /**
     * Reports user-info updates to each non-null OnUserInfoUpdateListener; it is driven by the
     * MSG_COMMENT_RESULT and MSG_COMMENT_ERROR replies.
     */
    void notifyListeners(boolean success, int messageId, String messageText) {
        for (OnUserInfoUpdateListener l : itemListeners) {
            if (null != l) {
                l.onUserInfoUpdated(success, messageId, messageText);
            }
        }
    }

    /**
     * Codes not listed keep the generic text, as 18 also does explicitly; every path ends in one
     * notifyLoginState(false, text) call.
     */
    protected void onStateFailure(Message msg) {
        int errorCode = msg.arg1;
        int text =
            com.ss.android.common.util.ResourceUtils.getInstance().getResourceId("string", "ss_states_fail_unknown");
        switch (errorCode) {
        case 12:
            text =
                com.ss.android.common.util.ResourceUtils.getInstance().getResourceId("string", "ss_states_fail_no_connection");
            break;
        case 14:
            text =
                com.ss.android.common.util.ResourceUtils.getInstance().getResourceId("string", "ss_states_fail_network_timeout");
            break;
        case 15:
            text =
                com.ss.android.common.util.ResourceUtils.getInstance().getResourceId("string", "ss_states_fail_network_error");
            break;
        case 18:
            text =
                com.ss.android.common.util.ResourceUtils.getInstance().getResourceId("string", "ss_states_fail_unknown");
            break;
        // For an expired session this syncs lastVersion and then calls clearSession(false), so no
        // extra MSG_DISCONNECTED is posted beside the failure notice.
        case 105:
            lastVersion = loginVersion;
            text =
                com.ss.android.common.util.ResourceUtils.getInstance().getResourceId("string", "ss_states_fail_session_expire");
            clearSession(false);
            break;
        case 111:
            text = com.ss.android.common.util.ResourceUtils.getInstance().getResourceId("string", "ss_states_fail_bind_account");
            break;
        }
        notifyLoginState(false, text);
    }

    /**
     * Checks loginPlatforms by exact name and needs a login; an empty or null name returns false.
     */
    public boolean isPlatformBound(String platformName) {
        if(!isLogin || StringUtils.isEmpty(platformName)) {
            return false;
        }

        for(Channel channel: loginPlatforms) {
            if(channel.enabled && channel.name.equals(platformName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Scans platforms rather than loginPlatforms; because both start with the shared
     * DEFAULT_CHANNEL object, its enabled flag counts in both checks.
     */
    public boolean isAnyPlatformBound() {
        if(!isLogin) {
            return false;
        }

        for(Channel channel: platforms) {
            if(channel.enabled) {
                return true;
            }
        }

        return false;
    }



    public boolean isLogin() {
        return isLogin;
    }

    public long getUserId() {
        return userId;
    }

    /**
     * Joins channel names with commas into three lists. Channels that are enabled and selected go
     * to "platforms", enabled and visible ones go to "publish_selected_platforms", and editable
     * ones go to "showed_platforms". For example, two enabled and selected channels a and b give
     * "a,b", and none gives "".
     */
    public void saveState(Context context) {
        StringBuilder sb = new StringBuilder();
        boolean isFirst = true;
        for (Channel channel : platforms) {
            if (channel.enabled && channel.selected) {
                if (!isFirst) {
                    sb.append(',');
                }
                sb.append(channel.name);
                isFirst = false;
            }
        }
        final String selectedPlatforms = sb.toString();
        sb = new StringBuilder();
        isFirst = true;
        for (Channel channel : platforms) {
            if (channel.enabled && channel.visible) {
                if (!isFirst) {
                    sb.append(',');
                }
                sb.append(channel.name);
                isFirst = false;
            }
        }
        final String publishSelectedPlatforms = sb.toString();
        sb = new StringBuilder();
        isFirst = true;
        for (Channel channel : platforms) {
            if (channel.editable) {
                if (!isFirst) {
                    sb.append(',');
                }
                sb.append(channel.name);
                isFirst = false;
            }
        }
        final String showedPlatforms = sb.toString();
        // Only channels with a positive lastTime are written, as name to milliseconds, so bound
        // channels holding -1 are left out.
        final JSONObject expirePlatforms = new JSONObject();
        for(Channel channel: platforms) {
            if(channel.lastTime > 0) {
                try {
                    expirePlatforms.put(channel.name, channel.lastTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Mode 0 is Context.MODE_PRIVATE, so the file is private to the app.
        final SharedPreferences sp =
            context.getSharedPreferences("com.ss.spipe_setting", 0);
        final SharedPreferences.Editor editor = sp.edit();
        editor.putString("platforms", selectedPlatforms);
        editor.putString("publish_selected_platforms", publishSelectedPlatforms);
        editor.putString("expire_platforms", expirePlatforms.toString());
        editor.putString("showed_platforms", showedPlatforms);
        // Any stored "session" entry is dropped on each save, while the other keys are
        // overwritten.
        editor.remove("session");
        editor.putBoolean("is_login", isLogin);
        editor.putLong("user_id", userId);
        editor.putString("user_name", userName);
        editor.putInt("user_gender", userGender);
        editor.putString("screen_name", screenName);
        editor.putBoolean("user_verified", userVerified);
        editor.putString("avatar_url", avatarUrl);
        editor.putString("user_description", userDescription);
        editor.putInt("user_score", userScore);
        editor.putLong("pgc_mediaid", pgcMediaId);
        editor.putString("pgc_avatar_url", pgcAvatarUrl);
        editor.putString("pgc_name", pgcName);
        SharedPrefsEditorCompat.apply(editor);
    }

    long lastSyncTime = 0;
    //需要弹出过期提示dialog的平台
    private Channel expirePlatform = null;

    private long pgcMediaId = 0;

    private String pgcAvatarUrl = "";

    private String pgcName = "";

    /**
     * Takes a comma-separated list of channel names and shows a dialog for at most one matching
     * channel in platforms, then stops. Nothing happens for an empty value or a null context.
     */
    public void checkExpiredPlatforms(String value, Context context) {
        if(StringUtils.isEmpty(value) || context == null) {
            return;
        }

        final String[] expirePlatforms = value.split(",");
        if(expirePlatforms == null) {
            return;
        }

        for(Channel channel: platforms) {
            boolean inExpirePlatforms = false;

            for(String expirePlatform: expirePlatforms) {
                // A listed channel qualifies when it has lastTime -1, when it is "sina_weibo", or
                // when more than 15 days have passed. The limit works out to 86,400,000 ms × 15 =
                // 1,296,000,000 ms.
                if(channel.name.equals(expirePlatform)) {
                    // expired after 15 days
                    if(channel.lastTime == -1
                    || "sina_weibo".equals(channel.name)
                    || (System.currentTimeMillis() - channel.lastTime) > (365*24*60*60*1000L / 365 * 15)) {
                        inExpirePlatforms = true;
                        this.expirePlatform = channel;
                    }

                    // Stops checking the remaining names once this channel qualifies.
                    if(inExpirePlatforms) {
                        break;
                    }
                }
            }

            // channel.id is passed to getString as a string resource id, so it names the platform
            // in the dialog message.
            if(inExpirePlatforms  && this.appContext != null) {
                String shareTo = this.appContext.getString(channel.id);
                AlertDialog.Builder builder = hostCallback.createDialogBuilder(context);
                builder.setPositiveButton(ResourceUtils.getInstance().getResourceId("string", "expire_platform_dlg_ok"),  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        if(expirePlatform != null) {
                        }
                        expirePlatform = null;
                    }
                });
                // Cancelling stamps the channel with the current time, so the 15-day wait
                // restarts, but only in memory until saveState runs.
                builder.setNegativeButton(ResourceUtils.getInstance().getResourceId("string", "expire_platform_dlg_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                        if(expirePlatform != null) {
                            expirePlatform.lastTime = System.currentTimeMillis();
                        }
                        expirePlatform = null;
                    }
                });

                builder.setMessage(String.format(context.getString(ResourceUtils.getInstance().getResourceId("string", "expire_platform_dlg_content")), shareTo));

                builder.show();
                // Only the first qualifying channel gets a dialog per call.
                break;
            }
        }

    }

    private boolean isDirty;
    private boolean isLogin = false;
    private String userName = "";
    private int userGender;
    private String screenName = "";
    private String avatarUrl;
    private String userDescription = "";
    private int userScore = 0;
    private boolean userVerified;
    private long userId = 0;
    /**
     * loginVersion rises by one on each logout. pendingVersion is -1 once a login or state reply
     * has arrived, and lastVersion records the version that was last synced.
     */
    private int loginVersion = 0;
    private int pendingVersion = 0;
    private int lastVersion = 0;
    private long lastRequestTime = 0;
    private boolean needsSync;
    final Context appContext;
    final SdkAppData hostCallback;
    /**
     * None of these arrays is ever replaced after construction; only the flags and fields of the
     * Channel objects they hold change.
     */
    private final Channel[] platforms;
    private final Channel[] loginPlatforms;
    private final Channel[] loginPlatformsAlias;
    private final Channel[] sharePlatforms;
    private final Channel[] publishPlatforms;
}
