/*
 * Declares the operations a video player's control layer exposes: showing, hiding and locking
 * controls, playback and seek commands, and sizing. It also covers volume, brightness, speed and
 * fullscreen. User input on the controls reaches the PlayerEventListener registered through
 * setEventListener.
 */
package com.ss.android.sdk.minusscreen.control.video;

import android.view.View;
import android.view.ViewGroup;

/**
 * Media player controller interface
 */
public interface PlayerController {
    void setEventListener(PlayerEventListener listener);

    void setControlsVisible(boolean visible);

    void setLocked(boolean locked);

    void showControls();

    void hideControls();

    void pausePlayback();

    void resumePlayback();

    void stopPlayback();

    void attachView(ViewGroup viewGroup);

    void setSize(int width, int height);

    void seekTo(int progress);

    void setVolume(int vol);

    void updateProgress(long duration, long totalDuration);

    void toggleFullscreen();

    void addOverlay(ViewGroup viewGroup);

    void removeOverlay(ViewGroup viewGroup);

    void setSizeLimit(int minWidth, int minHeight);

    void setBrightness(int bright);

    void setTitle(String title);

    void toggleLock();

    void setSpeed(int speed);

    boolean isTrackSupported(int track);

    int getCurrentPosition();

    void setMuted(boolean isMuted);

    /**
     * Takes the same RelatedVideoList type that ItemDetailThread delivers to its callback.
     */
    void showRelated(VideoController.RelatedVideoList relatedVideoList, Object obj, View view);

}
