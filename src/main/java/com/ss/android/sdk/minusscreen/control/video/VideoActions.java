/*
 * Declares playback-side operations for a video: loading a source by URL, querying status, playing
 * and prepared state, setting volume and resetting, plus an upload call that takes video metadata
 * and URLs.
 */
package com.ss.android.sdk.minusscreen.control.video;

import com.ss.android.sdk.article.base.account.model.ArticleItem;

import java.util.List;

/**
 * Media player video operation interface
 */
public interface VideoActions {
    boolean uploadVideo(String videoId, String category, String title, long groupId, ArticleItem articleItem, String extra, int width, int height, int flags, List<String> urls);

    int getStatus();

    void reset();

    boolean isPlaying();

    boolean isPrepared();

    void setVolume(int volume);

    void loadSource(String videoUrl, String sourceId, int displayType);
}
