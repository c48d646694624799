/*
 * Wraps one MediaPlayer behind a private HandlerThread. Public commands only post messages, and
 * handleMsg runs them one at a time on that thread. Before each player call it checks a tracked
 * state, so a call made in the wrong state marks STATE_ERROR instead of reaching the player.
 * Player callbacks go to the listener Handler as codes 301 to 306, and query answers go back as
 * MSG_QUERY_DURATION or MSG_QUERY_POSITION carrying an Integer. The usual order is setDisplay and
 * setDataSource, then start(true); reset returns to IDLE, and release drops the player until a new
 * data source or display rebuilds it.
 */
package com.ss.android.sdk.minusscreen.control.video;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.SurfaceHolder;

import com.ss.android.common.util.Logger;
import com.ss.android.common.util.WeakHandler;

/**
 * 播放控制，使用单一线程管理播放，防止媒体控制指令乱序执行。
 *
 */
public class VideoPlayController implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, WeakHandler.HandlerCallback {

    private static final String TAG = "MediaPlayController";

    /**
     * Command codes for handler; MSG_QUERY_DURATION and MSG_QUERY_POSITION are also used as the
     * what of the replies sent to listener, so the listener must handle them next to 301 to 306.
     */
    static final int MSG_PLAY = 100;
    static final int MSG_PAUSE = 101;
    static final int MSG_RESET = 102;
    static final int MSG_RELEASE = 103;
    static final int MSG_PREPARE = 104;
    static final int MSG_STOP = 105;
    static final int MSG_SEEKTO = 106;
    static final int MSG_SET_DATASOURCE = 107;
    static final int MSG_QUERY_DURATION = 108;
    static final int MSG_QUERY_POSITION = 109;
    static final int MSG_SET_DISPLAY = 110;

    /**
     * Mirror of the MediaPlayer lifecycle kept by this class, because MediaPlayer does not expose
     * its own state; handleMsg checks it before each player call.
     */
    private static final int STATE_ERROR = 200;
    private static final int STATE_IDLE = 201;
    private static final int STATE_INITIALIZED = 202;
    private static final int STATE_PREPARING = 203;
    private static final int STATE_PREPARED = 205;
    private static final int STATE_STARTED = 206;
    private static final int STATE_PAUSED = 207;
    private static final int STATE_STOPPED = 208;
    private static final int STATE_COMPLETE = 209;

    private MediaPlayer player = null;
    /**
     * Written by handleMsg on handlerThread and by the MediaPlayer callbacks; getState and
     * isPlaying read it from the caller's thread.
     */
    private int state = STATE_IDLE;

    private HandlerThread handlerThread;
    private Handler handler;
    private Context context;
    /**
     * Nothing here changes it, so initPlayer always turns looping off and onCompletion moves to
     * STATE_COMPLETE.
     */
    private boolean mLooping = false;

    /**
     * 监听器，用来传递消息到其他线程
     */
    private Handler listener;

    public VideoPlayController(Context context, Handler listener) {
        this.context = context;
        this.listener = listener;
        // Every command runs on this one looper thread, so commands run in the order their
        // messages come due; handleMsg receives them through the WeakHandler callback.
        handlerThread = new HandlerThread("VideoManager");
        handlerThread.start();
        handler = new WeakHandler(handlerThread.getLooper(), this);
        // The first player is made on the caller's thread; after release, setDisplay,
        // setDataSource and handleMsg make the next one.
        initPlayer();
    }

    public void initPlayer() {
        // Does nothing while a player exists, so the repeated calls create at most one new player
        // after release; state is not touched, and it keeps the PREPARING value release left.
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setOnBufferingUpdateListener(this);
            player.setOnSeekCompleteListener(this);
            player.setOnInfoListener(this);
            player.setLooping(mLooping);
            player.setScreenOnWhilePlaying(true);
        }
    }

    /**
     * With requestFocus, PREPARE is posted at once and PLAY 50 ms later, so prepare runs first on
     * the single thread: from STATE_INITIALIZED the state goes PREPARED, then STARTED. From IDLE,
     * with no data source, PREPARE fails its check and sets ERROR, and the PLAY behind it fails as
     * well. Without requestFocus only PLAY is posted, which passes from PREPARED, PAUSED or
     * COMPLETE.
     */
    public void start(boolean requestFocus) {
        if (requestFocus) {
            requestAudioFocus();
            prepare();
            handler.sendEmptyMessageDelayed(MSG_PLAY, 50);
        } else {
            handler.sendEmptyMessageDelayed(MSG_PLAY, 50);
        }
    }

    private void requestAudioFocus() {
        if (context == null) {
            return;
        }
        AudioManager am = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested with no change listener, so focus loss is never reported back to this
        // class.
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
    }

    public void pause() {
        // Delayed by the same 50 ms as PLAY, so a play and a pause keep the order in which they
        // were called.
        handler.sendEmptyMessageDelayed(MSG_PAUSE, 50);
    }

    public void reset() {
        // Not delayed, so a PLAY or PAUSE posted in the last 50 ms is dropped; run after the reset
        // it would fail its state check and set STATE_ERROR.
        handler.removeMessages(MSG_PLAY);
        handler.removeMessages(MSG_PAUSE);
        handler.sendEmptyMessage(MSG_RESET);
    }

    public void release() {
        // Pending messages are not removed, so a PLAY or PAUSE that comes due after the release
        // finds player null and is dropped.
        handler.sendEmptyMessage(MSG_RELEASE);
    }

    public void prepare() {
        handler.sendEmptyMessage(MSG_PREPARE);
    }

    public void seekTo(int msec) {
        // msec is boxed into msg.obj and unboxed as Integer in handleMsg; the end of the seek is
        // reported only through code 306.
        handler.obtainMessage(MSG_SEEKTO, msec).sendToTarget();
    }

    public void setDisplay(SurfaceHolder sh) {
        initPlayer();
        handler.obtainMessage(MSG_SET_DISPLAY, sh).sendToTarget();
    }

    /**
     * 获取时长
     */
    public void queryDuration() {
        // The answer arrives later on listener as MSG_QUERY_DURATION with an Integer in obj, which
        // is 0 when the state has no duration.
        handler.obtainMessage(MSG_QUERY_DURATION).sendToTarget();
    }

    /**
     * 获取当前位置
     */
    public void queryPosition() {
        handler.obtainMessage(MSG_QUERY_POSITION).sendToTarget();
    }

    /**
     * Called on handlerThread. When player is null (after release), every message but a new data
     * source or display (which make a new player) is dropped, queries included, and nothing is
     * sent to listener.
     */
    public void handleMsg(Message msg) {
        // Set by any command whose state check fails; after the switch it moves the state to
        // STATE_ERROR.
        boolean error = false;
        if (msg.what == MSG_SET_DATASOURCE || msg.what == MSG_SET_DISPLAY) {
            initPlayer();
        }
        if (player != null) {
            switch (msg.what) {
                case MSG_PLAY:
                    // PLAY is allowed after prepare, while playing, paused or complete; from IDLE,
                    // INITIALIZED or ERROR it fails.
                    if (state == STATE_PREPARED || state == STATE_STARTED ||
                            state == STATE_PAUSED || state == STATE_COMPLETE) {
                        player.start();
                        state = STATE_STARTED;
                    } else {
                        error = true;
                    }
                    break;
                case MSG_PAUSE:
                    if (state == STATE_STARTED || state == STATE_PAUSED ||
                            state == STATE_COMPLETE) {
                        player.pause();
                        state = STATE_PAUSED;
                    } else {
                        error = true;
                    }
                    break;
                case MSG_RESET:
                    player.reset();
                    state = STATE_IDLE;
                    break;
                case MSG_RELEASE:
                    player.release();
                    // The state becomes PREPARING, not IDLE. That value still passes the
                    // SET_DATASOURCE check, so setDataSource after release works on the new
                    // player.
                    state = STATE_PREPARING;
                    player = null;
                    break;
                case MSG_PREPARE:
                    // player.prepare() blocks, so the media loads on handlerThread and later
                    // commands wait behind it; a thrown exception counts as an error.
                    if (state == STATE_INITIALIZED || state == STATE_STOPPED) {
                        try {
                            player.prepare();
                            state = STATE_PREPARED;
                        } catch (Exception e) {
                            e.printStackTrace();
                            error = true;
                        }
                    } else {
                        error = true;
                    }
                    break;
                case MSG_STOP:
                    if (state == STATE_PREPARED || state == STATE_STARTED
                            || state == STATE_STOPPED || state == STATE_PAUSED ||
                            state == STATE_COMPLETE) {
                        player.stop();
                        state = STATE_STOPPED;
                    } else {
                        error = true;
                    }
                    break;
                case MSG_SEEKTO:
                    if (state == STATE_PREPARED || state == STATE_STARTED ||
                            state == STATE_PAUSED || state == STATE_COMPLETE) {
                        player.seekTo((Integer) msg.obj);
                    } else {
                        error = true;
                    }
                    break;
                case MSG_SET_DATASOURCE:
                    // Accepts IDLE or the PREPARING value left by release. A failing setDataSource
                    // only prints the trace, so the state stays where it was and the next PREPARE
                    // fails its check.
                    if (state == STATE_IDLE || state == STATE_PREPARING) {
                        try {
                            player.setDataSource((String) msg.obj);
                            state = STATE_INITIALIZED;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        error = true;
                    }
                    break;
                case MSG_QUERY_DURATION:
                    int duration = 0;
                    // Example: after a successful prepare the reply holds the real duration, but
                    // in IDLE, INITIALIZED or ERROR it holds 0.
                    if (state == STATE_PREPARED
                            || state == STATE_STARTED
                            || state == STATE_PAUSED
                            || state == STATE_STOPPED
                            || state == STATE_COMPLETE) {
                        duration = player.getDuration();
                    }
                    sendToListener(MSG_QUERY_DURATION, duration);
                    break;
                case MSG_QUERY_POSITION:
                    int position = 0;
                    // The position is read in every state except PREPARING and ERROR, including
                    // IDLE and INITIALIZED; a reply is sent either way while a player exists.
                    if (state != STATE_PREPARING && state != STATE_ERROR) {
                        position = player.getCurrentPosition();
                    }
                    sendToListener(MSG_QUERY_POSITION, position);
                    break;
                case MSG_SET_DISPLAY:
                    try {
                        // Display failures are only logged and leave the state as it is, so they
                        // do not block later playback commands.
                        SurfaceHolder sh = (SurfaceHolder) msg.obj;
                        player.setDisplay(sh);
                    } catch (Exception e) {
                        Logger.e(TAG, e.getMessage());
                    }
                    break;
                default:
                    break;
            }
        }
        if (error) {
            Logger.e(TAG, "Cause error at state " + msg.what + " currentState: " + state);
            // From here on, only RESET (to IDLE) or RELEASE (to PREPARING) change the state again;
            // every checked command fails, and the queries answer 0.
            state = STATE_ERROR;
        }
    }

    /**
     * The int is boxed into obj; without a listener the answers are dropped.
     */
    private void sendToListener(int what, Object obj) {
        if (listener != null) {
            listener.obtainMessage(what, obj).sendToTarget();
        }
    }

    public int getState() {
        return state;
    }

    public void setDataSource(String url) {
        initPlayer();
        handler.obtainMessage(MSG_SET_DATASOURCE, url).sendToTarget();
    }

    public boolean isPlaying() {
        // True only in STATE_STARTED; PREPARED, PAUSED and COMPLETE count as not playing.
        return state != STATE_ERROR && state == STATE_STARTED;
    }

    public void onBufferingUpdate(MediaPlayer arg0, int percent) {
        if (listener != null) {// 缓冲百分比
            // The percent goes in obj as an Integer under code 301.
            listener.obtainMessage(301, percent)
                    .sendToTarget();
        }
    }

    public void onCompletion(MediaPlayer arg0) {// 播放器播放信息
        // When looping, the state stays STARTED, so PLAY and PAUSE keep passing their checks. An
        // error stays, so no later command runs on the failed player.
        if (state != STATE_ERROR) {
            state = mLooping ? STATE_STARTED : STATE_COMPLETE;
        }
        if (listener != null) {
            listener.obtainMessage(302).sendToTarget();
        }
    }

    public boolean onError(MediaPlayer arg0, int what, int extra) {// 播放器遇到错误
        state = STATE_ERROR;
        if (listener != null) {
            // what and extra travel in arg1 and arg2 under code 303.
            listener.obtainMessage(303, what, extra).sendToTarget();
        }
        // Returning false makes MediaPlayer also call onCompletion, which keeps ERROR.
        return false;
    }

    public boolean onInfo(MediaPlayer arg0, int what, int extra) {
        if (listener != null) {
            // The info what and extra travel in arg1 and arg2 under code 304.
            listener.obtainMessage(304, what, extra).sendToTarget();
        }
        return false;
    }

    public void onPrepared(MediaPlayer arg0) {
        if (listener != null) {
            // Code 305 is forwarded with no data.
            listener.sendEmptyMessage(305);
        }
    }

    public void onSeekComplete(MediaPlayer arg0) {
        if (listener != null) {
            // Code 306 marks the end of a seek posted by seekTo.
            listener.sendEmptyMessage(306);
        }
    }

}
