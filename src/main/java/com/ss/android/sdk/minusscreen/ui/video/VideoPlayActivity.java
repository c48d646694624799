/*
 * Plays a video in a SurfaceView through a MediaPlayer, choosing among several candidate sources
 * fetched from a JSON endpoint and falling back from one to the next when a source fails.
 * FetchVideoInfoThread fills videoSources and posts code 100 or 101 to messageHandler. handleMsg
 * passes each message to dispatchMessage, which starts a ResolveUrlThread for the source at
 * sourceIndex. That thread follows redirects with resolveFinalUrl and posts 102 with the final URL
 * or 103 on failure. 102 leads through play and setDataSource to prepareAsync and then onPrepared,
 * while 103 reports feedback and moves on to the next source. initPlayer has to run before any
 * playback or layout call, because it creates the player, the surface holder and the screen bounds
 * that those calls use.
 */
package com.ss.android.sdk.minusscreen.ui.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.ss.android.common.JsonApiThread;
import com.ss.android.common.util.BaseUrls;
import com.ss.android.common.util.Logger;
import com.ss.android.common.util.NetworkUtils;
import com.ss.android.common.util.ResourceUtils;
import com.ss.android.common.util.StringUtils;
import com.ss.android.common.util.ToastUtils;
import com.ss.android.common.util.WeakHandler;
import com.ss.android.sdk.article.base.activity.SSActivity;
import com.ss.android.sdk.article.base.util.AppUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply the SurfaceView and drive playback through the protected start, pause and
 * seekTo helpers. Message codes 100 to 103 link the background threads to dispatchMessage.
 */
public abstract class VideoPlayActivity extends SSActivity
    implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener, WeakHandler.HandlerCallback {
    /**
     * Resolves one source URL off the main thread and reports the result to the handler as a
     * message: 102 carrying the final URL, or 103 when StringUtils.isEmpty judges the result
     * empty. That covers both the "" and the null failure results of resolveFinalUrl.
     */
    protected static class ResolveUrlThread extends Thread {
        private final Handler handler;
        private HashMap<String, String> headers;
        private String url;

        public ResolveUrlThread(Handler handler, String url, HashMap<String, String> headers) {
            this.handler = handler;
            this.url = url;
            this.headers = headers;
        }

        public void run() {
            Logger.d("video_url", "url=" + this.url);
            String resolvedUrl = VideoPlayActivity.resolveFinalUrl(this.url, headers);
            Logger.d("video_url", "new_url=" + resolvedUrl);
            Message message = this.handler.obtainMessage();
            if(StringUtils.isEmpty(resolvedUrl)) {
                message.what = 103;
            } else {
                message.what = 102;
                message.obj = resolvedUrl;
            }

            this.handler.sendMessage(message);
        }
    }

    /**
     * Posts a feedback form about a video or source that could not be played, with the network
     * access type, video id, format, url and site. Every Throwable is swallowed, so a report can
     * fail without any visible effect.
     */
    protected static class ReportFeedbackTask extends JsonApiThread {
        private String url;
        private String format;
        private String site;
        private Context context;
        private long articleVideoId;
        public ReportFeedbackTask(Context context, String url, String format, String site, long articleVideoId) {
            super(true);
            // Only the application context is kept, so the running task holds no reference to the
            // activity itself.
            this.context = context.getApplicationContext();
            this.url = url;
            this.format = format;
            this.site = site;
            this.articleVideoId = articleVideoId;
        }

        public void run() {
            try {
                String access = NetworkUtils.getNetworkAccessType(this.context);
                ArrayList params = new ArrayList();
                params.add(new BasicNameValuePair("access", access));
                params.add(new BasicNameValuePair("article_video_id", String.valueOf(this.articleVideoId)));
                params.add(new BasicNameValuePair("format", this.format));
                params.add(new BasicNameValuePair("url", this.url));
                params.add(new BasicNameValuePair("site", this.site));
                NetworkUtils.executePost(20480, BaseUrls.getHost() + "/feedback/1/article_video/", params);
            } catch (Throwable e) {
                ;
            }

        }
    }

    /**
     * One playable candidate taken from the fetched data array. Its format is always "mp4" or
     * "3gp", because FetchVideoInfoThread drops every other entry, and headers holds the item's
     * optional per-request headers.
     */
    protected class VideoSource {
        public String site;
        public String format;
        public String url;
        HashMap<String, String> headers = new HashMap<>();
    }

    protected WeakHandler messageHandler = new WeakHandler(this);
    /**
     * Gates every player call in the helpers below. It is false from each play call until
     * onPrepared for that source.
     */
    protected boolean prepared = false;
    /**
     * Records in onPause whether playback was running, so that onResume can restart it.
     */
    private boolean wasPlaying = false;
    /**
     * Lets onResume skip its start-then-pause step on the very first resume, when no source has
     * been prepared yet.
     */
    private boolean firstResume = true;
    /**
     * Screen dimensions are read once in initPlayer. setFullscreen swaps them to get the landscape
     * bounds.
     */
    private int screenWidth;
    private int screenHeight;
    private int videoWidth;
    private int videoHeight;
    /**
     * Bounds that layoutVideo fits the video into. They start at the screen size, which matches
     * setFullscreen(true).
     */
    private int targetWidth;
    private int targetHeight;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    protected MediaPlayer mediaPlayer;

    protected List<VideoSource> videoSources = new ArrayList<VideoSource>();
    /**
     * Index of the source now being resolved or played. Only code 103 advances it, and once it
     * reaches videoSources.size() no source is left to try.
     */
    protected int sourceIndex = 0;
    /**
     * Stays -1 until a successful fetch sets it from "video_id". It is sent with every feedback
     * report.
     */
    protected long videoId = -1;
    protected String videoUrl;
    /**
     * Called once, from initPlayer, to get the SurfaceView the video is drawn on.
     */
    abstract protected SurfaceView ensureToastHelper();

    /**
     * Registers this activity for all four player callbacks and attaches the surface holder. Any
     * error in the early setDisplay call is ignored, because surfaceCallback attaches the player
     * again when the surface changes.
     */
    protected void initPlayer() {
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setOnPreparedListener(this);
        this.mediaPlayer.setOnVideoSizeChangedListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnErrorListener(this);
        this.mediaPlayer.setScreenOnWhilePlaying(true);
        this.surfaceView = this.ensureToastHelper();
        this.surfaceHolder = this.surfaceView.getHolder();
        this.surfaceHolder.addCallback(this.surfaceCallback);

        try {
            this.surfaceHolder.setType(3);
            this.mediaPlayer.setDisplay(this.surfaceHolder);
        } catch (Exception e) {
            ;
        }

        Display display = this.getWindowManager().getDefaultDisplay();
        this.screenWidth = display.getWidth();
        this.screenHeight = display.getHeight();
        this.targetWidth = this.screenWidth;
        this.targetHeight = this.screenHeight;
    }

    protected void play(String path) {
        // This is cleared so that start, pause, seekTo and the getters ignore the player until
        // onPrepared runs for the new source.
        this.prepared = false;
        if(path.startsWith("file://")) {
            path = path.substring("file://".length());
        }

        this.setDataSource(path);
    }

    private void setDataSource(String path) {
        // reset returns a player used for an earlier source to its idle state, which setDataSource
        // requires. When setDataSource throws, the method returns early, so prepared stays false
        // and no message is posted.
        this.mediaPlayer.reset();

        try {
            this.mediaPlayer.setDataSource(path);
        } catch (Exception e) {
            return;
        }

        this.mediaPlayer.prepareAsync();
    }

    // Follows up to 10 redirects by hand; returns the final URL, "" when no connection
    // could be opened, or null on any other failure.
    protected static String resolveFinalUrl(String url, HashMap<String, String> headers) {
        HttpURLConnection connection = null;
        String referer = "";
        String userAgent = "";
        // Referer and User-Agent are pulled out of the headers so they can be set again on every
        // hop. The remaining entries go only into extraHeaders.
        Map<String, String> extraHeaders = new HashMap<>();
        if(headers != null) {
            referer = headers.get("Referer");
            userAgent = headers.get("User-Agent");
            extraHeaders.putAll(headers);
            if(!StringUtils.isEmpty(referer)) {
                extraHeaders.remove("Referer");
            }

            if(!StringUtils.isEmpty(userAgent)) {
                extraHeaders.remove("User-Agent");
            }
        }

        // Each pass makes one request, so at most ten requests are made. A redirect answered on
        // the last pass ends the loop and the method returns null.
        int maxRedirects = 10;
        int remaining = maxRedirects;
        while(remaining > 0) {
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                if(connection == null) {
                    return "";
                }

                connection.addRequestProperty("Cache-Control", "no-cache");
                if(!StringUtils.isEmpty(referer)) {
                    connection.setRequestProperty("Referer", referer);
                }

                if(!StringUtils.isEmpty(userAgent)) {
                    connection.setRequestProperty("User-Agent", userAgent);
                }

                // Extra headers are only sent with the first request
                if(remaining == maxRedirects && extraHeaders != null) {
                    for(String key : extraHeaders.keySet()) {
                        connection.addRequestProperty(key, extraHeaders.get(key));
                    }
                }

                connection.setDefaultUseCaches(false);
                // Automatic redirects are off, so each Location header comes back here and is
                // rewritten, and Referer and User-Agent are applied again to every hop.
                connection.setInstanceFollowRedirects(false);
                connection.connect();
                int responseCode = connection.getResponseCode();
                if(responseCode == 200) {
                    return url;
                }

                // Any status other than 200, 301, 302 or 307 counts as a failure, 303 included.
                if(responseCode == 301 || responseCode == 302 || responseCode == 307) {
                    String previousUrl = url;
                    url = connection.getHeaderField("Location");
                    if(StringUtils.isEmpty(url)) {
                        return null;
                    }

                    if(url.startsWith("/")) {
                        url = new URL(new URL(previousUrl), url).toString();
                    } else if(!AppUtil.isHttpUrl(url)) {
                        int lastSlash = previousUrl.lastIndexOf(47);
                        if(lastSlash >= 0) {
                            url = previousUrl.substring(0, lastSlash + 1) + url;
                        } else {
                            url = previousUrl + "/" + url;
                        }
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                return null;
            } finally {
                // Runs on every pass, including the ones that return, so each hop's connection is
                // closed.
                if(connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }

            --remaining;
        }

        return null;
    }

    /**
     * The isPlaying checks keep start and pause from being called on a player that is already in
     * the requested state.
     */
    protected void start() {
        if(this.prepared && this.mediaPlayer.isPlaying() == false) {
            this.mediaPlayer.start();
        }

    }

    protected void pause() {
        if(this.prepared && this.mediaPlayer.isPlaying() == true) {
            this.mediaPlayer.pause();
        }

    }

    /**
     * The getters return 0 or false before onPrepared, and also after onDestroy has released the
     * player and set it to null.
     */
    protected long getCurrentPosition() {
        return this.prepared && this.mediaPlayer != null?(long)this.mediaPlayer.getCurrentPosition():0L;
    }

    protected long getDuration() {
        return this.prepared && this.mediaPlayer != null?(long)this.mediaPlayer.getDuration():0L;
    }

    protected boolean isPlaying() {
        return this.prepared && this.mediaPlayer != null?this.mediaPlayer.isPlaying():false;
    }

    protected void seekTo(long position) {
        if(this.prepared && this.mediaPlayer != null) {
            // The position is cast to int, the type that MediaPlayer.seekTo takes.
            this.mediaPlayer.seekTo((int)position);
        }

    }

    // true lays the video out for portrait and leaves fullscreen; false swaps the bounds and enters fullscreen
    protected void setFullscreen(boolean portrait) {
        // For example, with a 720x1280 screen the portrait target is 720x1280 and the landscape
        // target is 1280x720. layoutVideo then rescales the surface to the new bounds.
        if(portrait) {
            this.targetWidth = this.screenWidth;
            this.targetHeight = this.screenHeight;
            this.getWindow().clearFlags(1024);
        } else {
            this.targetWidth = this.screenHeight;
            this.targetHeight = this.screenWidth;
            this.getWindow().addFlags(1024);
        }

        this.layoutVideo();
    }

    protected void onResume() {
        super.onResume();
        // If playback was running at pause time, it restarts. Otherwise, on a later resume of a
        // prepared player, the player starts and is then paused by a runnable posted to the
        // surface view, so it ends up paused again.
        if(this.mediaPlayer != null) {
            if(this.wasPlaying) {
                this.mediaPlayer.start();
                this.wasPlaying = false;
            } else if(!this.firstResume && this.prepared) {
                this.mediaPlayer.start();
                this.surfaceView.post(new Runnable() {
                    public void run() {
                        VideoPlayActivity.this.mediaPlayer.pause();
                    }
                });
            }
        }

        this.firstResume = false;
    }

    protected void onPause() {
        super.onPause();
        // Only a prepared player is queried, so wasPlaying stays false while a source is still
        // loading.
        if(this.mediaPlayer != null && this.prepared) {
            this.wasPlaying = this.mediaPlayer.isPlaying();
            this.mediaPlayer.pause();
        }

    }

    protected void onDestroy() {
        super.onDestroy();
        if(this.mediaPlayer != null) {
            // The field is set to null after release so that the null-checking getters and seekTo
            // stop using the released player.
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }

    }

    public void handleMsg(Message message) {
        // Messages that arrive after the view stops being valid are dropped. obj is passed on only
        // when it is a String, which only a 102 message carries.
        if(!this.isViewValid()) {
            return;
        }

        if(message.obj != null && message.obj instanceof String) {
            this.dispatchMessage(message.what, (String)message.obj);
        } else {
            this.dispatchMessage(message.what, (String)null);
        }
    }

    protected void dispatchMessage(int what, String resolvedUrl) {
        if(!this.isViewValid()) {
            return;
        }

        // The network check comes before any code is handled. Without a network connection, even a
        // resolved 102 URL is dropped: the user gets a network error toast and the activity backs
        // out.
        if(NetworkUtils.isNetworkAvailable(this)) {
            switch(what) {
                case 100:
                    // The fetch succeeded. The list can still be empty when every item had an
                    // unsupported format, and that case is reported with videoUrl and ends the
                    // activity.
                    if(this.videoSources.size() > this.sourceIndex) {
                        VideoSource source = this.videoSources.get(this.sourceIndex);
                        new ResolveUrlThread(this.messageHandler, source.url, source.headers).start();
                    } else {
                        (new ReportFeedbackTask(this,
                                this.videoUrl,
                                "",
                                "",
                                this.videoId)).execute();
                        ToastUtils.showToast(this,
                                ResourceUtils.getInstance().getIdentifier("string", "media_data_error"));
                        this.onBackPressed();
                    }
                    break;
                // The fetch failed, the response was empty, or the response was not a success.
                case 101:
                    (new ReportFeedbackTask(this,
                            this.videoUrl,
                            "",
                            "",
                            this.videoId)).execute();
                    ToastUtils.showToast(this, ResourceUtils.getInstance().getIdentifier("string", "media_data_error"));
                    this.onBackPressed();
                    break;
                case 102:
                    this.play(resolvedUrl);
                    break;
                case 103:
                    // Reports the failed source's own url, format and site, with videoUrl as the
                    // fallback, and then tries the next source. For example, with 3 sources, a
                    // failure at index 2 moves the index to 3, which equals the size, so the error
                    // toast is shown and the activity backs out.
                    String failedUrl = this.videoUrl;
                    String failedFormat = "";
                    String failedSite = "";
                    if(this.videoSources.size() > this.sourceIndex) {
                        VideoSource failedSource = this.videoSources.get(this.sourceIndex);
                        failedUrl = failedSource.url;
                        failedFormat = failedSource.format;
                        failedSite = failedSource.site;
                    }

                    (new ReportFeedbackTask(this, failedUrl, failedFormat, failedSite, this.videoId)).execute();
                    ++this.sourceIndex;
                    if(this.videoSources.size() > this.sourceIndex) {
                        VideoSource nextSource = this.videoSources.get(this.sourceIndex);
                        new ResolveUrlThread(this.messageHandler, nextSource.url, nextSource.headers).start();
                    } else {
                        ToastUtils.showToast(this,
                                ResourceUtils.getInstance().getIdentifier("string", "media_data_error"));
                        this.onBackPressed();
                    }
                    break;
                default:
                    break;
            }
        } else {
            ToastUtils.showToast(this, ResourceUtils.getInstance().getIdentifier("string", "media_network_error"));
            this.onBackPressed();
        }

    }

    /**
     * Downloads the source list on a background thread and fills videoId and videoSources before
     * it posts its message, so dispatchMessage sees a complete list. Any Throwable, including a
     * JSON parse error, results in code 101.
     */
    protected class FetchVideoInfoThread extends Thread {
        private String url;

        public FetchVideoInfoThread(String url) {
            this.url = url;
        }

        public void run() {
            Message message = VideoPlayActivity.this.messageHandler.obtainMessage();

            try {
                String response = NetworkUtils.executeGet(30720, this.url);
                if(StringUtils.isEmpty(response)) {
                    message.what = 101;
                } else {
                    JSONObject json = new JSONObject(response);
                    if("success".equals(json.optString("message"))) {
                        VideoPlayActivity.this.videoId = json.optLong("video_id", -1L);
                        JSONArray data = json.getJSONArray("data");
                        int count = data.length();
                        // If count is positive but every item is filtered out, the thread still
                        // posts 100, and the empty list is handled by code 100's fallback branch.
                        if(count > 0) {
                            for(int index = 0; index < count; ++index) {
                                JSONObject item = data.getJSONObject(index);
                                VideoPlayActivity.VideoSource source = VideoPlayActivity.this.new VideoSource();
                                source.url = item.optString("url");

                                JSONObject headers = item.optJSONObject("headers");
                                if(headers != null){
                                    // An exception here stops copying the remaining headers but
                                    // keeps the ones already copied, and the source is still
                                    // added.
                                    try {
                                        Iterator<?> keys = headers.keys();
                                        while (keys.hasNext()) {
                                            String key = (String) keys.next();
                                            String val = headers.getString(key);
                                            source.headers.put(key, val);
                                        }
                                    } catch (Exception e) {
                                    }
                                }

                                source.site = item.optString("site", "");
                                String format = item.optString("format");
                                // Only mp4 and 3gp entries become sources. Any other format is
                                // skipped even when its url is present.
                                if("mp4".equals(format) || "3gp".equals(format)) {
                                    source.format = format;
                                    VideoPlayActivity.this.videoSources.add(source);
                                }
                            }

                            message.what = 100;
                        } else {
                            message.what = 101;
                        }
                    } else {
                        message.what = 101;
                    }
                }
            } catch (Throwable e) {
                message.what = 101;
            }

            VideoPlayActivity.this.messageHandler.sendMessage(message);
        }
    }

    /**
     * On every surface change the player is attached to the holder again. Any Throwable from that
     * call is dropped.
     */
    protected final SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            holder.setType(3);

            try {
                VideoPlayActivity.this.mediaPlayer.setDisplay(holder);
            } catch (Throwable e) {
                ;
            }
        }

        public void surfaceCreated(SurfaceHolder holder) {
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    };

    public void onPrepared(MediaPlayer player) {
        // Only marks the player ready. Playback starts only when start is called later.
        this.prepared = true;
    }

    public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
        // Stores the reported size and fits the surface to the current target bounds.
        this.videoWidth = width;
        this.videoHeight = height;
        this.layoutVideo();
    }

    // Scales the surface to fit the target bounds while keeping the video's aspect ratio
    private void layoutVideo() {
        // For example, with a 720x1280 target and a 1280x720 video, the first branch gives a width
        // of 720 and a height of 720*720/1280 = 405. With a 1280x720 target and a 640x480 video,
        // the height 1280*480/640 = 960 exceeds 720, so the result becomes 960x720. Nothing
        // changes while either video dimension is still 0.
        int height = 0;
        int width = 0;
        if(this.videoWidth != 0 && this.videoHeight != 0) {
            if(this.videoWidth >= this.targetWidth) {
                width = this.targetWidth;
                height = this.targetWidth * this.videoHeight / this.videoWidth;
                if(height > this.targetHeight) {
                    height = this.targetHeight;
                    width = this.targetHeight * this.videoWidth / this.videoHeight;
                }
            } else {
                height = this.targetWidth * this.videoHeight / this.videoWidth;
                if(height > this.targetHeight) {
                    height = this.targetHeight;
                    width = this.targetHeight * this.videoWidth / this.videoHeight;
                } else {
                    width = this.targetWidth;
                }
            }

            // setFixedSize sets the surface buffer size, and the layout params resize the view to
            // the same dimensions.
            this.surfaceHolder.setFixedSize(width, height);
            ViewGroup.LayoutParams layoutParams = this.surfaceView.getLayoutParams();
            layoutParams.width = width;
            layoutParams.height = height;
            this.surfaceView.setLayoutParams(layoutParams);
            this.surfaceView.invalidate();
        }
    }
}
