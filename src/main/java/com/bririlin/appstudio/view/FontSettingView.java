/*
 * A font-size picker: two image buttons step a sample text through a caller-supplied list of sp
 * sizes. Each chosen size is saved to SharedPreferences and reported to analytics. onFinishInflate
 * must run before setSizeList, because setSizeList writes to the sample text. setSizeList must run
 * before any click, because the list starts empty and the bounds are read from it. The static
 * getPreferredFontSize reads the same stored value, so other code can get the size without an
 * instance.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bririlin.appstudio.AppStudioCore;
import com.bririlin.appstudio.core.R;
import com.bririlin.appstudio.tracking.AppStudioGATracker;

import java.util.ArrayList;
import java.util.List;

public class FontSettingView extends RelativeLayout {

    /**
     * Name of the private SharedPreferences file that holds the chosen size. FONT_SIZE is the int
     * key inside it.
     */
    public static final String FONT_SETTINGS = "ISSUE_FONT_SETTINGS";
    public static final String FONT_SIZE = "ISSUE_FONT_SIZE";
    private int mBiggestSize;
    private int mSmallestSize;
    private int mCurrentSize;
    /**
     * Sizes are expected in ascending order: the first entry is the smallest and the last entry is
     * the biggest.
     */
    private List<Integer> mSizeList = new ArrayList<>();
    private ImageView mFontIncrease;
    private ImageView mFontDecrease;
    private TextView mSampleText;

    public FontSettingView(Context context) {
        super(context);
    }

    public FontSettingView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public FontSettingView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The three child ids must exist in the inflated layout, since the results are cast and
        // used without checks.
        mFontIncrease = (ImageView) findViewById(R.id.font_increase);
        mFontDecrease = (ImageView) findViewById(R.id.font_decrease);
        mSampleText = (TextView) findViewById(R.id.font_text_display);
        mFontIncrease.setOnClickListener(fontIncreaseListener);
        mFontDecrease.setOnClickListener(fontDecreaseListener);
    }

    /**
     * Starts from the stored size. A stored 0 means no size has been saved yet and maps to the
     * smallest entry. For example, with [14, 16, 18] and nothing saved, the sample shows 14 sp and
     * only increase stays enabled. An empty list throws here when the last element is read.
     */
    public void setSizeList(List<Integer> sizeList) {

        mSizeList = sizeList;
        mCurrentSize = getPreferredFontSize();
        mBiggestSize = sizeList.get(sizeList.size() - 1);
        mSmallestSize = sizeList.get(0);

        if (mCurrentSize == 0) {
            mCurrentSize = mSmallestSize;
        }

        mSampleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, mCurrentSize);
        enableIncrease(mCurrentSize != mBiggestSize);
        enableDecrease(mCurrentSize != mSmallestSize);

    }

    /**
     * Moves one step up the list from the current size, then updates the sample, re-evaluates both
     * buttons, saves and tracks. If the current size is not in the list, indexOf gives -1, the
     * size stays unchanged, and it is still saved and tracked.
     */
    private View.OnClickListener fontIncreaseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int currentSizeIndex = mSizeList.indexOf(mCurrentSize);
            if (currentSizeIndex != -1
                    && currentSizeIndex < mSizeList.size()) {
                mCurrentSize = mSizeList.get(currentSizeIndex + 1);
            }
            mSampleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, mCurrentSize);
            enableIncrease(!(mCurrentSize == mBiggestSize));
            enableDecrease(!(mCurrentSize == mSmallestSize));
            savePreferredFontSize(mCurrentSize);
            trackFontSizeChangeEvent(mCurrentSize);
        }
    };

    /**
     * Mirror of the increase listener, stepping one entry down the list.
     */
    private View.OnClickListener fontDecreaseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int currentSizeIndex = mSizeList.indexOf(mCurrentSize);
            if (currentSizeIndex != -1
                    && currentSizeIndex < mSizeList.size()) {
                mCurrentSize = mSizeList.get(currentSizeIndex - 1);
            }
            mSampleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, mCurrentSize);
            enableIncrease(!(mCurrentSize == mBiggestSize));
            enableDecrease(!(mCurrentSize == mSmallestSize));
            savePreferredFontSize(mCurrentSize);
            trackFontSizeChangeEvent(mCurrentSize);
        }
    };

    /**
     * Disabled buttons are dimmed to half alpha and also stop receiving clicks.
     */
    public void enableIncrease(boolean enable) {
        if (enable) {
            mFontIncrease.setAlpha(1f);
        } else {
            mFontIncrease.setAlpha(0.5f);
        }
        mFontIncrease.setEnabled(enable);
    }

    public void enableDecrease(boolean enable) {
        if (enable) {
            mFontDecrease.setAlpha(1f);
        } else {
            mFontDecrease.setAlpha(0.5f);
        }
        mFontDecrease.setEnabled(enable);
    }

    /**
     * Uses the application context, so the value is shared across screens. apply() writes
     * asynchronously without blocking the click.
     */
    public void savePreferredFontSize(int fontSize) {
        SharedPreferences sharedPreferences = AppStudioCore.getAppContext()
                .getSharedPreferences(FONT_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(FONT_SIZE, fontSize);
        editor.apply();
    }

    public static int getPreferredFontSize() {
        SharedPreferences sharedPreferences = AppStudioCore.getAppContext()
                .getSharedPreferences(FONT_SETTINGS, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(FONT_SIZE, 0);
    }

    /**
     * Reports only when analytics is enabled; otherwise the change is just saved.
     */
    public void trackFontSizeChangeEvent(int value) {
        if(AppStudioGATracker.isGAEnabled()) {
            AppStudioCore.getInstance().getGATracker().trackFontSizeChangeEvent(value);
        }
    }
}
