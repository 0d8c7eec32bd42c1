package com.bririlin.appstudio.util;

import android.media.MediaPlayer;
import android.widget.MediaController;

import java.io.IOException;

/**
 * A little collection and sophistication on top of the Android MediaPlayer
 */
public class LazyMediaPlayer implements MediaController.MediaPlayerControl,
        MediaPlayer.OnBufferingUpdateListener {

    /**
     * The lazily created media player
     */
    private MediaPlayer delegate;

    /**
     * -1 means no buffering update has been received for the current source.
     */
    private int bufferPercentage = -1;

    private String mDataSourcePath;

    /**
     * Returns if this delegate has been initialized
     * 
     * @return Returns true if this has been initialized with a data source
     */
    public boolean isInitialized() {
        return this.delegate != null;
    }

    /**
     * Returns the internal media player delegate, can be null if the player has never been
     * initialized
     * 
     * @return The delegate
     */
    public MediaPlayer getDelegate() {
        return delegate;
    }

    /**
     * Gets whether the MediaPlayer is currently playing
     */
    @Override
    public boolean isPlaying() {
        return delegate != null && delegate.isPlaying();
    }

    /**
     * Compares the provided data source path to the last path set. If they are the same, returns
     * true. Useful for ensuring you are dealing with the same asset
     * 
     * @param dataSourcePath
     *            The path to the data source
     * @return True if the path matches the last path set
     */
    public boolean isUsingDataPath(String dataSourcePath) {
        return mDataSourcePath != null && mDataSourcePath.equals(dataSourcePath);
    }

    /**
     * Gets the last data source path that was provided.
     * 
     * @return Returns the lastDataPath
     */
    public String getLastDataPath() {
        return mDataSourcePath;
    }

    /**
     * Gets the current position of this media player
     */
    @Override
    public int getCurrentPosition() {
        // -1 is returned instead of throwing when no player exists yet.
        return delegate == null ? -1 : delegate.getCurrentPosition();
    }

    /**
     * Gets the duration of this media player
     */
    @Override
    public int getDuration() {
        return delegate == null ? -1 : delegate.getDuration();
    }

    /**
     * Resets this MediaPlayer
     */
    public void reset() {
        if (delegate != null) {
            delegate.reset();
        }
        // reset keeps the MediaPlayer instance but clears the buffer percentage, which the new
        // data source will repopulate.
        bufferPercentage = -1;
    }

    /**
     * Releases the media player
     */
    public void release() {
        if (delegate != null) {
            delegate.release();
            // Clearing the delegate after release makes isInitialized false and lets setDataSource
            // create a fresh player.
            delegate = null;
        }
        bufferPercentage = -1;
    }

    /**
     * Prepares the player
     */
    public void prepare() throws IOException, IllegalStateException {
        checkInitialized();
        delegate.prepare();
    }

    /**
     * Sets the data source on this player
     * 
     * @param path
     *            The data source path to set
     */
    public void setDataSource(String path) throws IOException {
        if (delegate == null) {
            delegate = new MediaPlayer();
        }
        // The path is recorded before setDataSource, so it is kept even if that call throws.
        mDataSourcePath = path;
        bufferPercentage = -1; // always reset buffer percent to -1 on data source change
        delegate.setDataSource(path);
    }

    /**
     * Resets the player, loads the data source and moves to the given position.
     * 
     * @param dataSourcePath
     *            The data source path to set
     * @param tutorialAssetTime
     *            The time in the data source to seek to
     * @param autoRecover
     *            Whether or not the player should loop
     */
    public void resumeMediaPlayer(String dataSourcePath, int tutorialAssetTime, boolean autoRecover) {
        if (delegate == null) {
            delegate = new MediaPlayer();
        }
        // reset puts an existing player back to its idle state, which setDataSource requires.
        reset();
        try {
            setDataSource(dataSourcePath);
            // prepare blocks until the source is ready; looping and seeking are applied only after
            // it succeeds.
            prepare();
            setLooping(autoRecover);
            seekTo(tutorialAssetTime);
        } catch (IOException ioe) {
            Log.e("LazyMediaPlayer", "resumeMediaPlayer " + ioe);
        }
    }

    /**
     * Sets an on prepared listener
     * 
     * @param mediaPlayerOnPreparedListener
     *            A listener to call when the media player is prepared
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener mediaPlayerOnPreparedListener) {
        // This has no initialization check, so it throws NullPointerException if called before a
        // data source is set.
        delegate.setOnPreparedListener(mediaPlayerOnPreparedListener);
    }

    public void start() throws IllegalStateException {
        checkInitialized();
        delegate.start();
    }

    public void stop() throws IllegalStateException {
        checkInitialized();
        delegate.stop();
    }

    public void pause() throws IllegalStateException {
        checkInitialized();
        delegate.pause();
    }

    public void setLooping(boolean looping) {
        checkInitialized();
        delegate.setLooping(looping);
    }

    /**
     * Sets the mediaPlayer control position
     */
    @Override
    public void seekTo(int msec) throws IllegalStateException {
        checkInitialized();
        delegate.seekTo(msec);
    }

    @Override
    public int getAudioSessionId() {
        checkInitialized();
        return delegate.getAudioSessionId();
    }

    public boolean isLooping() {
        checkInitialized();
        return delegate.isLooping();
    }

    /**
     * Every call that needs a player goes through this check, so using the player before
     * setDataSource fails with a clear message.
     */
    private void checkInitialized() {
        if (delegate == null) {
            throw new IllegalStateException(
                    "setDataSource must be called first to initialize the player.");
        }
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getBufferPercentage() {
        return bufferPercentage;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        // Stores the latest percent reported by MediaPlayer so that MediaController can poll it.
        bufferPercentage = percent;
    }
}
