/*
 * Featured-item card for a preview page. setFeaturedItem binds a FeaturedItem to the widgets in a
 * view holder and registers the card as the item's observer. It fills in text, a placeholder
 * image, the remote preview and the size, then calls updateViewState. The state setters override
 * the base class so that the divider and subscribe action are hidden in every state except buy,
 * where they appear only if the item's config has subscriptions. Tapping subscribe opens a dialog
 * that is kept and reused across calls. Choosing a row in it either starts a subscription purchase
 * or, for a trailing login row, opens the login dialog.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.constants.PageOrientation;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.db.Subscription;
import com.bririlin.appstudio.market.BillingHelper;
import com.bririlin.appstudio.theme.ThemeManager;
import com.bririlin.appstudio.util.ImageDownloader;
import com.bririlin.appstudio.util.subscription.SubscriptionManager;

public class PreviewFeaturedItemView extends FeaturedItemView {

    public PreviewFeaturedItemView(Context context) {
        super(context);
    }

    public PreviewFeaturedItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreviewFeaturedItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Writes into mFeaturedViewHolder, so the holder must be assigned before this is called.
     */
    public void setUpViewHolder() {
        mFeaturedViewHolder.mPreview = (CustomizedImageView)findViewById(R.id.issue_preview);
        mFeaturedViewHolder.mTitle = (TextView)findViewById(R.id.featured_title);
        mFeaturedViewHolder.mSubTitle = (TextView)findViewById(R.id.featured_sub_title);
        mFeaturedViewHolder.mDescription = (TextView)findViewById(R.id.featured_description);
        mFeaturedViewHolder.mDownload = (ImageView)findViewById(R.id.download_action);
        mFeaturedViewHolder.mIssueSize = (TextView)findViewById(R.id.issue_size_text);
        mFeaturedViewHolder.mAction = (TextView)findViewById(R.id.featured_action);
        mFeaturedViewHolder.mProgressBar = (ProgressBar)findViewById(R.id.featured_progress_bar);
        mFeaturedViewHolder.mProgressText = (TextView)findViewById(R.id.featured_progress_text);
        mFeaturedViewHolder.mDivider = findViewById(R.id.divider);
        mFeaturedViewHolder.mSubscribe = (TextView)findViewById(R.id.subscribe_action);
    }

    @Override
    public void setFeaturedItem(FeaturedItem featuredItem, FeaturedViewHolder viewHolder, PageOrientation orientation, boolean showPublication, boolean isEdit, boolean isSmartPhone, Boolean isDownloadedActivity) {
        mIsEdit = isEdit;

        //if a new item is set to the view, stop observing the old one
        if (mFeaturedItem != featuredItem) {
            if (mFeaturedItem != null) {
                mFeaturedItem.removeFeaturedItemObserver(this);
            }
            mFeaturedItem = featuredItem;
            mFeaturedItem.addFeaturedItemObserver(this);
        }

        // Assigned before setUpViewHolder, which fills the holder's fields from this view.
        mFeaturedViewHolder = viewHolder;

        //setup view holder
        setUpViewHolder();

        mOrientation = orientation;
        //update UI
        mFeaturedViewHolder.mTitle.setText(featuredItem.getTitle());
        mFeaturedViewHolder.mSubTitle.setText(featuredItem.getSubTitle());
        mFeaturedViewHolder.mDescription.setText(featuredItem.getDescription());

        // The placeholder stays visible until downloadFeaturedItemImageView replaces it, or stays
        // for good if there is no preview URL.
        int placeholderImage = AppStudioCore.getInstance().getSplashImageResourceId(mOrientation);
        mFeaturedViewHolder.mPreview.setImageResource(placeholderImage);

        Long bundleSize = featuredItem.getBundleSize();
        if (bundleSize != null) {
            String bundleSizeStr;
            // Below 1048576 bytes, the division is done on longs, so the fraction is dropped
            // before the float conversion: 1536 becomes "1 KB". Above that, float division keeps
            // one decimal: 1572864 becomes "1.5 MB". When the size is null, the size text is not
            // touched.
            if (bundleSize < 1048576) { //less than 1 MB
                float issueSize = bundleSize/1024;
                bundleSizeStr = String.format("%d KB", (int)issueSize);
            }
            else {
                float issueSize = ((float)bundleSize)/1048576;
                // String.format uses the default locale, so the decimal separator can be a comma.
                bundleSizeStr = String.format("%.1f MB", issueSize);
            }
            mFeaturedViewHolder.mIssueSize.setText(bundleSizeStr);
        }

        downloadFeaturedItemImageView(isDownloadedActivity);

        //update view state
        updateViewState();
        // On phones, tapping the action area toggles the text block between visible and gone. Each
        // bind replaces the earlier listener.
        if (isSmartPhone) {
            RelativeLayout actionContainer = (RelativeLayout)findViewById(R.id.action_container);
            actionContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinearLayout linearLayout = (LinearLayout) findViewById(R.id.text_container);
                    if (linearLayout.getVisibility() == View.VISIBLE) {
                        linearLayout.setVisibility(View.GONE);
                    }
                    else {
                        linearLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void setInstallingState() {
        super.setInstallingState();
        mFeaturedViewHolder.mDivider.setVisibility(View.GONE);
        mFeaturedViewHolder.mSubscribe.setVisibility(View.GONE);
    }

    @Override
    public void setInstalledState() {
        // This state is built directly without calling the base method. Download and size are
        // hidden, a "view" action is shown, and both that action and the preview image request the
        // issue.
        dismissProgressViews();
        //setup view
        mFeaturedViewHolder.mDownload.setVisibility(View.GONE);
        mFeaturedViewHolder.mIssueSize.setVisibility(View.GONE);
        mFeaturedViewHolder.mAction.setVisibility(View.VISIBLE);
        mFeaturedViewHolder.mAction.setText(R.string.view);
        mFeaturedViewHolder.mAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                mFeaturedItem.requestViewIssue();
            }
        });

        //navigate listener
        mFeaturedViewHolder.mPreview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mFeaturedItem.requestViewIssue();
            }
        });
        mFeaturedViewHolder.mDivider.setVisibility(View.GONE);
        mFeaturedViewHolder.mSubscribe.setVisibility(View.GONE);
    }

    @Override
    public void handleCancelInstall() {
        //cancel install
        mFeaturedItem.requestCancelInstall();
    }

    @Override
    public void setDownloadableState() {
        super.setDownloadableState();
        mFeaturedViewHolder.mDivider.setVisibility(View.GONE);
        mFeaturedViewHolder.mSubscribe.setVisibility(View.GONE);
    }

    @Override
    public void setPreviewIssueListener() {
    }

    @Override
    public void setBuyState() {
        super.setBuyState();

        // Show Divider and Subscribe only when a subscription is available
        int visibility = (isSubscriptionAvailable() ? View.VISIBLE : View.GONE );
        mFeaturedViewHolder.mDivider.setVisibility(visibility);
        mFeaturedViewHolder.mSubscribe.setVisibility(visibility);
        mFeaturedViewHolder.mSubscribe.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubscriptionList();
            }
        });
    }

    @Override
    public void downloadFeaturedItemImageView(Boolean isDownloadedActivity) {
        // The preview is fetched only when the item has a URL for the current orientation. The
        // image is requested as a one-element URL array.
        String imageUrl = mFeaturedItem.getImagePreviewUrl(mOrientation);
        if (imageUrl != null) {
            ImageDownloader downloader = AppStudioCore.getInstance().getImageDownloader();
            downloader.download(mFeaturedViewHolder.mPreview, new String[]{imageUrl});
        }
    }

    public boolean isSubscriptionAvailable() {
        // True when at least one subscription exists for the item's config id.
        return Subscription.getAvailableSubscriptions(mFeaturedItem.mConfig._id, true).size() > 0;
    }

    /**
     * Created lazily in showSubscriptionList and reused afterwards. Dismissing does nothing if the
     * dialog was never shown.
     */
    protected Dialog subscriptionDialog = null;
    public void dismissSubscriptionList() {
        if (subscriptionDialog != null)
            subscriptionDialog.dismiss();
    }

    public void showSubscriptionList() {
        // The context is cast to Activity, so this view must sit in one. The method returns early
        // while the activity is finishing, so no dialog is shown over it.
        if(getContext() == null || ((Activity)getContext()).isFinishing())
            return;

        // Create or reuse dialog
        if (subscriptionDialog == null) {
            subscriptionDialog = new Dialog(getContext());
            subscriptionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            subscriptionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        // Inflate layout
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.subs_list_in_preview_page, null);

        // Modify layout widgets
        View divider = dialogView.findViewById(R.id.divider);
        divider.setBackgroundColor(ThemeManager.getIssueBackgroundColor());

        ListView subsListView = (ListView)dialogView.findViewById(R.id.subs_list);
        subsListView.setBackgroundColor(ThemeManager.getColorInt(8));
        final SubscriptionListDialogAdapter adapter = new SubscriptionListDialogAdapter(getContext(), R.layout.subs_item, Subscription.getAvailableSubscriptions(mFeaturedItem.mConfig._id, true));
        subsListView.setAdapter(adapter);
        subsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // When the adapter reports showLogin, its last position is treated as the login
                // row. With a count of 4, position 3 opens login and positions 0 to 2 start a
                // purchase.
                if(position == adapter.getCount()-1 && adapter.showLogin()) {
                    SubscriptionManager.showLoginDialog(getContext());
                }
                else {
                    AppStudioCore core = AppStudioCore.getInstance();
                    Subscription subscription = (Subscription)adapter.getItem(position);
                    core.getBillingManager().requestSubscriptionPurchase(subscription.identifier);
                    // The product id is stored in BillingHelper's static field after the purchase
                    // request is made.
                    BillingHelper.mActiveProductId = subscription.identifier;
                }
            }
        });
        // Setting the content replaces the layout from any earlier showing of the reused dialog.
        subscriptionDialog.setContentView(dialogView);
        subscriptionDialog.show();
    }
}
