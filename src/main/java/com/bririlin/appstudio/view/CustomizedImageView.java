package com.bririlin.appstudio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An image view that can show a loading mark (a ring in its centre) while its image is being
 * fetched. The mark starts hidden; the image downloader hides it when nothing could be loaded.
 */
public class CustomizedImageView extends ImageView
{
	/**
	 * Only VISIBLE draws the ring; INVISIBLE and GONE both hide it.
	 */
	private int mProgressVisibility = View.GONE;
	private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CustomizedImageView(Context context)
	{
		super(context);
	}

	public CustomizedImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CustomizedImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setProgressVisibility(int visibility)
	{
		mProgressVisibility = visibility;
		// Redraws so the change shows without waiting for a new image.
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The ring is drawn after the image so it sits on top.
		super.onDraw(canvas);
		if (mProgressVisibility == View.VISIBLE)
		{
			// Radius is an eighth of the shorter side and the stroke a quarter of the radius: a
			// 200 x 120 view gives radius 15 and stroke 3.75.
			float radius = Math.min(getWidth(), getHeight()) / 8f;
			mProgressPaint.setStyle(Paint.Style.STROKE);
			mProgressPaint.setStrokeWidth(radius / 4f);
			mProgressPaint.setColor(Color.GRAY);
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, mProgressPaint);
		}
	}
}
