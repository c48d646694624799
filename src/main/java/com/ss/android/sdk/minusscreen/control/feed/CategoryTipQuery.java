/*
 * Holds one category-tip request: key, version and city are fixed when it is built, while content,
 * contentExtra and fetched start empty and are filled in afterwards.
 */
package com.ss.android.sdk.minusscreen.control.feed;

/**
 * Asks the server how many new items a category has beyond version (its newest behot time).
 * ArticleQueryThread.fetchCategoryTip fills content, contentExtra and fetched.
 */
public class CategoryTipQuery {
    public final String key;
    public final long version;
    public final String city;
    public String content;
    public String contentExtra;
    public boolean fetched = false;

    public CategoryTipQuery(String key, long version, String city) {
        this.key = key;
        this.version = version;
        this.city = city;
    }
}
