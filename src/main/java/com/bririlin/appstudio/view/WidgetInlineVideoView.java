/*
 * Plays an inline video inside a fixed on-screen frame, configured from a JSON widget block. The
 * block gives the frame, the source, an optional poster, and autoplay, loop and controls flags.
 * The view starts invisible. notifyWillAppear reveals it when requested and, for autoplay,
 * schedules playback, while notifyWillDisappear stops playback, hides it and shows the poster when
 * not autoplaying. The poster is a separate view created lazily with the same frame. Tapping it
 * starts playback, and when a non-looping video ends the poster takes the video's place again.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.MediaController;

import com.bririlin.appstudio.AppStudioCore;

import java.io.File;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetInlineVideoView extends AppStudioVideoView implements InteractiveView {
    private static final String TAG = "WidgetImageView";
    private WidgetInlineVideoPosterView posterView;
    private String posterUrl;

    public WidgetInlineVideoView(Context context, JSONObject config, String basePath) {
        super(context);

        // The view stays hidden until notifyWillAppear, whatever the config says; the visible flag
        // is only recorded.
        setVisibility(View.INVISIBLE);

        try {
            if (config.has("visible")) {
                this.requestedVisible = config.getBoolean("visible");
            }

            JSONObject frame = config.getJSONObject("frame");
            parseFrame(frame);

            JSONObject parameters = config.getJSONObject("parameters");

            if (parameters.has("autoplay")) {
                // Flags count as on only when the value is exactly 1, and absent keys leave the
                // fields untouched.
                autoplay = parameters.getInt("autoplay")==1;
            }

            if (parameters.has("controls") && parameters.getInt("controls") == 1) {
                configureForControls();
            }

            if (parameters.has("loop")) {
                loop = parameters.getInt("loop") == 1;
            }

            setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // With loop on, playback restarts from the completion callback. Without a
                    // poster view, nothing changes at the end and no play event is tracked.
                    if (loop) {
                        start();
                    } else {
                        if (posterView != null) {
                            posterView.setVisibility(View.VISIBLE);
                            setVisibility(View.GONE);
                            trackPlayVideoEvent();
                        }
                    }
                }
            });

            String decodedSource = URLDecoder.decode(parameters.getString("src"), "UTF-8");
            if (decodedSource.startsWith("http")) {
                videoUrl = decodedSource;
            } else {
                videoUrl = "file://" + basePath + File.separator + decodedSource;
            }

            if (parameters.has("poster")) {
                String decodedPosterSource = URLDecoder.decode(parameters.getString("poster"), "UTF-8");
                this.posterUrl = basePath + File.separator + decodedPosterSource;
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to parse Video configuration.", e);
        }
    }

    private void configureForControls() {
        AppStudioCore appStudioCore = AppStudioCore.getInstance();

        View anchorView = appStudioCore.getMediaControllerAnchor();
        // Without an anchor from AppStudioCore, no controller or touch listener is attached.
        if (anchorView != null) {
            final MediaController mediaController = new MediaController(anchorView.getContext());
            mediaController.setMediaPlayer(this);
            mediaController.setAnchorView(anchorView);

            GestureDetector.SimpleOnGestureListener simpleOnGestureListener
                    = new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    mediaController.show();
                    return true;
                }
            };

            final GestureDetector gestureDetector
                    = new GestureDetector(simpleOnGestureListener);

            // Returning true makes the video consume every touch; only a confirmed single tap
            // shows the controller.
            setOnTouchListener(new View.OnTouchListener() {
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
        if (this.requestedVisible) {
            setVisibility(View.VISIBLE);
            if (autoplay()) {
                // Start is posted with a 1 ms delay instead of running inline. setPathAndStart
                // re-checks visibility, so if the view is hidden before the post runs, nothing
                // plays.
                this.postDelayed(new Runnable() {
                @Override
                public void run() {
                        setPathAndStart();
                        startTime = System.currentTimeMillis();
                    }
                }, 1);

            }
        }
    }

    @Override
    public void notifyWillDisappear() {
        if (!autoplay()) {
            // getPosterImageView creates the poster on first use if it does not exist yet.
            getPosterImageView().setVisibility(View.VISIBLE);
        }
        if (isPlaying()) {
            stopPlayback();
        }
        setVisibility(View.GONE);
    }

    public void setPathAndStart() {
        // Playing needs the view to be visible, which only notifyWillAppear sets and only when
        // requestedVisible is true; otherwise nothing happens.
        if (this.getVisibility() == View.VISIBLE) {
            if (requiresNetwork()) {
                boolean canPlay = AppStudioCore.getInstance().isConnected();
                if (canPlay) {
                    Uri videoUri = Uri.parse(videoUrl);
                    setVideoURI(videoUri);

                    start();
                } else {
                    // When offline, no source is set and playback is not attempted.
                    notifyDisconnected();
                }
            } else {
                setVideoPath(videoUrl);

                start();
            }
        }
    }

    public WidgetInlineVideoPosterView getPosterImageView() {
        if (this.posterView == null) {
            this.posterView = new WidgetInlineVideoPosterView(this.getContext(), posterUrl, getConfiguredX(), getConfiguredY(), getConfiguredWidth(), getConfiguredHeight());

            this.posterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // notifyWillAppear runs first so the video is visible by the time
                    // setPathAndStart checks visibility.
                    notifyWillAppear();
                    posterView.setVisibility(View.INVISIBLE);

                    setPathAndStart();
                    startTime = System.currentTimeMillis();
                }
            });
        }
        return posterView;
    }

    private void parseFrame(JSONObject frameObject) throws JSONException {
        if (frameObject != null) {
            // These write the configured fields that getLayoutParams and onMeasure read.
            configuredWidth = frameObject.getInt("width");
            configuredHeight = frameObject.getInt("height");
            configuredX = frameObject.getInt("x");
            configuredY = frameObject.getInt("y");
        }
    }

    @Override
    public AbsoluteLayout.LayoutParams getLayoutParams() {
        return new AbsoluteLayout.LayoutParams(getConfiguredWidth(), getConfiguredHeight(), getConfiguredX(), getConfiguredY());
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //We can't be bigger than what is allocated on screen
        int newWidth = getConfiguredWidth();
        int newHeight = getConfiguredHeight();

        // The parent's measure specs are ignored, so the view always measures to its configured
        // frame size.
        setMeasuredDimension(newWidth, newHeight);
    }

}
