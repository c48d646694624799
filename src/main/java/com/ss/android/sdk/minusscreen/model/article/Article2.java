/*
 * Abstract base for feed articles, holding the id, author, referenced item and a Stats block of
 * source, time, counts, users and comments that subclasses and ArticleHolder read.
 */
package com.ss.android.sdk.minusscreen.model.article;

import com.ss.android.sdk.minusscreen.model.update.UpdateComment;

import java.util.ArrayList;
import java.util.List;

public abstract class Article2 {
    public static class Stats {
        public String source;
        public long timestamp;
        public int commentCount;
        public int likeCount;
        public int shareCount;
        public final List<UserProfile> users = new ArrayList<UserProfile>();
        public final List<UpdateComment> comments = new ArrayList<UpdateComment>();
    }

	public final long id;
	public UserProfile author;
	public Reference reference;

	public Stats stats = new Stats();;
	
	public String title;
	public long order;
	
	protected final String idString;

	protected Article2(long id) {
		this.id = id;
		// Ids of zero or below, such as the -1 used by ArticleInfo.fromItem, give an empty
		// idString.
		idString = id > 0 ? String.valueOf(id) : "";
	}

}
