/*
 * Fetches article comment lists over HTTP on a worker thread and writes the parsed results into a
 * CommentParams. run calls requestComments, which builds a GET url from the request's aggrType,
 * paging and item fields, parses the JSON reply into CommentState lists, and answers the Handler
 * with what 1003 on success or 1004 on failure, with the CommentParams as obj. A comment template
 * string and its version are static and shared by all instances. loadTemplate reads them once from
 * SharedPreferences, and an all-lists reply can replace and persist them, both under sLock.
 */
package com.ss.android.sdk.article.base.app.comment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.article.base.account.SpipeData;
import com.ss.android.sdk.article.base.data.CommentItem;
import com.ss.android.sdk.article.base.util.AppUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsThread extends JsonApiThread {

    final CommentParams mRequest;

    final Handler mHandler;

    final Context mContext;

    /**
     * Guards the first template load in loadTemplate and the template replacement in
     * requestComments.
     */
    static final Object sLock = new Object();

    /**
     * Set by the first loadTemplate call whether or not preferences held a usable template, so
     * later calls return the cached content without reading preferences again.
     */
    static volatile boolean sTplLoaded;

    /**
     * Incremented under sLock each time a server reply replaces the template.
     */
    static volatile int sTplGeneration = 1;

    static volatile String sTplContent = "";

    /**
     * Sent as tpl_version on all-lists requests; it stays 1 until a stored or received template
     * with a positive version replaces it.
     */
    static int sTplVersion = 1;

    /**
     * A stored entry is adopted only if its string is non-empty and its version is above 0. For
     * example, an absent key reads as version -1, which leaves the content empty and the version
     * at 1.
     */
    public static String loadTemplate(Context context) {
        synchronized (sLock) {
            if (sTplLoaded) {
                return sTplContent;
            }
            SharedPreferences sp = context.getSharedPreferences("comment_tpl", Context.MODE_PRIVATE);
            String tpl = sp.getString("tpl_str", "");
            int version = sp.getInt("tpl_version", -1);
            if (!StringUtils.isEmpty(tpl) && version > 0) {
                sTplContent = tpl;
                sTplVersion = version;
            }
            sTplLoaded = true;
            return sTplContent;
        }
    }

    public CommentsThread(Context context,
            Handler handler, CommentParams request) {
        super();
        mHandler = handler;
        // Keeping only the application context stops the thread from holding the caller's Activity
        // for the length of the request.
        mContext = context.getApplicationContext();
        mRequest = request;
    }

    @Override
    public void run() {
        Message msg;
        // The request object sent to the handler is the same one whose fields requestComments has
        // just filled, on success or on failure.
        if (requestComments(mContext, mRequest)) {
            msg = mHandler.obtainMessage(1003, mRequest);
        } else {
            msg = mHandler.obtainMessage(1004, mRequest);
        }
        mHandler.sendMessage(msg);
    }

    /**
     * Builds the url, performs the GET and parses the reply into state, returning true only when
     * the reply's message field is "success". Otherwise it sets state.errorCode: 12 when the
     * network check reports no connection, 18 for an empty body or a non-success message, or the
     * AppUtil code for any thrown error, including JSON parse errors.
     */
    public static boolean requestComments(Context context, CommentParams state) {
        // Default error for a reply that arrives but is empty or not a success.
        int error = 18;
        try {
            try {
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    state.errorCode = 12;
                    return false;
                }
            } catch (Exception e) {
                // the network state could not be read; the request is tried anyway
            }
            // -1 requests essay comments, -2 all comment lists at once
            String baseUrl = SpipeData.COMMENTS_URL;
            if (state.aggrType == -1) {
                baseUrl = SpipeData.ESSAY_COMMENTS_URL;
            } else if (state.aggrType == -2) {
                // Loaded before the url is built, so the tpl_version appended below carries any
                // version stored in preferences rather than the initial 1.
                loadTemplate(context);
                baseUrl = SpipeData.ALL_COMMENTS_URL;
            } else if (state.enabled) {
                baseUrl = SpipeData.NEW_COMMENTS_URL;
            }
            // Example: aggrType 1, enabled false, groupId 5, limit 20, offset 0, no item and
            // itemId 0 give COMMENTS_URL?group_id=5&count=20&offset=0&sort=hot. With enabled true,
            // the url uses NEW_COMMENTS_URL and sort=1.
            StringBuilder sbUrl = new StringBuilder(baseUrl);
            sbUrl.append("?group_id=").append(state.groupId);
            if (state.item != null) {
                sbUrl.append("&item_id=").append(state.item.mItemId);
                sbUrl.append("&aggr_type=").append(state.item.mAggrType);
            }
            // The all-lists request is sent without count and offset.
            if (state.aggrType != -2) {
                sbUrl.append("&count=").append(state.limit);
                sbUrl.append("&offset=").append(state.offset);
            }
            // Only a positive aggrType adds a sort. It is numeric when enabled; otherwise it is
            // the name hot or recent for 1 or 2, and no sort is added for other positive values
            // such as 3.
            if (state.aggrType > 0) {
                if (state.enabled) {
                    sbUrl.append("&sort=").append(state.aggrType);
                } else {
                    String sort = null;
                    if (state.aggrType == 1) {
                        sort = "hot";
                    } else if (state.aggrType == 2) {
                        sort = "recent";
                    }
                    if (sort != null) {
                        sbUrl.append("&sort=").append(sort);
                    }
                }
            }
            if (state.aggrType == -2) {
                sbUrl.append("&tpl_version=").append(sTplVersion);
            }
            if (state.itemId > 0) {
                sbUrl.append("&top_comment_id=").append(state.itemId);
            }

            String data = NetworkUtils.executeGet(
                    204800, sbUrl.toString());
            if (data != null && data.length() != 0) {
                JSONObject result = new JSONObject(data);
                // getString throws when message is absent, so that case reaches the outer catch
                // and gets an AppUtil code instead of 18.
                String error_no = result.getString("message");
                if ("success".equals(error_no)) {
                    if (state.aggrType == -2) {
                        JSONObject all = result.getJSONObject("data");
                        // Each section is optional; a missing friend, hot or recent object leaves
                        // that state field null.
                        state.friendState = parseCommentList(all.optJSONObject("friend_comments"), state.groupId);
                        state.hotState = parseCommentList(all.optJSONObject("hot_comments"), state.groupId);
                        state.recentState = parseCommentList(all.optJSONObject("recent_comments"), state.groupId);
                        state.totalCount = all.optInt("total_number", -1);
                        state.banComment = parseBanComment(all, false);
                        state.detailNoComment = optFlag(all, "detail_no_comment", false);
                        state.goTopicDetail = optFlag(all, "go_topic_detail", false);
                        // Template handling has its own catch, so a malformed tpl object only logs
                        // a warning and the lists parsed above still count as success.
                        try {
                            JSONObject tpl = all.optJSONObject("tpl");
                            if (tpl != null) {
                                String tplStr = tpl.optString("content");
                                int tplVersion = tpl.optInt("version", 0);
                                if (!StringUtils.isEmpty(tplStr) && tplVersion > 0) {
                                    // Memory and preferences change together under the lock;
                                    // commit writes synchronously on this worker thread before the
                                    // lock is released.
                                    synchronized (sLock) {
                                        sTplContent = tplStr;
                                        sTplVersion = tplVersion;
                                        sTplGeneration++;
                                        SharedPreferences.Editor editor = context.getSharedPreferences(
                                                "comment_tpl", Context.MODE_PRIVATE).edit();
                                        editor.putString("tpl_str", tplStr);
                                        editor.putInt("tpl_version", tplVersion);
                                        editor.commit();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.w("CommentsThread", "handle comment tpl exception: " + e);
                        }
                    } else if (state.aggrType == -1) {
                        JSONObject all = result.optJSONObject("data");
                        // Top comments are parsed only for the first page and go into hotState;
                        // later pages leave hotState as it was. A JSONException here is ignored so
                        // the recent list can still load.
                        if (state.offset == 0) {
                            try {
                                JSONArray top = all.optJSONArray("top_comments");
                                CommentState topState = new CommentState();
                                parseComments(top, topState.articles, state.groupId);
                                state.hotState = topState;
                            } catch (JSONException e) {
                            }
                        }
                        // Unlike top_comments, a missing recent_comments array throws and fails
                        // the whole request, as does a missing data object. hasMore, total_number
                        // and ban_comment come from the top-level result, not from data.
                        JSONArray latest = all.getJSONArray("recent_comments");
                        CommentState recentState = new CommentState();
                        parseComments(latest, recentState.articles, state.groupId);
                        recentState.hasMore = optHasMore(result, false);
                        state.recentState = recentState;
                        state.totalCount = result.optInt("total_number", -1);
                        state.banComment = parseBanComment(result, false);
                    } else {
                        // In a single-list reply, data is a plain array. The list goes to
                        // friendState, hotState or recentState for aggrType 3, 1 or 2; for any
                        // other aggrType, only fetchedCount, totalCount and the flags are updated.
                        CommentState listState = new CommentState();
                        JSONArray dataX = result.optJSONArray("data");
                        parseComments(dataX, listState.articles, state.groupId);
                        state.fetchedCount = listState.articles.size();
                        listState.hasMore = optHasMore(result, false);
                        state.goTopicDetail = optFlag(result, "go_topic_detail", false);
                        state.totalCount = result.optInt("total_number", -1);
                        state.banComment = parseBanComment(result, false);
                        if (state.aggrType == 3) {
                            state.friendState = listState;
                        } else if (state.aggrType == 1) {
                            state.hotState = listState;
                        } else if (state.aggrType == 2) {
                            state.recentState = listState;
                        }
                    }
                    return true;
                } else {
                    Logger.w("snssdk", "get_comments status: " + error_no);
                }
            }
        } catch (Throwable e) {
            // Failures of the GET and JSON errors alike are mapped to an error code by AppUtil.
            error = AppUtil.getErrorCode(context, e);
        }
        state.errorCode = error;
        return false;
    }

    /**
     * Returns null for a missing section. count is the larger of the section's offset field and
     * the number of parsed comments: offset 40 with 20 comments gives 40, and offset 0 with 20
     * comments gives 20.
     */
    private static CommentState parseCommentList(JSONObject state, long groupId) throws JSONException {
        if (state == null) {
            return null;
        }
        CommentState result = new CommentState();
        result.hasMore = optHasMore(state, false);
        parseComments(state.optJSONArray("comments"), result.articles, groupId);
        result.count = state.optInt("offset");
        if (result.count < result.articles.size()) {
            result.count = result.articles.size();
        }
        return result;
    }

    static boolean parseBanComment(JSONObject obj, boolean defValue) {
        return optFlag(obj, "ban_comment", defValue);
    }

    /**
     * Appends one CommentItem per element; a null array appends nothing, and a non-object element
     * throws JSONException. Items whose own groupId is zero or negative take the request's
     * groupId.
     */
    private static void parseComments(
            JSONArray data, List<CommentItem> result, long groupId) throws JSONException {
        if (data == null) {
            return;
        }
        final int N = data.length();
        for (int i = 0; i < N; i++) {
            JSONObject o = data.getJSONObject(i);
            CommentItem item = new CommentItem();
            item.extractFields(o);
            if (item.groupId <= 0) {
                item.groupId = groupId;
            }
            result.add(item);
        }
    }
}
