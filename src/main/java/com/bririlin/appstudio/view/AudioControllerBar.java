package com.bririlin.appstudio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bririlin.appstudio.core.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 *
 * Interactive controller bar for audio. Contains buttons play, pause, stop, and loop with seekbar.
 */
public class AudioControllerBar extends RelativeLayout {

	private SeekBar seekBar;
	/**
	 * Shows elapsed and total time as "mm:ss / mm:ss", refreshed on every setSeekBarPosition call.
	 */
	private TextView audioProgressText;
	/**
	 * Treats a millisecond count as a Date and formats minutes and seconds only, so 83000 ms shows
	 * "01:23". Minutes wrap at an hour, so 3,700,000 ms shows "01:40". The formatter uses UTC so
	 * the device time zone does not shift these fields.
	 */
	private SimpleDateFormat dataFormat = new SimpleDateFormat("mm:ss");
	{
		dataFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	private ImageView audioStop;
	private ImageView audioPlayAndPause;
	private ImageView audioLoop;
	/**
	 * Tracks the loop state shown on the button. setLoopButton is the only place in this class
	 * that changes it.
	 */
	protected boolean mAudioLoopEnabled = false;

	/********************************************************************** Listeners *******************************************************************************************/

	public interface onStopAudioClickListener extends
			android.view.View.OnClickListener {
	}

	public interface onPlayAndPauseAudioClickListener extends
			android.view.View.OnClickListener {
	}

	public interface onSeekBarChangeListener extends SeekBar.OnSeekBarChangeListener {
	}

	public interface OnLoopClickListener extends
			android.view.View.OnClickListener {
	}

	/**
	 * Does nothing by default; subclasses may override.
	 */
	public void moveUpAudioController() {

	}

	/**
	 * Does nothing by default; subclasses may override.
	 */
	public void moveDownAudionController() {

	}

	/**
	 * Dismiss audio controller bar with slide animation.
	 */
	public void dismissAudioControllerBar() {

		// A freshly loaded animation is reset and attached before the visibility change, so the
		// slide-out runs as the bar goes GONE.
		Animation animation = AnimationUtils.loadAnimation(getContext(),
				R.anim.slide_out_up);
		animation.reset();
		setAnimation(animation);
		setVisibility(View.GONE);

	}

	/**
	 * Show audio controller bar with fade in animation.
	 */
	public void showAudioController() {
		// Same order as dismissing: the fade-in is attached before the bar becomes VISIBLE.
		Animation animation = AnimationUtils.loadAnimation(getContext(),
				R.anim.fade_in);
		animation.reset();
		setAnimation(animation);
		setVisibility(View.VISIBLE);
	}

	public AudioControllerBar(Context context) {
		super(context);
	}

	public AudioControllerBar(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public AudioControllerBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Get all of the views for the controller from inflated layout.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Every child view is looked up here. Calling any setter or listener method before
		// inflation finishes throws a NullPointerException because these fields are still null.
		audioStop = (ImageView) findViewById(R.id.audio_stop);
		audioPlayAndPause = (ImageView) findViewById(R.id.audio_play_pause);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		audioProgressText = (TextView) findViewById(R.id.audio_text);
		audioLoop = (ImageView) findViewById(R.id.audio_loop);
	}

	/**
	 * Recreate audio controller from previously saved position, duration and loop state.
	 */
	public void resumeAudioController(int pausedPosition, int max, boolean loopEnabled) {
		// The max is set first because setSeekBarPosition formats the total from seekBar.getMax().
		// The other order would show the old total and clamp the progress to the old range.
		setSeekBarMax(max);
		setSeekBarPosition(pausedPosition);
		// Restoring always shows the play icon, since nothing is playing until the user resumes.
		setPlayAndPauseButton(false);
		setLoopButton(loopEnabled);
	}

	/**
	 * The position is in milliseconds, in the same units as the max. The text is rebuilt on every
	 * call.
	 */
	public void setSeekBarPosition(int position) {
		seekBar.setProgress(position);
		String currentText = dataFormat.format(new Date(position));
		String totalText = dataFormat.format(new Date(seekBar.getMax()));
		audioProgressText.setText(currentText + " / " + totalText);
	}

	public void setSeekBarMax(int max) {
		seekBar.setMax(max);
	}

	public boolean isVisible() {
		boolean isVisible = false;

		if (getVisibility() == VISIBLE)
			isVisible = true;
		return isVisible;
	}

	public void setPlayAndPauseButton(boolean isPlaying) {
		if (isPlaying) {
			audioPlayAndPause.setImageResource(R.drawable.icon_audio_pause);

		} else {
			audioPlayAndPause.setImageResource(R.drawable.icon_audio_play);

		}
	}

	/**
	 * Set loop button and enabled to true/false and changing image to correspond with toggle state.
	 */
	public void setLoopButton(boolean loop) {

		// The stored flag and the icon are always set together, so isLoopEnabled matches what the
		// user sees.
		mAudioLoopEnabled = loop;

		int resID;
		if (loop) {
			resID = R.drawable.icon_audio_loop_enabled;
		} else {
			resID = R.drawable.icon_audio_loop_disabled;
		}

		audioLoop.setImageResource(resID);

	}

	public boolean isLoopEnabled() {
		return mAudioLoopEnabled;
	}

	public void setOnStopAudioClickListener(
			onStopAudioClickListener onStopAudioClickListener) {
		audioStop.setOnClickListener(onStopAudioClickListener);
	}

	public void setOnPlayAndPauseAudioClickListener(
			onPlayAndPauseAudioClickListener onPlayAndPauseAudioClickListener) {
		audioPlayAndPause
				.setOnClickListener(onPlayAndPauseAudioClickListener);
	}

	public void setOnSeekBarChangeListener(
			onSeekBarChangeListener onSeekBarChangeListener) {
		seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
	}

	public void setOnLoopClickListener(OnLoopClickListener onLoopClickListener) {
			audioLoop.setOnClickListener(onLoopClickListener);
	}

}
