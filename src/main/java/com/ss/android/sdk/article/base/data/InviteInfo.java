package com.ss.android.sdk.article.base.data;

/** The result of inviting a friend from the feed, as a social action's message carries it. */
public class InviteInfo {
}
