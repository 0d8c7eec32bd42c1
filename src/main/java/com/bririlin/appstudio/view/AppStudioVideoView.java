/*
 * Video view for interactive page content that holds its configured size, position and playback
 * options together with the issue, page id and page number it belongs to. Each pause, suspend or
 * stop sends a play-video event, with the elapsed time, to the GA tracker.
 */
package com.bririlin.appstudio.view;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.tracking.AppStudioGATracker;

public class AppStudioVideoView extends VideoView implements InteractiveView
{

	/**
	 * Default layout of 100 by 75 at the origin. This class only reads these values back through
	 * the getters.
	 */
	int configuredWidth = 100;
	int configuredHeight = 75;
	int configuredX = 0;
	int configuredY = 0;

	String videoUrl;
	boolean autoplay = false;
	boolean loop = false;
	boolean hasPoster = false;
	boolean requestedVisible = true;
	/**
	 * Start time in milliseconds, used to work out the duration that gets reported.
	 */
	long startTime = 0;

	Issue mIssue;
	String mPageId;
	int mPageNumber;

	public AppStudioVideoView(Context context)
	{
		super(context);

	}

	public AppStudioVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
	}
	
	public AppStudioVideoView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setIssue(Issue currentIssue) {
		this.mIssue = currentIssue;
	}
	
	public void setPageId(String pageId) {
		this.mPageId = pageId;
	}

	public void setPageNumber(int pageNum) {
		this.mPageNumber = pageNum;
	}

	public boolean requiresNetwork()
	{
		if(videoUrl.startsWith("http") || videoUrl.startsWith("rtsp"))
		{
			return true;
		}

		return false;
	}
	
	public void notifyDisconnected() {
    	// Shows an alert whose OK button has no listener, so pressing it only dismisses the
    	// dialog.
    	new AlertDialog.Builder(getContext()).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.info_video_offline_title)
				.setMessage(R.string.info_video_offline_message)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	@Override
	protected int getSuggestedMinimumHeight()
	{
		// Returning the measured size as the minimum keeps VideoView from falling back to the
		// default minimum.
		return this.getMeasuredHeight();
	}

	@Override
	protected int getSuggestedMinimumWidth()
	{
		return this.getMeasuredWidth();
	}

	public int getConfiguredWidth()
	{
		return configuredWidth;
	}

	public int getConfiguredHeight()
	{
		return configuredHeight;
	}

	public int getConfiguredX()
	{
		return configuredX;
	}

	public int getConfiguredY()
	{
		return configuredY;
	}

	public boolean autoplay()
	{
		return autoplay;
	}

	@Override
	public void start()
	{
		super.start();
	}

	@Override
	public void resume() {
		super.resume();
	}	
	
	@Override
	public void pause() {
		super.pause();
		// Pause, suspend and stop each report an event, so a single playback can be reported more
		// than once.
		trackPlayVideoEvent();
	}

	@Override
	public void suspend() {
		super.suspend();
		trackPlayVideoEvent();
	}

	@Override
	public void stopPlayback() {
		super.stopPlayback();
		trackPlayVideoEvent();
	}
	
	public void trackPlayVideoEvent() {
		if (mIssue != null && AppStudioGATracker.isGAEnabled()) {
			// Elapsed milliseconds narrowed to int. For example, startTime 1000 and a current time
			// of 6000 give 5000. Nothing is sent unless an issue is set and GA tracking is
			// enabled.
			int duration = (int) (System.currentTimeMillis() - startTime); 
			AppStudioCore.getInstance().getGATracker()
					.trackPlayVideoEvent(mIssue, videoUrl, mPageId, mPageNumber, duration);
		}
	}

	@Override
	public void notifyWillAppear()
	{
	}

	@Override
	public void notifyWillDisappear()
	{
	}
}
