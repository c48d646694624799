/*
 * A plain holder for one dislike reason; the constructor sets all three fields, and isSelected can
 * still be changed afterwards.
 */
package com.ss.android.sdk.minusscreen.model.comment;

/**
 * One dislike reason offered for a feed cell (filter_words entry: id, name, is_selected).
 */
public class FilterWord {
    public String id;
    public String name;
    public boolean isSelected;

    public FilterWord(String id, String name, boolean isSelected) {
        this.id = id;
        this.name = name;
        this.isSelected = isSelected;
    }
}
