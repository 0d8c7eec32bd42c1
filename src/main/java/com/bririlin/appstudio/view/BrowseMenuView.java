/*
 * Left menu view that adds a browse entry for switching to the last viewed publication when
 * multiple publications are enabled. initializeView hides the section and, when multi-publication
 * is on, fills it through initializeBrowse. initializeBrowse labels the entry with the
 * publication's display name and stores the publication id as the view tag. A click reads that tag
 * back and calls openPublication, which closes the drawer and, after a fixed delay, starts the
 * issue manager activity for that configuration.
 */
package com.bririlin.appstudio.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.util.ApplicationConfigManager;
import com.bririlin.appstudio.util.PublicationInfo;

public class BrowseMenuView extends AppStudioLeftMenuView {

    /**
     * Delay in milliseconds before openPublication switches activities.
     */
    public static final int CLOSE_DRAWER_ANIMATION_TIME = 500;

    private RelativeLayout mBrowseSection;

    protected View.OnClickListener currentPublicationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag holds the publication id set in initializeBrowse; it is cast to Long and
            // unboxed to long, so the tag must be set before any click.
            openPublication((Long) v.getTag());
        }
    };

    public BrowseMenuView(Context context) {
        super(context);
    }

    public BrowseMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrowseMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void initializeView() {
        mBrowseSection = (RelativeLayout) findViewById(R.id.browse_section);
        AppStudioCore core = AppStudioCore.getInstance();
        // Hidden by default so the section stays invisible when multi-publication is off.
        mBrowseSection.setVisibility(View.GONE);
        if (core.enabledMultiPub()) {
            mBrowseSection.setVisibility(View.VISIBLE);
            initializeBrowse();
        }
    }

    @Override
    public void initializeBrowse() {
        ApplicationConfigManager manager = AppStudioCore.getInstance().getApplicationConfigManager();
        PublicationInfo pubInfo = manager.getLastViewedPublicationInfo();
        // With no last viewed publication the section is hidden even when multi-publication is on.
        if (pubInfo != null) {
            mBrowseSection.setVisibility(View.VISIBLE);
            Spannable browseSpan = new SpannableString(getResources().getString(R.string.browse));
            Spannable pubSpan = new SpannableString(" " + pubInfo.displayName);
            TextView pubTitleView = (TextView) findViewById(R.id.browse_text);
            // Label is the browse string followed by a space and the publication's display name.
            pubTitleView.setText(TextUtils.concat(browseSpan, pubSpan));
            mBrowseSection.setOnClickListener(currentPublicationClickListener);
            mBrowseSection.setTag(pubInfo.id);
        } else {
            mBrowseSection.setVisibility(View.GONE);
        }
    }

    @Override
    public void openPublication(final long configId) {
        closeLeftMenu();
        // wait for the drawer to close before switching activities
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // The target activity class comes from the core singleton rather than being fixed
                // here.
                Class storeClass = AppStudioCore.getInstance().getIssueManagerActivityClass();
                Intent intent = new Intent(getContext(), storeClass);
                // The configuration id travels as the EXTRA_KEY_CONFIG_ID extra.
                intent.putExtra("EXTRA_KEY_CONFIG_ID", configId);
                // REORDER_TO_FRONT brings an existing instance of the target activity forward
                // instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // The context is then cast to Activity for the fade transition, so it must be one.
                getContext().startActivity(intent);
                ((Activity) getContext()).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }},
            CLOSE_DRAWER_ANIMATION_TIME);

    }
}
