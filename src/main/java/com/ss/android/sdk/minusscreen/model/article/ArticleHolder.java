/*
 * Wraps an Article2 and copies its Stats values once at construction, so later changes to the
 * article's counts are not seen here.
 */
package com.ss.android.sdk.minusscreen.model.article;

import com.ss.android.sdk.minusscreen.model.update.UpdateComment;

import java.util.List;

public class ArticleHolder<T extends Article2> {
	public final T article;

	public int commentCount;
	public int likeCount;
	public int shareCount = 1;
	public final List<UpdateComment> comments;
	public final List<UserProfile> users;
	public long timestamp;
	public String source;
	
	private final String idString;

	public ArticleHolder(T a) {
		idString = a.id > 0 ? String.valueOf(a.id) : "";
		article = a;
		
		source = a.stats.source;
		timestamp = a.stats.timestamp;
		commentCount = a.stats.commentCount;
		likeCount = a.stats.likeCount;
		shareCount = a.stats.shareCount;
		// These are the article's own Stats lists, not copies, so adding to them here changes the
		// article too.
		users = a.stats.users;
		comments = a.stats.comments;
	}
}
