/*
 * Drives one embedded video player for either a feed list or an article detail page, tying a view
 * wrapper, a media player and several statistics reporters together. uploadVideo binds an item and
 * starts loading: a direct URL goes to the player at once, while a bare video id goes through a
 * backup loader. The player and the loader both hold the same WeakHandler, so handleMsg is where
 * preparation, buffering, progress, completion and error messages change the shared state. Watched
 * time is accumulated across pauses, seeks and buffering in playStartMillis and playedMillis.
 * reset returns every field to its idle value and unregisters the connectivity receiver.
 */
package com.ss.android.sdk.minusscreen.control.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.sdk.article.base.account.model.ArticleItem;
import com.ss.android.sdk.article.base.activity.AdsAppBaseActivity;
import com.ss.android.sdk.article.base.data.ImageInfo;
import com.ss.android.sdk.article.base.util.AppUtil;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.lifecycle.base.LifecycleActivity;
import com.ss.android.sdk.minusscreen.app.AppData;
import com.ss.android.sdk.minusscreen.ui.detail.article.DetailActivity;
import com.ss.android.sdk.minusscreen.ui.video.VideoViewImpl;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the view's event listener in the constructor, so every button, seek bar and
 * surface callback from VideoViewImpl lands in the on...Click, onSeek and onSurface methods below.
 */
public class VideoController implements WeakHandler.HandlerCallback, ItemDetailThread.DetailCallback, PlayerEventListener, VideoActions {
    private static final String TAG = "VideoController";
    /**
     * Delay in milliseconds between position and duration queries while progress updates are
     * running.
     */
    private static final int PROGRESS_INTERVAL = 100;

    private Context context;
    private VideoViewImpl videoView;
    private VideoPlayController player;
    /**
     * Held weakly so the controller does not keep its close listener alive; a collected listener
     * simply gets no callback.
     */
    private WeakReference<OnVideoCloseListener> listenerRef;
    private ViewGroup container;
    private WeakReference<View> placeholderRef;
    private BackupVideoLoader backupLoader;
    /**
     * Values above zero mark an embedded ad and switch on the extra embeded_ad events and the
     * tracking URLs.
     */
    private long adId;
    private ItemDetailThread adTracker;
    private ArticleItem item;
    /**
     * Carries messages from the player and the backup loader into handleMsg, and also runs the
     * retry and progress runnables.
     */
    private WeakHandler handler = new WeakHandler(this);
    private String category;
    /**
     * Set to the bound item in uploadVideo and cleared in reset; in feed mode a null tag makes
     * reset return at once, so a second reset does nothing.
     */
    private Object tag;
    private int[] location = new int[2];
    private int[] tmpLocation = new int[2];
    /**
     * Set by the completion message and cleared by startPlayback and reset; reset reports a break
     * only while this is false.
     */
    private boolean completed;
    /**
     * Set by the error message; at completion it hides related videos and makes the controller
     * reset itself.
     */
    private boolean hasError = false;
    /**
     * Watched time already counted, in milliseconds; set back to zero after each over or break
     * report.
     */
    private long playedMillis = 0;
    /**
     * Wall-clock start of the stretch being timed, or zero when nothing is timed; each stop point
     * adds the stretch to playedMillis and zeroes this.
     */
    private long playStartMillis = 0;
    private WeakReference<View> overlayRef;
    /**
     * Set once a related video is opened; in feed mode reset then returns before releasing
     * anything.
     */
    private boolean detailClicked = false;
    private long lastFullscreenTime = 0;
    /**
     * Mobile-data confirmation dialog; while it is showing, further connectivity changes do not
     * open another one.
     */
    private Dialog errorDialog = null;
    /** 关闭时回调给 listenerRef 的参数 */
    private boolean closedByUser = false;
    private RelatedVideoList relatedData;
    private final GroupStatsReporter statsReporter;
    /**
     * Becomes true on the prepared message; the retry runnable stops switching sources once it is
     * set.
     */
    private boolean playbackReady = false;
    /**
     * MEDIA_INFO_VIDEO_RENDERING_START exists only from API 17, so older devices treat the
     * prepared message as the start of playback instead.
     */
    private boolean isAtLeastApi17 = false;
    /**
     * Number of backup retries already made; it also picks the next backup URL, zero to two.
     */
    private int retryCount = 0;
    /**
     * Decoded URL most recently handed to the player; onRetryClick reloads from it.
     */
    private String videoUrl;
    /**
     * Seek target in milliseconds, derived from the seek bar in onProgressChanged.
     */
    private int seekProgress;
    /**
     * Guards markVideoStart so that only the first buffering update after loading or a seek
     * records it.
     */
    private boolean seekPending = false;
    private int displayType;
    private VideoInfo2 videoInfo;
    private String sourceId;
    private VideoStatistics playStats;
    private boolean fullscreen = false;
    /**
     * True for the list layout and false for the detail page; it picks event names and decides
     * whether reset and back presses notify listeners.
     */
    public boolean feedMode;
    public View playView;
    private WeakReference<VisibilityListener> fullscreenListenerRef;
    /**
     * Latest playback position in milliseconds, taken from message 109.
     */
    private int durationMs;
    /**
     * Total length in milliseconds from message 108; while it is zero, every seek target computes
     * to zero.
     */
    private int totalMs;


    //---------------------------------广播接收者----------------------------------------//
    private boolean receiverRegistered = false;
    /**
     * On a connectivity change it pauses and asks for confirmation when the device is on a mobile
     * network and the user has not yet allowed mobile playback.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                pauseVideo();
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

                NetworkUtils.NetworkType type = NetworkUtils.getNetworkType(VideoController.this.context);
                // All three must hold: no dialog already showing, the app-wide flag not yet set,
                // and a network type other than WIFI and NONE, so losing the network entirely
                // never prompts.
                if ((errorDialog == null || !errorDialog.isShowing())
                        && (!AppData.getInstance().isDataLoaded())
                        && (type != NetworkUtils.NetworkType.WIFI && type != NetworkUtils.NetworkType.NONE)) {
                    pauseVideo();
                    showMobileDataDialog(VideoController.this.context);
                }
            }
        }
    };

    /**
     * Builds the mobile-data dialog through AppData and keeps it in errorDialog, so the receiver
     * and reset can see whether it is showing.
     */
    private void showMobileDataDialog(Context context1) {
        AlertDialog.Builder builder = AppData.getInstance().createDialogBuilder(context1);
        builder.setMessage(ResourceUtils.getInstance().getIdentifier("string", "video_mobile_play_dlg_content"));
        builder.setPositiveButton(ResourceUtils.getInstance().getIdentifier("string", "video_mobile_play"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The permission is stored app-wide, so later connectivity changes stop pausing
                // playback; startPlayback(false) resumes and restarts the play-time clock.
                AppData.getInstance().setDataLoaded(true);
                startPlayback(false);
            }
        });
        builder.setNegativeButton(ResourceUtils.getInstance().getIdentifier("string", "video_mobile_stop"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing stop releases the player and clears all state, the same path as closing
                // the video.
                reset();
            }
        });
        // Not cancelable: the user must pick play or stop, and playback stays paused until then.
        builder.setCancelable(false);
        errorDialog = builder.create();
        errorDialog.show();
    }

    private void registerNetworkReceiver() {
        // The flag keeps the receiver registered at most once across repeated uploadVideo calls.
        if (receiverRegistered) {
            return;
        }
        receiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(networkReceiver, filter);
    }

    private void unregisterNetworkReceiver() {
        // Android's unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the flag lets reset run any number of times.
        if (!receiverRegistered) {
            return;
        }
        receiverRegistered = false;
        context.unregisterReceiver(networkReceiver);
    }

    //---------------------------------播放控制----------------------------------------//

    /**
     * 开始播放视频
     *
     * @return 没有视频信息时返回false
     */
    public boolean uploadVideo(String url,
                        String category,
                        String title,
                        long adId,
                        ArticleItem item,
                        String videoId,
                        int displayType,
                        int width,
                        int height,
                        List<String> trackUrls) {
        // Either a URL or a video id is enough; with neither, nothing is bound or changed and the
        // caller gets false.
        if (StringUtils.isEmpty(videoId) && StringUtils.isEmpty(url)) {
            Logger.e(TAG, "No video info");
            return false;
        }

        // adId, item and tag are stored before any event is sent, because the reports below read
        // them.
        this.adId = adId;
        this.item = item;
        this.tag = item;
        // Counters left from an earlier video are cleared here, before the new source starts
        // loading.
        this.playedMillis = 0;
        this.hasError = false;
        this.category = category;
        videoView.setSize(width, height);
        // The inflated layout is attached to the container here, not in the constructor.
        videoView.attachView(container);
        relatedData = null;
        videoView.setTitle(title);

        setVideoSize(-1, height);

        // Starts fetching or setting the source; the player itself starts only later, from
        // onSurfaceCreated.
        loadSource(url, videoId, displayType);

        // statsReporter is bound to the item before the play report below, so that report carries
        // the item's data.
        if (this.item != null) {
            statsReporter.bind("video", this.item, this.adId);
        }

        if (feedMode) {
            statsReporter.report("feed_play");
        } else {
            statsReporter.report("detail_play");
        }

        // Ad videos also log an embeded_ad event and fire the tracking URLs supplied by the
        // caller.
        if (adId > 0) {
            EventLogger.onEvent(context,
                    "embeded_ad",
                    feedMode ? "feed_play" : "detail_play",
                    this.adId,
                    0);
            AppUtil.sendTrackUrls(trackUrls, context);
        }

        // Each upload gets a new statistics object keyed by the video id, and markPrepare is
        // called on it before the source is ready.
        playStats = new VideoStatistics(context, videoId);
        playStats.markPrepare();

        String position = feedMode ? "list" : "detail";

        if (item != null) {
            JSONObject obj = new JSONObject();

            try {
                obj.put("position", position);
                obj.put("item_id", item.mItemId);
                obj.put("aggr_type", item.mAggrType);
            } catch (JSONException e) {

            }

            EventLogger.onEvent(context,
                    "video_play",
                    buildEventName("click"),
                    item.mGroupId,
                    this.adId,
                    obj);
        }

        // The receiver stays registered from here until reset.
        registerNetworkReceiver();
        return true;
    }

    /**
     * 构建事件名字
     */
    private String buildEventName(String eventName) {
        if ("__all__".equals(category)) {
            eventName += "_headline";
        } else if (!StringUtils.isEmpty(category)) {
            eventName += "_" + category;
        }

        return eventName;
    }

    /**
     * 初始化布局 组件、属性、监听
     */
    public VideoController(Context context, ViewGroup container, boolean mode) {
        this.context = context;
        this.container = container;
        feedMode = mode;
        // Read once; handleMsg uses it to choose between the rendering-start and the prepared
        // message as the point where playback counts as started.
        isAtLeastApi17 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;

        // Inflated with attachToRoot false and hidden; uploadVideo attaches it through the view
        // wrapper.
        playView = LayoutInflater.from(this.context).inflate(ResourceUtils.getInstance().getIdentifier("layout", "media_play_layout"), container, false);
        playView.setVisibility(View.GONE);
        videoView = new VideoViewImpl(this.context, playView, mode, false);
        videoView.setVideoConfig(AppData.getInstance().getPlayerConfig());
        videoView.setEventListener(this);

        // The player gets the application context and the shared handler, so its events come back
        // into handleMsg.
        player = new VideoPlayController(this.context.getApplicationContext(), handler);  //创建播放器
        // Assigned only here because the field is final; other methods still null-check it in
        // handleMsg.
        statsReporter = new GroupStatsReporter(this.context);  //统计上报
    }

    /**
     * 暂停视频
     */
    public void pauseVideo() {
        Logger.d(TAG, "pauseVideo");
        // Closes the open timing stretch first, so time spent paused is never counted.
        if (playStartMillis > 0) {
            playedMillis += System.currentTimeMillis() - playStartMillis;
            playStartMillis = 0;
        }
        player.pause();
        // Cancels auto-hide and shows the controls, so they stay on screen for as long as playback
        // is paused.
        videoView.cancelHideControls();
        videoView.setControlsVisible(true);
        videoView.setPlayButtonImage(ResourceUtils.getInstance().getIdentifier("drawable", "play_movebar_textpage"));
    }

    /**
     * 响应播放暂停点击事件
     */
    @Override
    public void onPlayPauseClick(PlayerController controller, View button) {
        // Toggles on the player's current state: a playing video is paused and reported; anything
        // else is started and reported as play or continue.
        if (player.isPlaying()) {
            pauseVideo();
            statsReporter.report(feedMode ? "feed_pause" : "detail_pause");
            if (adId > 0) {
                String event = feedMode ? "feed_pause" : "detail_pause";

                EventLogger.onEvent(context,
                        "embeded_ad",
                        event,
                        adId,
                        0);
            }
        } else {
            videoView.scheduleHideControls();

            // Removing before posting keeps a single progress chain running, even when the button
            // is pressed repeatedly.
            stopProgressUpdates();
            startProgressUpdates();

            // State 209 is reported as a fresh play; every other state counts as a continue.
            if (player.getState() == 209) {
                statsReporter.report(feedMode ? "feed_play" : "detail_play");
            } else {
                statsReporter.report(feedMode ? "feed_continue" : "detail_continue");
            }
            // Called with false, so the play-time clock starts and no retry timer is armed.
            startPlayback(false);

            if (adId > 0) {
                if (player.getState() == 209) {
                    EventLogger.onEvent(context,
                            "embeded_ad",
                            feedMode ? "feed_play" : "detail_play",
                            adId,
                            0);
                } else {
                    EventLogger.onEvent(context,
                            "embeded_ad",
                            feedMode ? "feed_continue" : "detail_continue",
                            adId,
                            0);
                }
            }
        }
    }

    /**
     * Shared start path: retry is true when the surface has just been created and false when the
     * user or the data dialog resumes playback.
     */
    private void startPlayback(boolean retry) {
        videoView.setPlayButtonImage(ResourceUtils.getInstance().getIdentifier("drawable", "stop_movebar_textpage"));
        //实现播放
        player.start(retry);
        completed = false;

        // In feed mode each start clears the old related list and starts a new ItemDetailThread;
        // the controller is its callback, and onRelatedLoaded stores the result for the completion
        // screen.
        if (feedMode && item != null && item.mGroupId > 0) {
            relatedData = null;
            adTracker = new ItemDetailThread(this, item, adId);
            adTracker.execute();
        }

        // A retry start does not open a timing stretch; for it, timing begins at buffering end,
        // rendering start or, below API 17, preparation.
        if (!retry && playStartMillis <= 0) {
            playStartMillis = System.currentTimeMillis();
        }
        // Only a retry start arms the backup timer, and only when the retry policy allows at least
        // one retry; the interval is in seconds, hence the factor of 1000.
        if (retry && AppData.getInstance().getVideoPlayRetryPolicy() > 0) {
            handler.postDelayed(retryRunnable, AppData.getInstance().getVideoPlayRetryInterval() * 1000);
        }

    }

    /**
     * Hands the new surface to the player, then starts playback as a retry start.
     */
    @Override
    public void onSurfaceCreated(PlayerController controller, SurfaceHolder holder) {
        player.setDisplay(holder);
        startPlayback(true);
    }

    @Override
    public void onSurfaceChanged(PlayerController controller, SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Runs after each retry interval until the prepared message sets playbackReady or reset
     * removes it from the handler.
     */
    private Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            if (!playbackReady && videoInfo != null && videoInfo.video1 != null) {
                // Tries at most three backups and never more than the policy allows: with policy
                // 2, retries run at counts 0 and 1, and at count 2 the check fails and the retry
                // button is shown.
                if (retryCount < 3 && retryCount + 1 <= AppData.getInstance().getVideoPlayRetryPolicy()) {
                    String source = videoInfo.video1.backupUrl1;

                    // Count 0 picks backupUrl1, count 1 backupUrl2 and count 2 backupUrl3.
                    if (retryCount == 1) {
                        source = videoInfo.video1.backupUrl2;
                    } else if (retryCount == 2) {
                        source = videoInfo.video1.backupUrl3;
                    }

                    String videoUrl = MediaUtils.decodeBase64(source);
                    // An empty decoded URL is skipped without touching the player.
                    if (!StringUtils.isEmpty(videoUrl)) {
                        Logger.d(TAG, "retry backup video url");
                        player.reset();
                        if (playStats != null) {
                            playStats.retry(sourceId, videoUrl);
                        }
                        player.setDataSource(videoUrl);
                        player.start(true);
                    }
                    retryCount++;
                    // A skipped URL reposts with no delay so the next backup is tried at once; a
                    // started one waits the configured interval.
                    handler.postDelayed(this, StringUtils.isEmpty(videoUrl) ? 0 : AppData.getInstance().getVideoPlayRetryInterval() * 1000);
                } else {
                    // Out of retries: the count is cleared and the retry button replaces the
                    // loading indicator.
                    retryCount = 0;
                    videoView.hideLoading();
                    videoView.showRetry();
                }
            }
        }
    };

    @Override
    public void setVolume(int volume) {
        // Forwards the value to player.seekTo; onSeekStart calls it with seekProgress, a position
        // in milliseconds.
        player.seekTo(volume);
    }

    /**
     * Passes the raw seek bar progress to the view; a true result means a seek is taking place,
     * and onSeekStart then restarts timing and statistics.
     */
    private boolean canSeek(int progress) {
        int percent = progress;

        return videoView.seekToProgress(percent);
    }

    /**
     * Seeks to the position computed in onProgressChanged, with progress updates stopped around
     * the seek and auto-hide rescheduled.
     */
    @Override
    public void onSeekStart(PlayerController controller, SeekBar seeker) {
        stopProgressUpdates();
        setVolume(seekProgress);
        startProgressUpdates();

        videoView.scheduleHideControls();

        statsReporter.report(feedMode ? "feed_move_bar" : "detail_move_bar");
        if (canSeek(seeker.getProgress())) {
            videoView.showLoading();
            //记录播放的时长
            if (playStartMillis > 0) {
                playedMillis += System.currentTimeMillis() - playStartMillis;
                playStartMillis = 0;
            }
            // Clearing the guard lets the next buffering update mark a new video start for the
            // restarted statistics.
            seekPending = false;

            if (playStats != null) {
                playStats.restart(sourceId, videoUrl);
            }
        }
    }

    /**
     * Stops the progress chain and keeps the controls visible; a later onSeekStart or play click
     * restarts the chain.
     */
    @Override
    public void onSeekStop(PlayerController controller, SeekBar seeker) {
        stopProgressUpdates();
        videoView.cancelHideControls();
    }

    /**
     * Converts seek bar progress into milliseconds against the bar's maximum from resources: with
     * totalMs 200000, progress 250 and a maximum of 1000, seekProgress becomes 50000.
     */
    @Override
    public void onProgressChanged(PlayerController controller, SeekBar seeker, int progress, boolean fromUser) {
        if (totalMs > 0) {
            seekProgress = (int) ((long) totalMs * progress * 1.0f / context.getResources().getInteger(ResourceUtils.getInstance().getIdentifier("integer", "video_progress_max")));
        } else {
            seekProgress = 0;
        }
    }

    /**
     * Toggles fullscreen, changes the view and orientation, reports the change and tells the
     * fullscreen listener the new state.
     */
    @Override
    public void onFullscreenClick(PlayerController controller, View button) {
        // setFullscreenOrientation casts the context to Activity, so fullscreen can only be
        // entered from an Activity context.
        if (!(context instanceof Activity)) {
            Logger.d(TAG, "context is not activity, not support this function.");
            return;
        }

        fullscreen = !fullscreen;

        if (fullscreen) {
            videoView.enterFullscreen(container);
            videoView.setInlineMode(false);
            setFullscreenOrientation(true);
            statsReporter.report(feedMode ? "feed_fullscreen" : "detail_fullscreen");
        } else {
            videoView.exitFullscreen(container);
            // After leaving fullscreen the view returns to inline mode only for a finished feed
            // video.
            videoView.setInlineMode(feedMode && completed);
            setFullscreenOrientation(false);
            statsReporter.report("fullscreen_exit_normal");
        }

        VisibilityListener listener =
                fullscreenListenerRef != null ? fullscreenListenerRef.get() : null;

        if (listener != null) {
            listener.onVisibilityChanged(fullscreen);
        }

        // The ad event is sent only on entering fullscreen, not on leaving it.
        if (fullscreen && adId > 0) {
            String event = feedMode ? "feed_fullscreen" : "detail_fullscreen";

            EventLogger.onEvent(context,
                    "embeded_ad",
                    event,
                    adId,
                    0);
        }
    }

    /**
     * Returns the view's current position, or 0 when there is no view.
     */
    public int getStatus() {
        return videoView == null ? 0 : videoView.getCurrentPosition();
    }

    /**
     * While fullscreen, callers get null instead of the bound item.
     */
    public Object getTag() {
        return fullscreen ? null : tag;
    }

    /**
     * Counts as prepared whenever the play layout is visible, even before the player has prepared.
     */
    public boolean isPrepared() {
        return playView != null && playView.getVisibility() == View.VISIBLE;
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    /**
     * Returns true when the back press was used: leaving fullscreen, or closing a detail-page
     * video; a feed video that is not fullscreen, or a hidden player, returns false.
     */
    public boolean onBackPressed() {
        if (playView != null && playView.getVisibility() == View.VISIBLE) {
            if (fullscreen) {
                fullscreen = !fullscreen;
                videoView.exitFullscreen(container);
                videoView.setInlineMode(feedMode && completed);
                setFullscreenOrientation(false);
                statsReporter.report("fullscreen_exit_back_key");

                VisibilityListener listener =
                        fullscreenListenerRef != null ? fullscreenListenerRef.get() : null;

                if (listener != null) {
                    listener.onVisibilityChanged(fullscreen);
                }

            } else {
                if (feedMode) {
                    return false;
                } else {
                    statsReporter.report("detail_video_close_key");

                    // reset already notifies the close listener with closedByUser in detail mode;
                    // the branch below then calls it again with false.
                    reset();

                    OnVideoCloseListener listener =
                            listenerRef != null ? listenerRef.get() : null;

                    if (listener != null) {
                        listener.onVisibilityChanged(false);
                    } else {
                        Logger.e(TAG, "close listenerRef is null or empty");
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Callers only pass true after onFullscreenClick has checked the context is an Activity, and
     * every other caller only exits fullscreen that was entered there.
     */
    private void setFullscreenOrientation(boolean fullscreen) {
        Activity activity = ((Activity) context);

        activity.setRequestedOrientation(fullscreen
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (fullscreen) {
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            // The exit time is stored in lastFullscreenTime on every switch back to portrait.
            lastFullscreenTime = System.currentTimeMillis();
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Only the detail page reports the close button; both modes then hide the view and reset.
     */
    @Override
    public void onCloseClick(PlayerController controller, View button) {
        if (!feedMode) {
            statsReporter.report("detail_video_close_button");
        }
        videoView.dismiss();
        reset();
    }

    /**
     * A playing video gets a fresh auto-hide timer; a stopped one keeps its controls on screen.
     */
    @Override
    public void onReplayClick(PlayerController controller, View button) {
        if (player.isPlaying()) {
            videoView.cancelHideControls();
            videoView.scheduleHideControls();
        } else {
            videoView.cancelHideControls();
        }
    }

    @Override
    public void onBackButtonClick(PlayerController controller, View button) {
        // Leaving fullscreen here skips the inline-mode update and the fullscreen listener that
        // the other exit paths call.
        if (fullscreen) {
            fullscreen = !fullscreen;
            videoView.exitFullscreen(container);
            setFullscreenOrientation(false);
        } else {
            // Marks the close as user-initiated before reset, so the detail-page listener gets
            // true.
            closedByUser = true;
            reset();
        }
    }

    public void onExitFullscreenClick(PlayerController controller, View view) {
        // The flag is toggled before the Activity check, so a non-Activity context still flips it.
        fullscreen = !fullscreen;

        if (!(context instanceof Activity)) {
            Logger.d(TAG, "context is not activity, not support this function.");
            return;
        }

        videoView.exitFullscreen(container);
        videoView.setInlineMode(feedMode && completed);
        setFullscreenOrientation(false);

        VisibilityListener l =
                fullscreenListenerRef != null ? fullscreenListenerRef.get() : null;

        if (l != null) {
            l.onVisibilityChanged(fullscreen);
        }

        if (item != null) {
            JSONObject obj = new JSONObject();

            try {
                obj.put("item_id", item.mItemId);
                obj.put("aggr_type", item.mAggrType);
            } catch (JSONException e) {
                // Ignore
            }

            EventLogger.onEvent(context,
                    "video",
                    "fullscreen_exit_back_button",
                    item.mGroupId,
                    adId,
                    obj);
        }
    }

    /**
     * Reloads from the stored URL and source id; with no stored URL the backup loader fetches the
     * address again.
     */
    @Override
    public void onRetryClick(PlayerController controller, View view) {
        player.reset();
        loadSource(videoUrl, sourceId, displayType);
    }

    /**
     * Logs an ad click for ad videos, then opens the detail screen for the bound item.
     */
    public void onDetailClick(PlayerController controller, View button) {
        if (adId > 0) {
            EventLogger.onEvent(context,
                    "embeded_ad",
                    "click",
                    adId,
                    0,
                    null);
        }

        if (item != null) {
            DetailActivity.launch(context, item.mGroupId, item.mItemId, item.mAggrType);
        }
    }

    /**
     * Logs the replay and then reuses the play/pause toggle, which starts the stopped player
     * again.
     */
    public void onFeedReplayClick(PlayerController controller, View button) {
        EventLogger.onEvent(button.getContext(), "video", "feed_replay", 0, 0);
        onPlayPauseClick(controller, button);
    }

    /**
     * The related entry is read from the clicked view's tag; views without a RelatedVideo tag, or
     * entries with an empty open URL, are ignored.
     */
    @Override
    public void onRelatedVideoClick(PlayerController controller, View view) {
        Object tag = view.getTag();
        if (tag instanceof RelatedVideo) {
            RelatedVideo video = (RelatedVideo) tag;
            if (!StringUtils.isEmpty(video.openUrl)) {
                EventLogger.onEvent(view.getContext(), "video", "feed_click_related_video", 0, 0);
                AdsAppBaseActivity.openUrl(view.getContext(), video.openUrl, null);
                // From now on a feed-mode reset returns early and leaves the player untouched.
                detailClicked = true;
            }
        }
    }

    /**
     * Releases the player and the loader, leaves fullscreen, hides the views, reports a break when
     * playback did not finish, notifies listeners and zeroes all session fields.
     */
    public void reset() {
        // In feed mode a null tag means nothing is bound or reset has already run, so repeated
        // calls do nothing.
        if (feedMode && tag == null) {
            return;
        }

        if (feedMode && detailClicked) {
            return;
        }
        Logger.d(TAG, "releaseMedia");

        if (backupLoader != null) {
            backupLoader.release();
        }

        if (player != null) {
            player.release();
        }

        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        // Fullscreen is left before the views are hidden; only feed mode tells the fullscreen
        // listener.
        if (fullscreen) {
            fullscreen = !fullscreen;
            videoView.exitFullscreen(container);
            setFullscreenOrientation(false);

            VisibilityListener l =
                    fullscreenListenerRef != null ? fullscreenListenerRef.get() : null;

            if (feedMode) {
                if (l != null) {
                    l.onVisibilityChanged(fullscreen);
                }
            }
        }

        if (feedMode && adTracker != null) {
            adTracker.cancel();
        }

        videoView.dismiss();
        playView.setVisibility(View.GONE);
        stopProgressUpdates();
        // The pending backup retry is removed, so a released player is not restarted.
        handler.removeCallbacks(retryRunnable);
        videoInfo = null;

        if (placeholderRef != null) {
            placeholderRef.clear();
        }

        if (overlayRef != null) {
            View view = overlayRef.get();
            if (view != null && view instanceof RelativeLayout) {
                ((RelativeLayout) view).removeAllViews();
                view.setVisibility(View.GONE);
            }

            overlayRef.clear();
        }

        tag = null;

        // playStats is not cleared, so the statistics of the last session are ended once per
        // reset.
        if (playStats != null) {
            playStats.end(completed);
        }

        // A finished video was already reported as over, so only an unfinished one counts as a
        // break.
        if (!completed) {
            statsReporter.report(feedMode ? "feed_break" : "detail_break");
        }

        JSONObject obj = new JSONObject();

        try {
            // Closes any open timing stretch so the reported duration includes time up to the
            // reset.
            if (playStartMillis > 0) {
                playedMillis +=
                        System.currentTimeMillis() - playStartMillis;
                playStartMillis = 0;
            }
            obj.put("duration", playedMillis);
            obj.put("percent", MediaUtils.percentOf(durationMs, totalMs));
        } catch (JSONException e) {
            // Ignore
        }

        if (!completed && adId > 0) {
            EventLogger.onEvent(context,
                    "embeded_ad",
                    feedMode ? "feed_break" : "detail_break",
                    adId,
                    0,
                    obj);
        }

        // The break's JSON gains position and item fields here, after the ad event has been
        // logged.
        if (!completed) {
            try {
                obj.put("position", feedMode ? "list" : "detail");

                if (item != null) {
                    obj.put("item_id", item.mItemId);
                    obj.put("aggr_type", item.mAggrType);
                }
            } catch (JSONException e) {
                //Ignore
            }
            if (item != null) {
                EventLogger.onEvent(context,
                        "video_over",
                        buildEventName("click"),
                        item.mGroupId,
                        adId,
                        obj);
            }
        }

        OnVideoCloseListener l =
                listenerRef != null ? listenerRef.get() : null;

        // Only the detail page notifies the close listener, passing whether the user closed the
        // video.
        if (!feedMode) {
            if (l != null) {
                l.onVisibilityChanged(closedByUser);
            }
        }

        // Item and adId are kept; only session values go back to their idle state.
        category = null;
        playedMillis = 0;
        playStartMillis = 0;
        durationMs = totalMs = 0;
        completed = false;
        playbackReady = false;
        hasError = false;
        seekProgress = 0;
        videoUrl = null;
        retryCount = 0;
        seekPending = false;
        unregisterNetworkReceiver();
    }

    /**
     * Forwards to the view; a null view leaves the size unchanged.
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        if (videoView != null) {
            videoView.setVideoSize(videoWidth, videoHeight);
        }
    }

    /**
     * Records the id and display type for onRetryClick, shows loading and starts resolving the
     * source.
     */
    @Override
    public void loadSource(String videoUrl, String sourceId, int displayType) {
        this.sourceId = sourceId;
        this.displayType = displayType;
        videoView.showLoading();

        // With no URL, the backup loader resolves the id and answers through the handler with
        // message 10 or 11.
        if (StringUtils.isEmpty(videoUrl)) {
            backupLoader = new BackupVideoLoader(handler, displayType, sourceId);
            backupLoader.load();
        } else {
            try {
                // A URL that fails to decode leaves the player without a source and the loading
                // indicator showing.
                loadVideoUrl("", URLDecoder.decode(videoUrl, "UTF-8"));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Sets the player's source and resets the controls; the title argument is not used.
     */
    private void loadVideoUrl(String title, String url) {
        this.videoUrl = url;
        player.setDataSource(url);
        videoView.setControlsVisible(false);
        // Feed videos start in inline mode; the detail page does not.
        videoView.setInlineMode(feedMode);
        videoView.resetViews();
        if (!StringUtils.isEmpty(url)) {
            Logger.d(TAG, "Get Video Source: " + url);
            videoView.setPlayButtonImage(ResourceUtils.getInstance().getIdentifier("drawable", "stop_movebar_textpage"));
            // The surface is hidden and shown again within one call; playback itself starts from
            // onSurfaceCreated.
            videoView.setSurfaceVisibility(View.GONE);
            videoView.setSurfaceVisibility(View.VISIBLE);
            if (playStats != null) {
                playStats.setVideoUrl(videoUrl);
            }
        }
    }

    /**
     * Only schedules the first query; progressRunnable reposts itself until stopProgressUpdates
     * removes it.
     */
    private void startProgressUpdates() {
        handler.postDelayed(progressRunnable, PROGRESS_INTERVAL);
    }

    private void stopProgressUpdates() {
        handler.removeCallbacks(progressRunnable);
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Both results come back through the handler as messages 109 and 108, which refresh
            // the time and the progress bar.
            player.queryPosition();
            player.queryDuration();
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    /**
     * Shows the position and total as times, and the ratio from MediaUtils.percentOf on the
     * progress bar.
     */
    private void updateProgress(int position, int duration) {
        videoView.setTime((long) position, (long) duration);

        int percent = MediaUtils.percentOf(position, duration);
        videoView.setProgress(percent);
    }

    public void setCloseListener(OnVideoCloseListener listener) {
        // Held through a WeakReference; the listener must be kept alive by its owner.
        listenerRef = new WeakReference<OnVideoCloseListener>(listener);
    }



    /**
     * Called when a detail-page video closes, with true only after the back button in the player
     * was used.
     */
    public interface OnVideoCloseListener {
        void onVisibilityChanged(boolean closedByUser);
    }

    /**
     * 处理播放相关的消息
     */
    @Override
    public void handleMsg(Message msg) {
        // Messages arrive only while the context is a LifecycleActivity that is not destroyed;
        // otherwise they are dropped, so the view is never touched after its activity has gone.
        if (!(context instanceof LifecycleActivity)) return;
        if (videoView == null || msg == null) {
            return;
        }

        if (((LifecycleActivity) context).isDestroyedCompat()) {
            return;
        }
        switch (msg.what) {
            // The address is loaded only when the bundle carries a video id and the payload holds
            // a first video entry; that entry also sets the view size.
            case 10: // 获取视频地址成功
                if (!StringUtils.isEmpty(msg.getData().getString("video_id"))) {
                    if (playStats != null) {
                        playStats.setPlaying(true);
                    }
                    if (msg.obj instanceof VideoInfo2) {
                        videoInfo = (VideoInfo2) msg.obj;

                        if (videoInfo.video1 != null) {
                            videoView.setSize(videoInfo.video1.width, videoInfo.video1.height);
                            loadVideoUrl(videoInfo.videoName, MediaUtils.decodeBase64(videoInfo.video1.mainUrl));
                        }
                    }
                }
                break;
            // A failed fetch shows a toast and the retry button, which calls onRetryClick to fetch
            // again.
            case 11: // 获取视频地址失败
                Toast.makeText(context, context.getString(ResourceUtils.getInstance().getIdentifier("string", "video_fetch_url_fail")),
                        Toast.LENGTH_LONG).show();
                videoView.hideLoading();
                videoView.showRetry();
                if (playStats != null) {
                    playStats.setPlaying(false);
                }
                break;
            // Stores the position and redraws with the last known total.
            case 109: { // 当前播放位置
                if (msg.obj instanceof Integer) {
                    durationMs = (int) msg.obj;
                    updateProgress(durationMs, totalMs);
                }
                break;
            }
            case 108: { // 视频总时长
                if (msg.obj instanceof Integer) {
                    totalMs = (int) msg.obj;
                    updateProgress(durationMs, totalMs);
                }
                break;
            }
            // The first buffering update after loading or a seek marks the video start; later ones
            // only move the buffer bar.
            case 301: {
                if (!seekPending && playStats != null) {
                    seekPending = true;
                    playStats.markVideoStart();
                }

                if (msg.obj instanceof Integer) {
                    int time = (int) msg.obj;
                    videoView.setBufferProgress(time);
                }
                break;
            }
            case 302: { // 播放完成
                Logger.d(TAG, "onVideoComplete");

                // Fullscreen is left first; this also makes getTag return the item for the related
                // screen below.
                if (fullscreen) {
                    fullscreen = !fullscreen;
                    videoView.exitFullscreen(container);
                    setFullscreenOrientation(false);

                    VisibilityListener l =
                            fullscreenListenerRef != null ? fullscreenListenerRef.get() : null;

                    if (feedMode) {
                        if (l != null) {
                            l.onVisibilityChanged(fullscreen);
                        }
                    }
                }

                // The view is forced to its finished state: full bar, total time, visible controls
                // and inline mode for the feed.
                stopProgressUpdates();
                videoView.setPlayButtonImage(ResourceUtils.getInstance().getIdentifier("drawable", "play_movebar_textpage"));
                videoView.setProgress(100);
                videoView.setTime((long) totalMs, (long) totalMs);
                videoView.cancelHideControls();
                videoView.setControlsVisible(true);
                videoView.hideLoading();
                videoView.setInlineMode(feedMode);

                //显示相关视频
                if (!hasError && feedMode && item != null && item.mGroupId > 0) {
                    View overlay = overlayRef == null ? null : overlayRef.get();
                    videoView.showRelated(relatedData, getTag(), overlay);
                }

                completed = true;
                if (playStats != null) {
                    playStats.finish(hasError);
                }

                // After an error the message depends on network availability, and reset runs
                // before the over events below, so they are logged after the session fields were
                // cleared.
                if (hasError) {
                    if (!NetworkUtils.isNetworkAvailable(context)) {
                        ToastUtils.showToast(context, ResourceUtils.getInstance().getIdentifier("string","network_unavailable"));
                    } else {
                        ToastUtils.showToast(context, ResourceUtils.getInstance().getIdentifier("string", "video_mobile_codec_error"));
                    }
                    reset();
                }

                if (statsReporter != null) {
                    statsReporter.report(feedMode ? "feed_over" : "detail_over");
                }

                JSONObject obj = new JSONObject();

                try {
                    if (playStartMillis > 0) {
                        playedMillis +=
                                System.currentTimeMillis() - playStartMillis;
                        playStartMillis = 0;
                    }
                    obj.put("duration", playedMillis);
                    obj.put("percent", MediaUtils.percentOf(durationMs, totalMs));
                } catch (JSONException e) {
                    // Ignore
                }

                if (adId > 0) {
                    EventLogger.onEvent(context,
                            "embeded_ad",
                            feedMode ? "feed_over" : "detail_over",
                            adId,
                            0,
                            obj);
                }

                try {
                    // The same JSON gains position and item fields after the ad event, and is then
                    // logged as video_over.
                    obj.put("position", feedMode ? "list" : "detail");
                } catch (JSONException e) {
                    // Ignore
                }

                if (item != null) {
                    try {
                        obj.put("item_id", item.mItemId);
                        obj.put("aggr_type", item.mAggrType);
                    } catch (JSONException e) {
                        //Ignore
                    }

                    EventLogger.onEvent(context,
                            "video_over",
                            buildEventName("click"),
                            item.mGroupId,
                            adId,
                            obj);
                }

                // Zeroed after reporting so that a later report starts counting from nothing.
                playedMillis = 0;
                break;
            }
            case 303: { // 播放出错
                int what, extra;
                what = msg.arg1;
                extra = msg.arg2;
                Logger.e(TAG, "Error: (" + what + "," + extra + ")");
                // Marks the session broken; the completion message then skips related videos and
                // resets the controller.
                hasError = true;
                if (playStats != null) {
                    playStats.recordError("video_error_what", what);
                    playStats.recordError("video_error_extra", extra);
                }
                videoView.hideLoading();

                if (statsReporter != null) {
                    statsReporter.report(feedMode ? "feed_break" : "detail_break");
                }

                JSONObject obj = new JSONObject();

                try {
                    if (playStartMillis > 0) {
                        playedMillis += System.currentTimeMillis() - playStartMillis;
                        playStartMillis = 0;
                    }
                    obj.put("duration", playedMillis);
                    obj.put("percent", MediaUtils.percentOf(durationMs, totalMs));
                } catch (JSONException e) {
                    // Ignore
                }

                if (adId > 0) {
                    EventLogger.onEvent(context,
                            "embeded_ad",
                            feedMode ? "feed_break" : "detail_break",
                            adId,
                            0,
                            obj);
                }

                try {
                    obj.put("position", feedMode ? "list" : "detail");
                } catch (JSONException e) {
                    // Ignore
                }

                if (item != null) {
                    try {
                        obj.put("item_id", item.mItemId);
                        obj.put("aggr_type", item.mAggrType);
                    } catch (JSONException e) {
                        //Ignore
                    }

                    EventLogger.onEvent(context,
                            "video_over",
                            buildEventName("click"),
                            item.mGroupId,
                            adId,
                            obj);
                }

                // Counted time is cleared after the break report; completed stays false.
                playedMillis = 0;
                break;
            }
            case 304: { // 播放信息
                int what, extra;
                what = msg.arg1;
                extra = msg.arg2;
                // Buffering start closes the timing stretch and shows loading; buffering end opens
                // a new one.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    if (playStartMillis > 0) {
                        playedMillis += System.currentTimeMillis() - playStartMillis;
                        playStartMillis = 0;
                    }
                    videoView.showLoading();
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    if (playStartMillis <= 0) {
                        playStartMillis = System.currentTimeMillis();
                    }
                    videoView.hideLoading();
                } else if (isAtLeastApi17 && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    if (playStartMillis <= 0) {
                        playStartMillis = System.currentTimeMillis();
                    }
                    videoView.hideLoading();
                    startProgressUpdates();
                    videoView.scheduleHideControls();
                }

                if (playStats != null) {
                    playStats.onInfo(what, extra);
                }
                break;
            }
            case 305: { // 准备完成
                // Preparation ends the retry phase: the pending backup retry is removed and the
                // count cleared.
                playbackReady = true;
                if (handler != null) {
                    handler.removeCallbacks(retryRunnable);
                    retryCount = 0;

                    // Below API 17 there is no rendering-start info, so preparation starts timing
                    // and polling, and loading is hidden one second later.
                    if (!isAtLeastApi17) {
                        if (playStartMillis <= 0) {
                            playStartMillis = System.currentTimeMillis();
                        }
                        startProgressUpdates();
                        videoView.scheduleHideControls();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (videoView != null) {
                                    videoView.hideLoading();
                                }
                            }
                        }, 1000);
                    }
                }
                break;
            }
            case 306: {
                videoView.hideLoading();
                break;
            }
        }
    }

    /**
     * One related-video entry, parsed from a JSON object.
     */
    public static class RelatedVideo {
        public String title;
        public ImageInfo middleImage;
        public String openUrl;
        public long groupId;

        /**
         * Returns null for null input or when middle_image is missing or fails to parse; missing
         * title or open_url become empty strings and a missing group_id becomes 0.
         */
        public static RelatedVideo parse(JSONObject obj) {
            if (obj == null) {
                return null;
            }

            RelatedVideo video = null;

            try {
                video = new RelatedVideo();
                video.title = obj.optString("title");
                video.middleImage = ImageInfo.fromJson(obj.getJSONObject("middle_image"), false);//封装图片实体
                video.groupId = obj.optLong("group_id");
                video.openUrl = obj.optString("open_url");
            } catch (Exception e) {
                video = null;
            }

            return video;
        }
    }

    /**
     * Stores the list fetched by ItemDetailThread; the completion screen uses it, and
     * startPlayback clears it before each feed fetch.
     */
    public void onRelatedLoaded(RelatedVideoList videoList) {
        relatedData = videoList;
    }

    /**
     * Related videos plus the display type the server sent with them.
     */
    public static class RelatedVideoList {
        public int displayType = 0;
        public List<RelatedVideo> videos;

        /**
         * The argument must be non-null. A missing related_videos array yields an empty list,
         * entries that fail to parse are skipped, and an exception stops the loop while keeping
         * entries already added.
         */
        public static RelatedVideoList parse(JSONObject obj) {

                RelatedVideoList list = new RelatedVideoList();
                list.displayType = obj.optInt("displaytype"); //展示类型

                ArrayList<RelatedVideo> values = new ArrayList<RelatedVideo>();

                try {
                    JSONArray array = obj.getJSONArray("related_videos");
                    for (int i = 0; i < array.length(); i++) {
                        RelatedVideo v = RelatedVideo.parse(array.getJSONObject(i));
                        if (v != null) {
                            values.add(v);
                        }
                    }
                } catch (Exception e) {

                }

                list.videos = values;
                return list;

            }

    }
}
