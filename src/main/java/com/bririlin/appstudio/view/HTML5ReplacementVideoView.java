/*
 * Plays a video natively in place of an HTML5 video element on an issue page, configured from a
 * JSON string. The constructor parses size, position, flags and source, and scales coordinates to
 * the web view's current size. Callers drive it through notifyWillAppear, notifyPlay and
 * notifyWillDisappear. The playback position is stored in SharedPreferences under a hash of config
 * and resource path, so a resume survives the view being recreated. The listener has to be set
 * before autoplay, start or completion, since those paths call it directly.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.util.SharedPreferencesHelper;

import java.io.File;
import java.net.URLDecoder;

import org.json.JSONObject;
import org.json.JSONTokener;

public class HTML5ReplacementVideoView extends AppStudioVideoView implements InteractiveView {
    private static final String TAG = HTML5ReplacementVideoView.class.getSimpleName();
    /**
     * Subtracted whenever a position is stored, so resumed playback repeats the last three
     * seconds.
     */
    private static final int VIDEO_POSITION_ROLLBACK_MS = 3000;
    private boolean fullscreen = false;
    /**
     * Set on natural completion so that notifyWillDisappear does not overwrite the reset position
     * with the end position.
     */
    private boolean completed = false;
    private String unresolvedSrc;
    private String id;
    /**
     * Preferences key for the cached position. Two views with the same config string and resource
     * path share one cached position.
     */
    private final String cacheHash;

    private OnHTML5ReplacementVideoListener listener;

    public interface OnHTML5ReplacementVideoListener {
        void onAutoPlay();
        void onVideoStart(String path);
        void onVideoCompletion();
    }

    /**
     * Parses the JSON configuration and builds the view.
     */
    public HTML5ReplacementVideoView(Context context, AppStudioWebView webView, String configJSON, Integer rollbackOriginX, Integer rollbackOriginY, String issueResourcePath) {
        super(context);

        setVisibility(View.INVISIBLE);
        setBackgroundColor(Color.TRANSPARENT);

        try {
            // Use Base JSON + Resource Path as unique hash
            this.cacheHash = Integer.toString((configJSON + issueResourcePath).hashCode());

            // Missing width, height or src makes the JSON getters throw. That, like any other
            // failure here, is rethrown as a RuntimeException, so construction either fully
            // succeeds or fails.
            JSONObject jsonObject = (JSONObject) new JSONTokener(configJSON).nextValue();

            configuredWidth = jsonObject.getInt("width");
            configuredHeight = jsonObject.getInt("height");

            // Rollback Coordinates
            if (rollbackOriginX != null) {
                configuredX = rollbackOriginX;
            } else if (jsonObject.has("x")) {
                configuredX = jsonObject.getInt("x");
            }

            if (rollbackOriginY != null) {
                configuredY = rollbackOriginY;
            } else if (jsonObject.has("y")) {
                configuredY = jsonObject.getInt("y");
            }

            if (jsonObject.has("innerHeight")) {
                int innerHeight = jsonObject.getInt("innerHeight");
                int currentHeight = webView.getHeight();
                // Scales from the page's layout height to the web view's actual height,
                // multiplying before dividing to keep integer precision. For example, y=100,
                // height=200, innerHeight=1000 on a 2000-pixel view gives y=200 and height=400.
                configuredY = configuredY * currentHeight / innerHeight;
                configuredHeight = configuredHeight * currentHeight / innerHeight;
            }

            Integer originalPageWdith = webView.getOriginalPageWidth();
            if (originalPageWdith != null) {
                int currentWidth = webView.getWidth();
                // Same scaling horizontally against the original page width. It applies only when
                // the web view reports one.
                configuredX = configuredX * currentWidth / originalPageWdith;
                configuredWidth = configuredWidth * currentWidth / originalPageWdith;
            }

            // Advanced Parameters
            if (jsonObject.has("fullscreen")) {
                fullscreen = jsonObject.getBoolean("fullscreen");
            }

            if (jsonObject.has("autoplay")) {
                autoplay = jsonObject.getBoolean("autoplay");
            }

            if (jsonObject.has("controls")) {
                boolean controls = jsonObject.getBoolean("controls");
                if (controls) {
                    // Configure the Video View for Media Controls
                    // Inject Into Activity at this point
                    configureForControls();
                }
            }

            if (jsonObject.has("loop")) {
                loop = jsonObject.getBoolean("loop");
            }

            if (jsonObject.has("hasPoster")) {
                hasPoster = jsonObject.getBoolean("hasPoster");
            }

            setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Completion resets the cache: storing 0 saves -3000, which seekToPosition
                    // ignores, so the next play starts from the beginning.
                    setCachePlaybackPosition(0);
                    if (loop) {
                        start();
                    } else {
                        completed = true;
                        listener.onVideoCompletion();
                        // The view stays visible after completion only for an autoplay video
                        // without a poster.
                        if (hasPoster || !autoplay) {
                            HTML5ReplacementVideoView.this.setVisibility(View.GONE);
                        }
                        trackPlayVideoEvent();
                    }
                }
            });

            // Player properties
            unresolvedSrc = URLDecoder.decode(jsonObject.getString("src"), "UTF-8");

            if (unresolvedSrc.startsWith("http")) {
                videoUrl = unresolvedSrc;
            } else {
                videoUrl = "file://" + issueResourcePath + File.separator + unresolvedSrc;
            }

            if (jsonObject.has("id")) {
                id  = jsonObject.getString("id");
            }

        } catch (Exception e) {
            throw new RuntimeException("Failed to parse Video configuration.", e);
        }
    }

    /**
     * Basic Constructor that parses file path and JSON config only
     */
    public HTML5ReplacementVideoView(Context context, AppStudioWebView webView, String configJSON, String issueResourcePath) {
        this(context, webView, configJSON, null, null, issueResourcePath);
    }

    public String getUnresolvedSrc() {
        return unresolvedSrc;
    }

    /**
     * When either dimension is smaller than the configured one, both are replaced together. A
     * 640x360 view given 800x300 therefore becomes 800x300.
     */
    public void setBounds(int coorX, int coorY, int wdith, int height) {
        configuredX = coorX;
        configuredY = coorY;

        // Only shrink the configured size, never enlarge it
        if (wdith < configuredWidth || height < configuredHeight) {
            configuredWidth = wdith;
            configuredHeight = height;
        }
    }

    public void setOnVideoCompletionListener(OnHTML5ReplacementVideoListener listener) {
        this.listener = listener;
    }

    private void configureForControls() {
        // Media Controls
        AppStudioCore appStudioCore = AppStudioCore.getInstance();
        // Without an anchor, no controller is created and touches reach the view as usual.
        final View anchorView = appStudioCore.getMediaControllerAnchor();
        if (anchorView != null) {
            final MediaController mediaController = new MediaController(anchorView.getContext());
            mediaController.setMediaPlayer(HTML5ReplacementVideoView.this);
            mediaController.setAnchorView(anchorView);

            GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
                public boolean onSingleTapConfirmed(MotionEvent event) {
                    mediaController.show();
                    return true;
                }
            };

            final GestureDetector gestureDetector = new GestureDetector(simpleOnGestureListener);
            // Every touch is consumed, so single taps open the controller and nothing beneath the
            // video receives them.
            HTML5ReplacementVideoView.this.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            });
        }
    }

    @Override
    public void notifyWillAppear() {
        // Playback is not started here; the listener decides when to call notifyPlay.
        if (autoplay()) {
            listener.onAutoPlay();
        }
    }

    public void notifyPlay() {
        post(new Runnable() {
            @Override
            public void run() {
                // Show this Video View
                setVisibility(View.VISIBLE);
            }
        });

        // The visibility runnable is queued first, so setPathAndStart normally sees VISIBLE. If
        // the view was hidden in the meantime, the start is skipped.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                completed = false;
                setPathAndStart();
                startTime = System.currentTimeMillis();
            }
        }, 1);
    }

    @Override
    public void notifyWillDisappear() {
        // Store the current position as cache, unless playback completed and already reset it
        if (!completed) {
            // The current position is read before the delayed hide, while the player still holds
            // it.
            setCachePlaybackPosition(getCurrentPosition());
        }

        // Captured now because the player may have changed state by the time the delayed runnable
        // runs.
        final boolean isPlaying = isPlaying();

        // Hide the view and stop playback after a short delay
        postDelayed(new Runnable() {
            // Stops playback only if the video was playing when the disappear notice arrived.
            public void run() {
                setVisibility(View.GONE);
                if (isPlaying) {
                    stopPlayback();
                }
            }
        }, 100);
    }

    public void setPathAndStart() {
        // Delayed when this Video View might already be hidden
        if (getVisibility() == View.VISIBLE) {
            // Seek To
            int position = getCachePlaybackPosition();

            // SetVideoPath and SeekTo + Start
            if (requiresNetwork()) {
                // When offline, notifyDisconnected runs instead and nothing starts; the listener
                // is not told of a start.
                boolean connected = AppStudioCore.getInstance().isConnected();
                if (connected) {
                    Uri uri = Uri.parse(videoUrl);
                    setVideoURI(uri);
                    seekToPosition(position);
                    start();

                    listener.onVideoStart(videoUrl);
                } else {
                    notifyDisconnected();
                }
            } else {
                // Local files skip the connectivity check. Seek is issued before start so playback
                // resumes at the cached position.
                setVideoPath(videoUrl);
                seekToPosition(position);
                start();

                listener.onVideoStart(videoUrl);
            }
        }
    }

    /**
     * Zero and the negative values left by the rollback, such as -3000 after completion or -1500
     * for a video stopped at 1.5 s, start from the beginning.
     */
    private void seekToPosition(int position) {
        if (position > 0) {
            // Only seek to a valid position
            seekTo(position);
        }
    }

    public String getVideoId() {
        return id;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public AbsoluteLayout.LayoutParams getContainerLayoutParams() {
        // Places the container at the scaled configured position and size inside an
        // AbsoluteLayout.
        return new AbsoluteLayout.LayoutParams(getConfiguredWidth(), getConfiguredHeight(), getConfiguredX(), getConfiguredY());
    }

    public RelativeLayout.LayoutParams getVideoViewLayoutParams() {
        // Width follows the configured width, and the height wraps the video so it stays centered
        // in its container.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(getConfiguredWidth(), RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        return layoutParams;
    }

    protected void setCachePlaybackPosition(int positionMs) {
        // Rollback position slightly.
        SharedPreferences preferences = SharedPreferencesHelper.getVideoCachePreferences(getContext());
        SharedPreferences.Editor editor = preferences.edit();
        // commit() writes synchronously, so the position is stored before the view is hidden or
        // stopped.
        editor.putInt(cacheHash, positionMs - VIDEO_POSITION_ROLLBACK_MS);
        editor.commit();
    }

    protected int getCachePlaybackPosition() {
        SharedPreferences preferences = SharedPreferencesHelper.getVideoCachePreferences(getContext());
        return preferences.getInt(cacheHash, 0);
    }
}
