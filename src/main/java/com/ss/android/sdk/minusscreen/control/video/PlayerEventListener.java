/*
 * Receives user and surface events from a PlayerController. Each callback names the controller
 * that raised it, which lets one listener tell several players apart. Click callbacks carry the
 * tapped View and seek callbacks carry the SeekBar.
 */
package com.ss.android.sdk.minusscreen.control.video;

import android.view.SurfaceHolder;
import android.view.View;
import android.widget.SeekBar;

/**
 * Media player event listener interface
 */

public interface PlayerEventListener  {
    void onPlayPauseClick(PlayerController controller, View view);

    void onSeekStart(PlayerController controller, SeekBar seekBar);

    void onSeekStop(PlayerController controller, SeekBar seekBar);

    /**
     * fromUser separates drags by the user from progress set in code, as in SeekBar's own change
     * callback.
     */
    void onProgressChanged(PlayerController controller, SeekBar seekBar, int progress, boolean fromUser);

    void onFullscreenClick(PlayerController controller, View view);

    void onCloseClick(PlayerController controller, View view);

    void onReplayClick(PlayerController controller, View view);

    void onBackButtonClick(PlayerController controller, View view);

    void onExitFullscreenClick(PlayerController controller, View view);

    void onRetryClick(PlayerController controller, View view);

    void onSurfaceCreated(PlayerController controller, SurfaceHolder surfaceHolder);

    /**
     * format, width and height follow the parameter order of SurfaceHolder.Callback's
     * surfaceChanged.
     */
    void onSurfaceChanged(PlayerController controller, SurfaceHolder surfaceHolder, int format, int width, int height);

    void onFeedReplayClick(PlayerController playerController, View view);

    void onDetailClick(PlayerController playerController, View view);

    void onRelatedVideoClick(PlayerController controller, View view);
}
