/*
 * Cover image view for an issue card that holds per-item display state: the page orientation,
 * whether the device is a smartphone, and whether the issue is installed. The setters only store
 * these values, isIssueInstalled reads one back, and setImageBitmap defers entirely to the parent
 * class.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.bririlin.appstudio.constants.PageOrientation;

public class FeaturedItemImageView extends CustomizedImageView
{
    protected boolean issueIsInstalled = false;
    protected PageOrientation mOrientation;
    /**
     * A boxed Boolean, so it stays null until setViewState is first called.
     */
    protected Boolean mIsSmartPhone;

    public FeaturedItemImageView(Context context)
    {
        super(context);
    }

    public FeaturedItemImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public FeaturedItemImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bm)
    {
        super.setImageBitmap(bm);
    }

    public void setViewState(PageOrientation orientation, Boolean isSmartPhone)
    {
        mOrientation = orientation;
        mIsSmartPhone = isSmartPhone;
    }

    public void setIssueIsInstalled(boolean issueIsInstalled)
    {
        this.issueIsInstalled = issueIsInstalled;
    }

    public boolean isIssueInstalled()
    {
        return issueIsInstalled;
    }
}
