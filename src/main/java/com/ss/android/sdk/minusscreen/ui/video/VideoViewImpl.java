/*
 * Implements PlayerController as a display-only layer over the player layout: the constructor
 * finds the views by resource name and forwards surface, click, seek bar and tap events to the
 * PlayerEventListener, while the controller calls back in to set icons, loading and retry views,
 * times, progress, sizes and fullscreen. All control visibility goes through setControlsVisible,
 * which combines the shared flags locked, inline, fullscreen and feedMode, and a main-thread
 * handler hides the controls HIDE_DELAY after each scheduling. Fullscreen moves the root into the
 * activity's content view and saves its inline layout params so exitFullscreen can restore them.
 */
package com.ss.android.sdk.minusscreen.ui.video;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ss.android.common.util.ResourceUtils;
import com.ss.android.sdk.minusscreen.control.video.PlayerController;
import com.ss.android.sdk.minusscreen.control.video.PlayerEventListener;
import com.ss.android.sdk.minusscreen.control.video.VideoController;

/**
 * The views of the inline player (layout media_play_layout): surface, loading and retry views,
 * title, play button and the control bar with times, seek bar and fullscreen button. It only
 * shows state; every user action goes to the PlayerEventListener (VideoController), which drives
 * the player.
 */
public class VideoViewImpl implements PlayerController {
    /** Controls hide this long after scheduleHideControls. */
    private static final long HIDE_DELAY = 3000;

    private final Context context;
    private final View root;
    private final SurfaceView surfaceView;
    private final View loadingView;
    private final View retryView;
    private final View backView;
    private final ImageView playButton;
    private final TextView titleView;
    private final View controls;
    private final TextView timeView;
    private final SeekBar seekBar;
    private final TextView lengthView;
    private final View fullscreenButton;
    /**
     * Bound to the main looper so the hide runnable touches views on the UI thread, whichever
     * thread schedules it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared runnable, so removeCallbacks can cancel exactly the pending hide.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setControlsVisible(false);
        }
    };

    /**
     * Null until setEventListener; every forwarded event checks it, so events arriving before then
     * are dropped.
     */
    private PlayerEventListener listener;
    /** True for list playback (VideoController.feedMode). */
    private final boolean feedMode;
    /**
     * While locked, setControlsVisible keeps the controls, play button and title hidden, and taps
     * do not toggle them.
     */
    private boolean locked;
    /**
     * Inline hides the title; fullscreen lets the back button show even in feed mode and stops
     * applySize from resizing the surface.
     */
    private boolean inline;
    private boolean fullscreen;
    /** AppData's show_video_seekbar: 0 hides the seek bar and refuses seeks. */
    private int seekbarConfig = 1;
    /**
     * Natural video size from setSize; 0 means unknown and leaves the surface layout untouched.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Lower bounds applied to the computed surface width and height in applySize.
     */
    private int minWidth;
    private int minHeight;
    private int speed = 1;
    /**
     * Last position in ms from setTime; resetViews sets it back to 0 and getCurrentPosition reads
     * it.
     */
    private long position;
    /**
     * The layout params the root had inline, saved on entering fullscreen so exitFullscreen can
     * put it back at its old size.
     */
    private ViewGroup.LayoutParams inlineParams;

    public VideoViewImpl(Context context, View root, boolean feedMode, boolean locked) {
        this.context = context;
        this.root = root;
        this.feedMode = feedMode;
        this.locked = locked;
        // Views are looked up by resource name at runtime, so the layout must contain every one of
        // these ids; a missing one leaves a null field and the listener setup below throws.
        ResourceUtils r = ResourceUtils.getInstance();
        surfaceView = (SurfaceView) root.findViewById(r.getIdentifier("id", "video_surface"));
        loadingView = root.findViewById(r.getIdentifier("id", "video_loading"));
        retryView = root.findViewById(r.getIdentifier("id", "video_retry"));
        backView = root.findViewById(r.getIdentifier("id", "video_back"));
        playButton = (ImageView) root.findViewById(r.getIdentifier("id", "video_play"));
        titleView = (TextView) root.findViewById(r.getIdentifier("id", "video_title"));
        controls = root.findViewById(r.getIdentifier("id", "video_controls"));
        timeView = (TextView) root.findViewById(r.getIdentifier("id", "video_time"));
        seekBar = (SeekBar) root.findViewById(r.getIdentifier("id", "video_seekbar"));
        lengthView = (TextView) root.findViewById(r.getIdentifier("id", "video_length"));
        fullscreenButton = root.findViewById(r.getIdentifier("id", "video_full_screen"));

        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (listener != null) listener.onSurfaceCreated(VideoViewImpl.this, holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (listener != null) listener.onSurfaceChanged(VideoViewImpl.this, holder, format, width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onPlayPauseClick(VideoViewImpl.this, v);
            }
        });
        fullscreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onFullscreenClick(VideoViewImpl.this, v);
            }
        });
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry view is hidden before the listener runs, so a listener that shows it
                // again keeps it visible.
                retryView.setVisibility(View.GONE);
                if (listener != null) listener.onRetryClick(VideoViewImpl.this, v);
            }
        });
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onBackButtonClick(VideoViewImpl.this, v);
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (listener != null) listener.onProgressChanged(VideoViewImpl.this, bar, progress, fromUser);
            }

            // The controller stops its progress updates when a drag begins (onSeekStop) and seeks
            // to the chosen point when it ends (onSeekStart).
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                if (listener != null) listener.onSeekStop(VideoViewImpl.this, bar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (listener != null) listener.onSeekStart(VideoViewImpl.this, bar);
            }
        });
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A tap toggles the controls, which then hide again after HIDE_DELAY.
                if (event.getAction() == MotionEvent.ACTION_UP && !locked) {
                    boolean show = controls.getVisibility() != View.VISIBLE;
                    setControlsVisible(show);
                    if (show) scheduleHideControls();
                }
                // Returning true for ACTION_DOWN is what keeps the later ACTION_UP coming to this
                // listener, and it also keeps touches from reaching the views below.
                return true;
            }
        });
    }

    /**
     * A positive value shows the seek bar; 0 or less makes it INVISIBLE, keeping its space, and
     * makes seekToProgress refuse.
     */
    public void setVideoConfig(int showSeekbar) {
        seekbarConfig = showSeekbar;
        seekBar.setVisibility(showSeekbar > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setEventListener(PlayerEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void setControlsVisible(boolean visible) {
        // Example: visible true, locked false and inline true give VISIBLE controls and play
        // button but a GONE title; the back button ignores locked and shows in fullscreen or
        // outside feed mode.
        int v = visible && !locked ? View.VISIBLE : View.GONE;
        controls.setVisibility(v);
        playButton.setVisibility(v);
        titleView.setVisibility(visible && !locked && !inline ? View.VISIBLE : View.GONE);
        backView.setVisibility(visible && (fullscreen || !feedMode) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setLocked(boolean locked) {
        this.locked = locked;
        // A pending auto-hide is cancelled first so it cannot undo the state set here; unlocking
        // shows the controls without scheduling a hide.
        cancelHideControls();
        setControlsVisible(!locked);
    }

    @Override
    public void toggleLock() {
        setLocked(!locked);
    }

    @Override
    public void showControls() {
        setControlsVisible(true);
    }

    @Override
    public void hideControls() {
        setControlsVisible(false);
    }

    public void scheduleHideControls() {
        // Removing first restarts the countdown, so repeated calls give one hide, HIDE_DELAY after
        // the last call.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, HIDE_DELAY);
    }

    public void cancelHideControls() {
        handler.removeCallbacks(hideRunnable);
    }

    public void setPlayButtonImage(int resId) {
        playButton.setImageResource(resId);
    }

    @Override
    public void pausePlayback() {
        // A paused player keeps its controls on screen: the auto-hide is cancelled and the icon
        // switches to play.
        cancelHideControls();
        setControlsVisible(true);
        setPlayButtonImage(ResourceUtils.getInstance().getIdentifier("drawable", "play_movebar_textpage"));
    }

    @Override
    public void resumePlayback() {
        setPlayButtonImage(ResourceUtils.getInstance().getIdentifier("drawable", "stop_movebar_textpage"));
        // Playing shows the stop icon and lets the controls hide after HIDE_DELAY.
        scheduleHideControls();
    }

    @Override
    public void stopPlayback() {
        // Same look as a pause, then progress and times go back to zero.
        pausePlayback();
        resetViews();
    }

    public void showLoading() {
        retryView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    public void showRetry() {
        // The controls are hidden so the retry view stands alone; a tap on it hides it and
        // forwards onRetryClick.
        cancelHideControls();
        setControlsVisible(false);
        retryView.setVisibility(View.VISIBLE);
    }

    /** Progress, buffer and times back to zero; the retry view goes. */
    public void resetViews() {
        position = 0;
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        timeView.setText(formatTime(0));
        lengthView.setText(formatTime(0));
        retryView.setVisibility(View.GONE);
    }

    /** Puts the player view into the container (leaving any other parent) and shows it. */
    @Override
    public void attachView(ViewGroup container) {
        // When the root is already in this container it is not added again, since addView throws
        // for a view that has a parent; otherwise it leaves its old parent first.
        if (container != null && root.getParent() != container) {
            detach();
            container.addView(root);
        }
        root.setVisibility(View.VISIBLE);
        // Sizing falls back to the parent's width when the root has not been laid out yet.
        applySize();
    }

    /** Moves the player view over the whole activity content. */
    public void enterFullscreen(ViewGroup container) {
        // An Activity context is needed to reach android.R.id.content; a second call while
        // fullscreen does nothing.
        if (!(context instanceof Activity) || fullscreen) {
            return;
        }
        ViewGroup content = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
        // Saved before detaching so exitFullscreen can put the root back at its inline size.
        inlineParams = root.getLayoutParams();
        detach();
        content.addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        fullscreen = true;
        // Recomputes visibilities with the new fullscreen flag, which can bring up the back button
        // in feed mode, while keeping the controls shown or hidden as they were.
        setControlsVisible(controls.getVisibility() == View.VISIBLE);
    }

    /** Puts the player view back into the container it was shown in. */
    public void exitFullscreen(ViewGroup container) {
        if (!fullscreen) {
            return;
        }
        // Cleared before applySize, which skips the surface sizing while fullscreen is set.
        fullscreen = false;
        detach();
        if (container != null) {
            if (inlineParams != null) {
                container.addView(root, inlineParams);
            } else {
                // Without saved params the container's default layout params are used.
                container.addView(root);
            }
        }
        applySize();
        setControlsVisible(controls.getVisibility() == View.VISIBLE);
    }

    @Override
    public void toggleFullscreen() {
        // Routed through the listener like a button tap, so the controller decides whether to
        // enter or leave fullscreen.
        if (listener != null) listener.onFullscreenClick(this, fullscreenButton);
    }

    /** Inline mode is the list look: no title over the video. */
    public void setInlineMode(boolean inline) {
        this.inline = inline;
        // Turning inline off does not bring the title back here; the next setControlsVisible does.
        if (inline) {
            titleView.setVisibility(View.GONE);
        }
        // The fullscreen button is made visible whether inline is turned on or off.
        fullscreenButton.setVisibility(View.VISIBLE);
    }

    public void dismiss() {
        cancelHideControls();
        hideLoading();
        retryView.setVisibility(View.GONE);
        // Unlike exitFullscreen, the root is only removed from wherever it is and not put back
        // anywhere.
        fullscreen = false;
        detach();
    }

    private void detach() {
        // A root with no parent is left as it is.
        ViewGroup parent = (ViewGroup) root.getParent();
        if (parent != null) {
            parent.removeView(root);
        }
    }

    /** Size of the player view in pixels; -1 (or 0 and less) fills the parent. */
    public void setVideoSize(int width, int height) {
        ViewGroup.LayoutParams lp = root.getLayoutParams();
        if (lp == null) {
            // A root that was never attached has no params yet, so fill-parent params are created
            // before the sizes are applied.
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // Example: setVideoSize(-1, 400) gives a MATCH_PARENT width and a height of 400 px.
        lp.width = width > 0 ? width : ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = height > 0 ? height : ViewGroup.LayoutParams.MATCH_PARENT;
        root.setLayoutParams(lp);
    }

    /** The natural size of the video; the surface keeps its aspect inside the player view. */
    @Override
    public void setSize(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        applySize();
    }

    @Override
    public void setSizeLimit(int minWidth, int minHeight) {
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        applySize();
    }

    private void applySize() {
        // The root's own width is 0 before layout, so the parent's width stands in.
        int w = root.getWidth();
        if (w <= 0 && root.getParent() instanceof View) {
            w = ((View) root.getParent()).getWidth();
        }
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        // Nothing changes while the video size or the width is unknown, or in fullscreen, where
        // the root fills the content view.
        if (lp == null || videoWidth <= 0 || videoHeight <= 0 || w <= 0 || fullscreen) {
            return;
        }
        // Example: width 1080, a 1920x1080 video and minHeight 0 give 1080 by 1080*1080/1920 =
        // 607; minWidth and minHeight can only raise these values.
        lp.width = Math.max(w, minWidth);
        lp.height = Math.max(lp.width * videoHeight / videoWidth, minHeight);
        surfaceView.setLayoutParams(lp);
    }

    public void setSurfaceVisibility(int visibility) {
        surfaceView.setVisibility(visibility);
    }

    @Override
    public void setTitle(String title) {
        titleView.setText(title);
    }

    /** Position and length in ms. */
    public void setTime(long position, long duration) {
        this.position = position;
        timeView.setText(formatTime(position));
        lengthView.setText(formatTime(duration));
    }

    /** percent is 0..100 of the length. */
    public void setProgress(int percent) {
        // Scales the percent to the bar's max; for example 40 percent of a max of 1000 sets 400.
        seekBar.setProgress(percent * seekBar.getMax() / 100);
    }

    /** percent of the stream buffered, 0..100. */
    public void setBufferProgress(int percent) {
        seekBar.setSecondaryProgress(percent * seekBar.getMax() / 100);
    }

    /** Accepts a seek to progress (0..seek bar max) only when the seek bar is enabled. */
    public boolean seekToProgress(int progress) {
        // Refuses when the seek bar is configured off or the value lies outside 0..max; on success
        // only the bar moves, and if the value changed the listener hears it through
        // onProgressChanged with fromUser false.
        if (seekbarConfig <= 0 || progress < 0 || progress > seekBar.getMax()) {
            return false;
        }
        seekBar.setProgress(progress);
        return true;
    }

    @Override
    public void seekTo(int progress) {
        seekToProgress(progress);
    }

    @Override
    public void updateProgress(long position, long duration) {
        setTime(position, duration);
        // Example: position 30000 and duration 120000 ms give 25 percent; an unknown duration of 0
        // puts the bar at 0 instead of dividing by zero.
        setProgress(duration > 0 ? (int) (position * 100 / duration) : 0);
    }

    @Override
    public int getCurrentPosition() {
        // The position in ms, narrowed to int.
        return (int) position;
    }

    @Override
    public void setVolume(int vol) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Flags 0 change the volume without showing the system volume panel.
        if (am != null) am.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
    }

    @Override
    public void setMuted(boolean isMuted) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) am.setStreamMute(AudioManager.STREAM_MUSIC, isMuted);
    }

    /** bright 0..255 for this activity's window. */
    @Override
    public void setBrightness(int bright) {
        if (context instanceof Activity) {
            WindowManager.LayoutParams lp = ((Activity) context).getWindow().getAttributes();
            // Values outside 0..255 are clamped first; for example 128 becomes about 0.5 of full
            // window brightness.
            lp.screenBrightness = Math.max(0, Math.min(255, bright)) / 255f;
            ((Activity) context).getWindow().setAttributes(lp);
        }
    }

    /** The view only keeps the chosen speed; the controller sets it on the player. */
    @Override
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /** One surface: only the main track (0) can be shown. */
    @Override
    public boolean isTrackSupported(int track) {
        return track == 0;
    }

    @Override
    public void addOverlay(ViewGroup viewGroup) {
        // Only an overlay with no parent is added, since addView throws for one that already has a
        // parent; the root must be a ViewGroup for the cast.
        if (viewGroup != null && viewGroup.getParent() == null) {
            ((ViewGroup) root).addView(viewGroup);
        }
    }

    @Override
    public void removeOverlay(ViewGroup viewGroup) {
        ((ViewGroup) root).removeView(viewGroup);
    }

    /**
     * Fills the overlay (cleared by the controller's reset) with a replay entry and one row per
     * related video; a row's tag is its RelatedVideo. Nothing shows without a list item (tag) or
     * overlay.
     */
    @Override
    public void showRelated(VideoController.RelatedVideoList list, Object tag, View overlay) {
        if (tag == null || !(overlay instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) overlay;
        // Old rows are removed first so repeated calls do not stack entries.
        group.removeAllViews();
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        ImageView replay = new ImageView(context);
        replay.setImageResource(ResourceUtils.getInstance().getIdentifier("drawable", "play_movebar_textpage"));
        replay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onFeedReplayClick(VideoViewImpl.this, v);
            }
        });
        column.addView(replay);
        if (list != null && list.videos != null) {
            for (VideoController.RelatedVideo video : list.videos) {
                TextView row = new TextView(context);
                row.setText(video.title);
                // The listener receives only the row view, so it reads the chosen video back from
                // this tag.
                row.setTag(video);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) listener.onRelatedVideoClick(VideoViewImpl.this, v);
                    }
                });
                column.addView(row);
            }
        }
        group.addView(column);
        group.setVisibility(View.VISIBLE);
    }

    /** ms to mm:ss. */
    private static String formatTime(long ms) {
        long s = ms / 1000;
        // Example: 125000 ms is 125 s, shown as 02:05; minutes are not wrapped into hours, so 3700
        // s shows as 61:40.
        return String.format("%02d:%02d", s / 60, s % 60);
    }
}
