/*
 * Plays one video URL full-window on top of VideoPlayActivity's player and message handler, with
 * one control bar for half screen (portrait) and one for full screen (landscape). launch packs the
 * URL, a play_json flag and optional Referer and User-Agent values into an Intent. onCreate checks
 * them, wires the views, initializes the player and starts a thread that either fetches video info
 * or resolves the URL. Message 104 refreshes progress every second until playback pauses or
 * completes, and message 105 hides the overlay controls four seconds after they appear. Foreground
 * time between onResume and onPause is summed and logged as play_done when the activity finishes.
 */
package com.ss.android.sdk.minusscreen.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.sdk.article.base.app.NightModeManager;
import com.ss.android.sdk.lifecycle.event.EventLogger;
import com.ss.android.sdk.minusscreen.app.AppData;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayerActivity extends VideoPlayActivity {

    /**
     * The caller's extras are copied first, so the four named keys override any keys of the same
     * name in extra. play_json travels as a string and is parsed as an integer in onCreate. The
     * slide transition is applied only when context is an Activity.
     */
    public static void launch(Context context, String playUrl, String playJson, String refererUrl, String userAgent, Bundle extra) {
        Intent intent = new Intent(context, MediaPlayerActivity.class);
        if (extra != null) {
            intent.putExtras(extra);
        }
        intent.putExtra("play_url", playUrl);
        intent.putExtra("play_json", playJson);
        intent.putExtra("referer_url", refererUrl);
        intent.putExtra("user_agent", userAgent);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(ResourceUtils.getInstance().getResId("anim", "slide_in_right"), ResourceUtils.getInstance().getResId("anim", "slide_out_left"));
        }
    }

    private View halfLayout;

    private TextView halfLeftLengthText;

    private TextView halfSumLengthText;

    private SeekBar halfSeekBar;

    private View fullLayout;

    private TextView fullLeftLengthText;

    private TextView fullSumLengthText;

    private SeekBar fullSeekBar;

    private View playButton;

    private View fullScreenButton;

    private View showControls;

    private View progressView;

    private boolean isHalfScreen = true;

    private boolean paused = false;

    private AppData playerController;

    /**
     * Read from the extras group_id, item_id and aggr_type. A groupId of 0 turns off both playtime
     * counting and the play_done event.
     */
    private long groupId = 0;

    private long itemId = 0;

    private int aggrType = 0;

    /**
     * Milliseconds spent in the foreground, summed across resume and pause cycles;
     * resumeTimeMillis is 0 outside them, so a pause without a matching resume adds nothing.
     */
    private long playedMillis = 0;

    private long resumeTimeMillis = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        playerController = AppData.getInstance();
        Intent intent = getIntent();
        if (intent == null) {
            ToastUtils.showToast(this, ResourceUtils.getInstance().getResId("string", "media_data_error"));
            finish();
            return;
        }
        videoUrl = intent.getStringExtra("play_url");
        // A missing or non-numeric play_json leaves 0, which selects the URL-resolving path below.
        int json = 0;
        try {
            json = Integer.parseInt(intent.getStringExtra("play_json"));
        } catch (Exception ex) {
        }
        if (StringUtils.isEmpty(videoUrl)) {
            ToastUtils.showToast(this, ResourceUtils.getInstance().getResId("string", "media_data_error"));
            finish();
            return;
        }

        groupId = intent.getLongExtra("group_id", 0);
        itemId = intent.getLongExtra("item_id", 0);
        aggrType = intent.getIntExtra("aggr_type", 0);

        // layoutVideo needs the content view in place to find its views, and every handler below
        // uses the fields it fills.
        setContentView(ResourceUtils.getInstance().getResId("layout", "media_player_activity"));
        layoutVideo();

        initPlayer();

        // Without a network the activity closes with a toast before any fetch thread starts.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.showToast(this, ResourceUtils.getInstance().getResId("string", "media_network_error"));
            finish();
            return;
        }

        // A value of 1 fetches video info for videoUrl on a new thread; any other value resolves
        // videoUrl through ResolveUrlThread, which reports to messageHandler.
        if (json == 1) {
            (new FetchVideoInfoThread(videoUrl)).start();
        } else {
            String refer = intent.getStringExtra("referer_url");
            String ua = intent.getStringExtra("user_agent");
            // headers stays null when both values are empty; otherwise it holds only the non-empty
            // ones.
            HashMap<String, String> headers = null;
            if (!StringUtils.isEmpty(refer) || !StringUtils.isEmpty(ua)) {
                headers = new HashMap<>();
                if (!StringUtils.isEmpty(refer)) {
                    headers.put("Referer", refer);
                }
                if (!StringUtils.isEmpty(ua)) {
                    headers.put("User-Agent", ua);
                }
            }

            (new ResolveUrlThread(messageHandler, videoUrl, headers)).start();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // 104: refresh the progress display
        messageHandler.sendEmptyMessage(104);
        // Marks the start of a foreground stretch for onPause to measure.
        resumeTimeMillis = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Example: a pause 30000 ms after resume adds 30000 to playedMillis; a difference of zero
        // or less is ignored.
        if (resumeTimeMillis > 0 && groupId > 0) {
            long stayTime = System.currentTimeMillis() - resumeTimeMillis;
            if (stayTime  > 0) {
                playedMillis += stayTime;
            }
        }

        // Only a finishing pause logs, so the event carries the total of every foreground stretch;
        // a JSON failure just leaves the extra fields out.
        if (isFinishing() && groupId > 0 && playedMillis > 0) {
            JSONObject extJson = new JSONObject();
            try {
                extJson.put("item_id", itemId);
                extJson.put("aggr_type", aggrType);
            } catch (JSONException e) {
                // ignored
            }
            EventLogger.onEvent(this, "video", "play_done", groupId, playedMillis, extJson);
        }
        resumeTimeMillis = 0;
    }

    @Override
    protected void setFullscreen(boolean fullscreen) {
        // true shows the half-screen bar and asks for portrait, false shows the full-screen bar
        // and asks for landscape; isHalfScreen tracks the visible bar and the base class is called
        // last.
        if (fullscreen) {
            halfLayout.setVisibility(View.VISIBLE);
            fullLayout.setVisibility(View.GONE);
            isHalfScreen = true;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            halfLayout.setVisibility(View.GONE);
            fullLayout.setVisibility(View.VISIBLE);
            isHalfScreen = false;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        super.setFullscreen(fullscreen);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The overlay toggles only when a finger lifts, once the loading view is gone and the
        // player is prepared. A pending hide is dropped first, so a newly shown overlay always
        // gets the full four seconds.
        if (event.getAction() == MotionEvent.ACTION_UP && progressView.getVisibility() == View.GONE && prepared) {
            // 105: hide the controls
            messageHandler.removeMessages(105);
            if (showControls.getVisibility() == View.GONE) {
                showControls.setVisibility(View.VISIBLE);
                messageHandler.sendEmptyMessageDelayed(105, 4000L);
            } else {
                showControls.setVisibility(View.GONE);
            }
        }
        return super.onTouchEvent(event);
    }

    private void layoutVideo() {
        halfSumLengthText = (TextView) findViewById(ResourceUtils.getInstance().getResId("id", "player_half_sum_length"));
        halfLeftLengthText = (TextView) findViewById(ResourceUtils.getInstance().getResId("id", "player_half_left_length"));
        halfSeekBar = (SeekBar) findViewById(ResourceUtils.getInstance().getResId("id", "player_half_seekbar"));

        fullSumLengthText = (TextView) findViewById(ResourceUtils.getInstance().getResId("id", "player_full_sum_length"));
        fullLeftLengthText = (TextView) findViewById(ResourceUtils.getInstance().getResId("id", "player_full_left_length"));
        fullSeekBar = (SeekBar) findViewById(ResourceUtils.getInstance().getResId("id", "player_full_seekbar"));

        halfSeekBar.setOnSeekBarChangeListener(seekListener);
        fullSeekBar.setOnSeekBarChangeListener(seekListener);

        playButton = findViewById(ResourceUtils.getInstance().getResId("id", "player_player_btn"));
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After completion paused is true, so the next tap restarts the 104 refresh loop
                // before starting playback; otherwise the tap switches between pause and start
                // according to isPlaying.
                if (paused) {
                    paused = false;
                    messageHandler.sendEmptyMessage(104);
                    start();
                    playButton.setBackgroundResource(ResourceUtils.getInstance().getResId("drawable", "media_pause_icon"));
                } else {
                    if (isPlaying()) {
                        pause();
                        playButton.setBackgroundResource(ResourceUtils.getInstance().getResId("drawable", "media_play_icon"));
                    } else {
                        start();
                        playButton.setBackgroundResource(ResourceUtils.getInstance().getResId("drawable", "media_pause_icon"));
                    }
                }
            }
        });

        fullScreenButton = findViewById(ResourceUtils.getInstance().getResId("id", "player_full_btn"));
        fullScreenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is chosen from isHalfScreen before setFullscreen flips it, then
                // resolved for the current night mode. From half screen the call passes false and
                // switches to the full-screen bar.
                int resId = isHalfScreen ? ResourceUtils.getInstance().getResId("drawable", "media_half_player_icon") :
                        ResourceUtils.getInstance().getResId("drawable", "media_full_player_icon");
                fullScreenButton.setBackgroundResource(NightModeManager.resolveColorId(resId, playerController.isNightMode()));
                setFullscreen(!isHalfScreen);
            }
        });

        halfLayout = findViewById(ResourceUtils.getInstance().getResId("id", "player_half_layout"));
        fullLayout = findViewById(ResourceUtils.getInstance().getResId("id", "player_full_layout"));

        showControls = findViewById(ResourceUtils.getInstance().getResId("id", "player_show"));

        progressView = findViewById(ResourceUtils.getInstance().getResId("id", "player_progress"));

        View backView = findViewById(ResourceUtils.getInstance().getResId("id", "player_back_btn"));
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Converts milliseconds to zero-padded minutes and seconds: 125000 gives 02:05, and 6000000
     * gives 100:00 because minutes are never wrapped into hours.
     */
    private String formatTime(long time) {
        time = time / 1000;
        int min = (int) (time / 60);
        int sec = (int) (time % 60);
        String mStr = min > 9 ? String.valueOf(min) : ("0" + min);
        String sStr = sec > 9 ? String.valueOf(sec) : ("0" + sec);
        return mStr + ":" + sStr;
    }

    /**
     * Driven by message 104. With a total of 125000 and a position of 5000, both bars show 02:05
     * and -02:00, and the seek bars count in milliseconds through an int cast.
     */
    private void updateProgress() {
        long total = getDuration();
        long now = getCurrentPosition();
        halfSumLengthText.setText(formatTime(total));
        fullSumLengthText.setText(formatTime(total));

        halfLeftLengthText.setText("-" + formatTime(total - now));
        fullLeftLengthText.setText("-" + formatTime(total - now));

        halfSeekBar.setMax((int) total);
        halfSeekBar.setProgress((int) now);

        fullSeekBar.setMax((int) total);
        fullSeekBar.setProgress((int) now);
    }

    /**
     * tracking is true only during a user drag, so setProgress calls from updateProgress never
     * seek; during a drag each change seeks to the new millisecond position.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        private boolean tracking = false;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            tracking = false;
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            tracking = true;
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (tracking) {
                seekTo(progress);
            }
        }
    };

    /**
     * Messages that arrive once the views are no longer valid are ignored, base handling included.
     */
    @Override
    public void handleMsg(Message msg) {
        if (!isViewValid()) {
            return;
        }
        super.handleMsg(msg);
        switch (msg.what) {
            case 104:
                // 104 posts itself again one second later, so a true paused flag ends the loop
                // until something posts 104 again.
                if (paused) break;
                updateProgress();
                msg = messageHandler.obtainMessage(104);
                messageHandler.sendMessageDelayed(msg, 1000L);
                break;
            case 105:
                showControls.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Returning true marks the error as handled, which under MediaPlayer's contract keeps
     * onCompletion from being called. A server-died error also releases the player and creates a
     * new one. Message 103 is dispatched for every handled error.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (isViewValid() && !isFinishing()) {
            prepared = false;
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    initPlayer();
                    break;
            }
            dispatchMessage(103, null);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Setting paused ends the 104 loop. The seek bars return to 0 with the duration as maximum,
     * the controls show only if prepared, and a hide is posted four seconds later either way.
     */
    public void onCompletion(MediaPlayer mp) {
        paused = true;
        playButton.setBackgroundResource(ResourceUtils.getInstance().getResId("drawable", "media_play_icon"));
        long total = getDuration();
        halfSeekBar.setMax((int) total);
        fullSeekBar.setMax((int) total);
        halfSeekBar.setProgress(0);
        fullSeekBar.setProgress(0);
        messageHandler.removeMessages(105);
        if (prepared) {
            showControls.setVisibility(View.VISIBLE);
        }
        messageHandler.sendEmptyMessageDelayed(105, 4000L);
    }

    /**
     * Playback starts as soon as the player is ready; hiding the progress view also lets
     * onTouchEvent toggle the controls.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        super.onPrepared(mp);
        mp.start();
        progressView.setVisibility(View.GONE);
    }

    /**
     * Hands the base class the layout's player_surface view.
     */
    @Override
    protected SurfaceView ensureToastHelper() {
        return (SurfaceView) findViewById(ResourceUtils.getInstance().getResId("id", "player_surface"));
    }

    @Override
    public void onBackPressed() {
        // The slide transition is the reverse of the one launch applies.
        finish();
        overridePendingTransition(ResourceUtils.getInstance().getResId("anim", "slide_in_left"), ResourceUtils.getInstance().getResId("anim", "slide_out_right"));
    }
}
