/*
 * Binds one saved bookmark to a tablet grid cell: its name, a click action and a thumbnail chosen
 * for the current orientation. A locally stored thumbnail file is decoded when one can be read.
 * Otherwise the splash image is shown as a placeholder and the issue's thumbnail URL, if any, is
 * handed to the shared image downloader for the same ImageView. The orientation passed to
 * initializeView is kept in a field because both thumbnail lookups read it.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.selvevio.android.db.DatabaseException;
import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Issue;
import com.bririlin.appstudio.db.UserBookmark;
import com.bririlin.appstudio.util.ImageDownloader;
import com.bririlin.appstudio.util.Log;

public class TabletBookmarkGridView extends BookmarkView {
    public static final String TAG = "TabletBookmarkGridView";
    private boolean isPortrait;
    public TabletBookmarkGridView(Context context) {
        super(context);
    }

    public TabletBookmarkGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabletBookmarkGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * The bookmark is stored as a tag on the view-action label so the single shared
     * viewClickListener can read it back on click. Database or field errors while loading are
     * logged and skipped, and the name and click listener are still set because they come after
     * the try block.
     */
    public void initializeView(UserBookmark userBookmark, TabletBookmarkGridViewAdapter.ViewHolder viewHolder, boolean isPortrait) {
        this.isPortrait = isPortrait;
        viewHolder.viewAction.setTag( R.id.view_action, userBookmark);

        try {

            userBookmark.refreshIfLazy(db);
            Bitmap bitmap = getBitmapImage(userBookmark);
            if (bitmap != null) {
                viewHolder.bookmarkImage.setImageBitmap(bitmap);
            } else {
                int placeholderImage;
                // The placeholder matches the grid's orientation and stays until a download into
                // the same ImageView is made.
                PageOrientation orientation = (isPortrait)? PageOrientation.PORTRAIT : PageOrientation.LANDSCAPE;
                placeholderImage = AppStudioCore.getInstance().getSplashImageResourceId(orientation);

                viewHolder.bookmarkImage.setImageResource(placeholderImage);
                setIssueThumbnail(userBookmark.issue, viewHolder.bookmarkImage);
            }
            Issue issue = userBookmark.issue;
            issue.refreshIfLazy(db);
        } catch (DatabaseException | NoSuchFieldException e){
            Log.w(TAG, "fail to get the thumbnail image =" + e);

        }
        viewHolder.bookmarkName.setText(userBookmark.name);
        viewHolder.viewAction.setOnClickListener(viewClickListener);

    }

    private OnClickListener viewClickListener = new OnClickListener() {
            @Override
            public void  onClick(View view) {
                UserBookmark bookmark = (UserBookmark) view.getTag(R.id.view_action);
                handleBookmarkItemClick(bookmark);
            }
        };

    /**
     * Prefers the file path for the current orientation and falls back to the other one. For
     * example, in portrait with only landscapeThumbnailPath set, the landscape file is decoded,
     * and with neither set the result is null. decodeFile also returns null for a file it cannot
     * decode, which sends the caller down the placeholder path.
     */
    public Bitmap getBitmapImage(UserBookmark bookmark) {
        String imageFile;
        if (isPortrait) {
            imageFile = (bookmark.portraitThumbnailPath != null)? bookmark.portraitThumbnailPath :
                                    bookmark.landscapeThumbnailPath ;
        } else {
            imageFile = (bookmark.landscapeThumbnailPath != null)? bookmark.landscapeThumbnailPath :
                    bookmark.portraitThumbnailPath ;
        }
        return (imageFile == null)? null : BitmapFactory.decodeFile(imageFile);

    }

    /**
     * A null issue is ignored. A failed refresh is logged and the method goes on with whatever
     * URLs the issue already holds. The URL follows the same orientation preference as
     * getBitmapImage, and with no URL the placeholder stays.
     */
    public void setIssueThumbnail(Issue issue, ImageView imageView) {
        if (issue != null) {
            try {
                issue.refreshIfLazy(db);
            } catch (Throwable t) {
                Log.w(TAG, "Failed to refresh issue", t);
            }
            String imageUrl = null;
            if (isPortrait) {
                imageUrl = issue.getPortraitThumbnailImageUrl();
                if (imageUrl == null) {
                    imageUrl = issue.getLandscapeThumbnailImageUrl();
                }
            } else {
                imageUrl = issue.getLandscapeThumbnailImageUrl();
                if (imageUrl == null) {
                    imageUrl = issue.getPortraitThumbnailImageUrl();
                }
            }

            if (imageUrl != null) {
                ImageDownloader imageDownloader = AppStudioCore.getInstance().getImageDownloader();
                imageDownloader.download(imageView, new String[]{imageUrl});
            }
        }
    }
}
