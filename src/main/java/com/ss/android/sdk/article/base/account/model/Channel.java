/*
 * Holds the display and selection state of one named channel, plus a shared default instance built
 * when the class loads. Only name and id are fixed after construction; every other field is public
 * and left for callers to set.
 */
package com.ss.android.sdk.article.base.account.model;

public class Channel {
    public static final Channel DEFAULT_CHANNEL = new Channel("huawei", 0, 0);
    public boolean enabled;
    public boolean selected;
    public long startTime;
    public final int id;
    public long lastTime;
    public int index;
    public boolean visible;
    public final String name;
    public long endTime;
    public boolean editable;
    public String icon;
    public String subtitle;
    public String url;
    private static final Channel CHANNELS[];
    
    static {
        CHANNELS = (new Channel[] {
            DEFAULT_CHANNEL
        });
    }
    
    public Channel(String name, int index, int id) {
        // lastTime starts at -1, while startTime and endTime keep the field default of 0.
        lastTime = -1L;
        this.index = index;
        this.name = name;
        this.id = id;
        enabled = false;
        selected = false;
        visible = false;
        icon = "";
        url = null;
        editable = false;
        subtitle = "";
    }
}
