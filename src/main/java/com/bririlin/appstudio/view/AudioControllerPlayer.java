package com.bririlin.appstudio.view;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.tracking.AppStudioGATracker;
import com.bririlin.appstudio.util.LazyMediaPlayer;
import com.bririlin.appstudio.util.Log;

import java.io.IOException;

/**
 * This is a utility for managing an audio player in your app, configure once and pass audio controller bar to be used for UI events.
 *
 */
public class AudioControllerPlayer {

    private static final String TAG = "AudioControllerPlayerUtility";
    /**
     * This static state is shared by every screen that uses the player, so only one audio stream
     * and one bar are active at a time.
     */
    protected static LazyMediaPlayer mMediaPlayer = AppStudioCore.getInstance().getMediaPlayer();
    /**
     * This Handler is bound to the looper of the thread that loads the class. Progress updates
     * therefore run there and may touch views only if that is the main thread.
     */
    protected static Handler handler = new Handler();
    /**
     * This stays null until configureAudioControllerBar is called. playAudio, startMediaPlayer and
     * startPlayProgressUpdater use it without checking for null.
     */
    protected static AudioControllerBar mAudioControllerBar;
    /**
     * Nothing in this class assigns this field, so every menu toggle below is skipped while it is
     * null.
     */
    protected static MenuItem audioMenuItem;

    /**
     * [Required] Initialize {@link AudioControllerBar} for audio UI events.
     *
     * @param audioControllerBar The {@code AudioControllerBar} that will receive UI events.
     */
    public static void configureAudioControllerBar(final AudioControllerBar audioControllerBar) {

        // A null bar is ignored, and any previously configured bar stays in place.
        if (audioControllerBar != null) {

            mAudioControllerBar = audioControllerBar;

            audioControllerBar.setOnStopAudioClickListener(new AudioControllerBar.onStopAudioClickListener() {

                public void onClick(View v) {

                    // Stop only pauses and hides the bar. The player keeps its position and data
                    // source, so playing the same path resumes it.
                    audioControllerBar.dismissAudioControllerBar();

                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                    }

                    audioControllerBar.setPlayAndPauseButton(mMediaPlayer.isPlaying());
                }
            });

            audioControllerBar
                    .setOnPlayAndPauseAudioClickListener(new AudioControllerBar.onPlayAndPauseAudioClickListener() {
                        public void onClick(View v) {
                            if (mMediaPlayer.isPlaying()) {
                                mMediaPlayer.pause();

                            } else {
                                mMediaPlayer.start();
                                // The progress loop is restarted only on play. It ends by itself
                                // on the first tick after playback stops.
                                startPlayProgressUpdater();
                            }

                            audioControllerBar
                                    .setPlayAndPauseButton(mMediaPlayer.isPlaying());
                        }
                    });

            audioControllerBar.setOnLoopClickListener(new AudioControllerBar.OnLoopClickListener() {

                @Override
                public void onClick(View v) {
                    mMediaPlayer.setLooping(!mMediaPlayer.isLooping());
                    // The icon is read back from the player rather than negated locally, so the
                    // button matches the player's real state.
                    audioControllerBar.setLoopButton(mMediaPlayer.isLooping());
                }
            });

            audioControllerBar
                    .setOnSeekBarChangeListener(new AudioControllerBar.onSeekBarChangeListener() {


                        public void onProgressChanged(SeekBar seekBar, int progress,
                                                      boolean fromUser) {
                            // Only user drags seek. Progress set by setSeekBarPosition has
                            // fromUser false and would otherwise seek back into the player on
                            // every tick.
                            if (fromUser) {
                                mMediaPlayer.seekTo(seekBar.getProgress());
                            }

                        }


                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }


                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }

                    });

        }
    }

    /**
     * Start updater for {@link AudioControllerBar} to update position once a second while playing. Resets the play button when playback has stopped.
     */
    public static void startPlayProgressUpdater() {

        // Runs once per second while playing. Each call updates the bar, then schedules the next
        // call only if still playing. Every start or play call queues another chain, so chains
        // already running can overlap.
        mAudioControllerBar.setSeekBarPosition(mMediaPlayer.getCurrentPosition());

        if (mMediaPlayer.isPlaying()) {
            Runnable notification = new Runnable() {
                public void run() {
                    startPlayProgressUpdater();
                }
            };
            handler.postDelayed(notification, 1000);
        } else {
            // Runs on the first tick after playback ends or pauses, so the button returns to play
            // without a completion listener.
            mAudioControllerBar.setPlayAndPauseButton(false);
        }

    }

    /**
     * [Required] Used to store audio state prior to rotation or other state loss.
     *
     * @param outState The {@code Bundle} to add state to.
     */
    public static void onSaveAudioState(Bundle outState) {

        // The path is always written, even when null. onRestoreAudioState uses a null path to mean
        // there is nothing to restore.
        outState.putString("audio_path", mMediaPlayer.getLastDataPath());

        if (mMediaPlayer.getLastDataPath() != null) {

            outState.putInt("audio_max", mMediaPlayer.getDuration());
            outState.putInt("audio_position", mMediaPlayer.getCurrentPosition());
            outState.putBoolean("audio_loop", mMediaPlayer.isLooping());

        }

    }

    /**
     * [Required] Used to restore audio state after rotation or other state loss.
     *
     * @param savedInstanceState The savedInstanceState {@code Bundle} to restore state from.
     */
    public static void onRestoreAudioState(Bundle savedInstanceState) {

        // This relies on configureAudioControllerBar having already run, because
        // mAudioControllerBar is used without a null check.
        String audioPath = savedInstanceState.getString("audio_path");

        if (audioPath != null) {

            enableAudioActionItem();

            int audioControllerBarPosition = savedInstanceState
                    .getInt("audio_position");

            boolean audioLoopEnabled = savedInstanceState.getBoolean("audio_loop");

            // The bar is restored from the saved values rather than from the player, since the
            // player is rebuilt only on the next line.
            mAudioControllerBar.resumeAudioController(audioControllerBarPosition, savedInstanceState
                    .getInt("audio_max"), audioLoopEnabled);

            mMediaPlayer.resumeMediaPlayer(audioPath, audioControllerBarPosition, audioLoopEnabled);

        } else if (audioMenuItem != null) {
            audioMenuItem.setEnabled(false);
        }

    }

    /**
     * [Optional] Disables the audio action item.
     */
    public static void clearAudioHistory() {

        if (audioMenuItem != null) {
            audioMenuItem.setEnabled(false);
        }

    }

    /**
     * [Optional] Enables the audio action item.
     */
    public static void enableAudioActionItem() {

        if (audioMenuItem != null) {
            audioMenuItem.setEnabled(true);
        }

    }

    /**
     * [Required] Pauses any playing audio.
     */
    public static void onPause() {

        // Make sure to pause audio if playing
        if (mMediaPlayer.isInitialized() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();

            if (mAudioControllerBar != null) {
                mAudioControllerBar.setPlayAndPauseButton(mMediaPlayer.isPlaying());
            }

        }
    }

    /**
     * [Required] Stops any playing audio.
     */
    public static void onStop() {

        // Only a playing player is stopped. A paused one keeps its prepared state.
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }

    }

    /**
     * [Required] Plays audio at path with the device's {@link MediaPlayer} using the controller bar's current loop setting, tracks play audio event.
     *
     * <p>
     *     Use {@link #playAudioIfNotAlreadyPlaying(String, Boolean, com.bririlin.appstudio.db.Issue, int)}
     *     if audio that is already playing should not be paused.
     * </p>
     * @param path The path to the audio file.
     * @param issue The issue that audio is playing (can be null).
     * @param pageNum The page number that audio is playing.
     */
    public static void playAudio(String path, Issue issue, int pageNum) {
        playAudio(path, mAudioControllerBar.isLoopEnabled(), issue, pageNum);
    }

    /**
     * [Required] Plays audio at path unless audio at that path is already playing.
     * @param path The path to the audio file.
     * @param loop Should the audio loop or not.
     * @param issue The issue that audio is playing (can be null).
     * @param pageNum The page number that audio is playing.
     */
    public static void playAudioIfNotAlreadyPlaying(String path, Boolean loop, Issue issue, int pageNum) {


        // A player already playing this path is left untouched. Any other state, paused included,
        // falls through to playAudio.
        if (!(mMediaPlayer.isPlaying() && mMediaPlayer.isUsingDataPath(path))) {


            playAudio(path, loop.booleanValue(), issue, pageNum);


        }
    }

    /**
     * [Required] Plays audio at path with the device's {@link MediaPlayer}, toggle state of paused and loop, tracks play audio event.
     *
     * <p>
     *     Use {@link #playAudioIfNotAlreadyPlaying(String, Boolean, com.bririlin.appstudio.db.Issue, int)} if audio that is already playing should not be paused.
     * </p>
     * @param path The path to the audio file.
     * @param loop Should the audio loop or not.
     * @param issue The issue that audio is playing (can be null).
     * @param pageNum The page number that audio is playing.
     *
     */
    public static void playAudio(String path, final boolean loop, Issue issue, int pageNum) {

        // bringToFront keeps the bar above sibling views that may have been added after it.
        if (!mAudioControllerBar.isVisible()) {
            mAudioControllerBar.bringToFront();
            mAudioControllerBar.showAudioController();
        }

        try {

            boolean isPlayAndPauseButton;

            // Calling this again for the path that is playing acts as a pause toggle. A loaded but
            // paused path resumes without reloading.
            if (mMediaPlayer.isPlaying() && mMediaPlayer.isUsingDataPath(path)) {
                mMediaPlayer.pause();
                isPlayAndPauseButton = false;
            } else if (mMediaPlayer.isInitialized() && mMediaPlayer.isUsingDataPath(path)) {
                startMediaPlayer(loop);
                isPlayAndPauseButton = true;
            } else {


                // A new path goes through reset and then a synchronous prepare. An IOException
                // from setDataSource or prepare skips the button, loop and tracking updates.
                mMediaPlayer.reset();

                mMediaPlayer.setDataSource(path);
                mMediaPlayer.prepare();
                // This listener is set after the synchronous prepare has already returned, so
                // nothing shown here starts playback for a newly loaded path. The play button
                // still shows the pause icon.
                mMediaPlayer
                        .setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            public void onPrepared(MediaPlayer mp) {
                                // The listener removes itself so that a later prepare does not
                                // start playback twice.
                                mp.setOnPreparedListener(null);
                                startMediaPlayer(loop);
                            }
                        });

                isPlayAndPauseButton = true;

            }

            // The loop icon follows the requested flag even when the pause branch ignores it.
            mAudioControllerBar.setLoopButton(loop);
            mAudioControllerBar.setPlayAndPauseButton(isPlayAndPauseButton);

            if (AppStudioGATracker.isGAEnabled()) {
                AppStudioCore.getInstance().getGATracker().trackPlayAudioEvent(issue, path, pageNum);
            }

        } catch (IOException ex) {
            Log.e(TAG, "Could not play audio at path: " + path, ex);
        }

    }

    /**
     * Starts the {@link MediaPlayer} with its current data source.
     * @param loop Should the audio loop or not.
     */
    public static void startMediaPlayer(boolean loop) {
        mMediaPlayer.setLooping(loop);
        mMediaPlayer.start();
        // The max is set only after start, once the duration is known for the current source, and
        // before the first progress tick formats the total.
        mAudioControllerBar.setSeekBarMax(mMediaPlayer.getDuration());
        startPlayProgressUpdater();

        if (audioMenuItem != null) {
            audioMenuItem.setEnabled(true);
        }
    }

    /**
     * [Optional] Pauses the player if it is using the audio at the given path.
     * @param path Path of the audio file to pause.
     */
    public static void pauseMediaPlayer(String path) {

        // mMediaPlayer is static and set once at class load, so these null checks guard only
        // against the core returning null.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isUsingDataPath(path)) {
                pauseMediaPlayer();
            }
        }
    }

    /**
     * [Optional] Pauses {@link MediaPlayer}.
     */
    public static void pauseMediaPlayer() {

        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        }
    }

    /**
     * [Optional] Returns whether the media player is playing audio or not.
     * @return True if player is playing audio and false otherwise.
     */
    public static boolean isPlaying() {
        if (mMediaPlayer != null) {
            return mMediaPlayer.isPlaying();
        } else {
            return false;
        }

    }

}
