/*
 * Background JsonApiThread that fetches the user-info endpoint once and reports through the given
 * Handler. run sends exactly one message: the parsed AccountResult on success, or a failure code
 * otherwise. Both messages carry version in arg2, so the receiver can match the answer to the
 * request that produced it. AccountResult.parse turns the data object into flat fields plus a map
 * of bound platform channels.
 */
package com.ss.android.sdk.article.base.account.request;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.account.model.Channel;
import com.ss.android.sdk.article.base.util.AppUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the signed-in user's session from SpipeData.USER_INFO_URL. Posts 1001 with an
 * AccountResult (arg1 = the message id passed in, arg2 = the request version) or 1002 with an
 * error code in arg1 (105 when the session expired).
 */
public class AccountRequest extends JsonApiThread {
    private final Context context;
    private final Handler handler;
    private final int version;
    private final int msgId;

    public AccountRequest(Context context, Handler handler, int version, int msgId) {
        this.context = context.getApplicationContext();
        this.handler = handler;
        this.version = version;
        this.msgId = msgId;
    }

    @Override
    public void run() {
        // Starts at 18 and stays so when the body is empty or the server reports failure without
        // naming session_expired.
        int error = 18;
        try {
            String response = NetworkUtils.executeGet(-1, SpipeData.USER_INFO_URL);
            if (!StringUtils.isEmpty(response)) {
                JSONObject json = new JSONObject(response);
                JSONObject data = json.optJSONObject("data");
                // Success needs both the JsonApiThread success check and a data object; if either
                // is missing, control falls through to the error message.
                if (isSuccess(json) && data != null) {
                    Message msg = handler.obtainMessage(1001, AccountResult.parse(data));
                    msg.arg1 = msgId;
                    msg.arg2 = version;
                    handler.sendMessage(msg);
                    // Returning here keeps the error message below from being sent as well.
                    return;
                }
                if (data != null && "session_expired".equals(data.optString("name"))) {
                    error = 105;
                }
            }
        } catch (Throwable t) {
            // Network or JSON failures are mapped to a code by AppUtil.getErrorCode.
            error = AppUtil.getErrorCode(context, t);
        }
        Message msg = handler.obtainMessage(1002);
        msg.arg1 = error;
        msg.arg2 = version;
        handler.sendMessage(msg);
    }

    /** The user's session as the server gives it. */
    public static class AccountResult {
        public long userId;
        public String userName;
        public String screenName;
        public int userGender;
        public String userDescription;
        public String avatarUrl;
        public boolean userVerified;
        public String pgcAvatarUrl;
        public String pgcName;
        public long pgcMediaId;
        public boolean needsSync;
        /** Bound platforms by name. */
        public final Map<String, Channel> platforms = new HashMap<String, Channel>();

        static AccountResult parse(JSONObject data) {
            AccountResult r = new AccountResult();
            r.userId = data.optLong("user_id");
            // optString gives "" and optLong or optInt give 0 for missing keys, so absent fields
            // arrive empty rather than null.
            r.userName = data.optString("name");
            r.screenName = data.optString("screen_name");
            r.userGender = data.optInt("gender");
            r.userDescription = data.optString("description");
            r.avatarUrl = data.optString("avatar_url");
            r.userVerified = optFlag(data, "user_verified", false);
            r.needsSync = optFlag(data, "need_sync", false);
            JSONObject media = data.optJSONObject("media");
            // Without a media object, the pgc fields stay null and 0.
            if (media != null) {
                r.pgcAvatarUrl = media.optString("avatar_url");
                r.pgcName = media.optString("name");
                r.pgcMediaId = media.optLong("id");
            }
            JSONArray connects = data.optJSONArray("connects");
            // The second argument passed to Channel is i, the position in the server's array,
            // which counts skipped entries too.
            for (int i = 0; connects != null && i < connects.length(); i++) {
                JSONObject c = connects.optJSONObject(i);
                // Entries that are not objects or lack a platform name are skipped.
                if (c == null || StringUtils.isEmpty(c.optString("platform"))) {
                    continue;
                }
                Channel channel = new Channel(c.optString("platform"), i, 0);
                channel.startTime = c.optLong("start_time");
                channel.endTime = c.optLong("expired_time");
                channel.icon = c.optString("profile_image_url");
                // Only url defaults to null; the other string fields fall back to "".
                channel.url = c.optString("url", null);
                channel.subtitle = c.optString("platform_screen_name");
                // Keyed by the channel's name; a later entry for the same platform replaces an
                // earlier one.
                r.platforms.put(channel.name, channel);
            }
            return r;
        }
    }
}
