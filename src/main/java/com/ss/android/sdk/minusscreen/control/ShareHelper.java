/*
 * Shares an article as plain text: an ACTION_SEND intent with the title as subject and the title
 * plus link as text, opened through the system chooser after a share event is logged. The helper
 * remembers the last article and adId, set by updateArticle or by a share that goes ahead, so a
 * later share with a null article reuses them. Category and source are added as extras only when
 * they are non-empty.
 */
package com.ss.android.sdk.minusscreen.control;

import android.app.Activity;
import android.content.Intent;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.minusscreen.model.Article;

/**
 * Shares an article as plain text (title and link) through the system chooser. sourceId tells
 * where the share started (200 detail page, 201 feed list) and picks the event label.
 */
public class ShareHelper {
    private final Activity activity;
    private final int sourceId;
    private String category;
    private String source;
    private Article article;
    private long adId;

    public ShareHelper(Activity activity, int sourceId) {
        this.activity = activity;
        this.sourceId = sourceId;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setCategoryName(String categoryName) {
        this.category = categoryName;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /** Makes article the one a later share(null...) or the detail page's share button uses. */
    public void updateArticle(Article article, long adId, boolean isDetail) {
        this.article = article;
        this.adId = adId;
    }

    public void share(Article article, long adId, boolean isDetail) {
        if (article == null) {
            // When both the argument and the remembered article are null, nothing is logged or
            // shown.
            article = this.article;
        }
        if (article == null || activity == null) {
            return;
        }
        // Saving the article here makes it the default for the next share(null, ...) call.
        this.article = article;
        this.adId = adId;
        // The share URL is preferred over the article URL. With title "News" and URL "u", the text
        // is "News u". When both URLs are empty, the text is the title alone.
        String url = !StringUtils.isEmpty(article.mShareUrl) ? article.mShareUrl : article.mArticleUrl;
        String text = StringUtils.isEmpty(url) ? article.mTitle : article.mTitle + " " + url;
        // Only sourceId 200 gives the detail label; any other value logs under the list label. The
        // group id is sent as the value and adId as the extra value.
        EventLogger.onEvent(activity, sourceId == 200 ? "detail_share" : "list_share", "share_sms",
                article.mGroupId, adId);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, article.mTitle);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (!StringUtils.isEmpty(category)) {
            intent.putExtra("category", category);
        }
        if (!StringUtils.isEmpty(source)) {
            intent.putExtra("source", source);
        }
        // Any error while looking up the title resource or starting the chooser is swallowed. The
        // share then leaves the screen as it was, but the event has already been logged.
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(
                    ResourceUtils.getInstance().getIdentifier("string", "title_share"))));
        } catch (Throwable e) {
        }
    }
}
