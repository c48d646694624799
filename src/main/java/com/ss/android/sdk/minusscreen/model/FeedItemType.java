package com.ss.android.sdk.minusscreen.model;

import java.util.List;

/**
 * A feed item of cell type 1 (an app or media item with its own image, title and download data).
 * type tells how its image is shown: TYPE_IMAGE on the right, TYPE_VIDEO as a large picture.
 */
public class FeedItemType {
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_VIDEO = 2;

    public long id;
    public long adId;
    public int type;
    public String title;
    public String subtitle;
    public String label;
    public String imageUrl;
    public int imageWidth;
    public int imageHeight;
    public String downloadUrl;
    public String appName;
    public String packageName;
    public String openUrl;
    public String logExtra;
    public String impressionExtra;
    public List<String> trackUrls;
    public List<String> clickTrackUrls;
}
