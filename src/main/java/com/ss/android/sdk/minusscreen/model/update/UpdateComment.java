package com.ss.android.sdk.minusscreen.model.update;

/**
 * A comment attached to an update item (Article2 / ArticleHolder comments).
 */
public class UpdateComment {
}
