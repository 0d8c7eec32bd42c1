package com.bririlin.appstudio.theme;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.bririlin.appstudio.core.R;

/**
 * Themed linear layout which will change background
 * if attribute colorvariable applied in layout file
 */
public class ThemedLinearLayout extends LinearLayout implements ThemedViewsInterface
{
    /**
     * ThemedLinearLayout constructor
     *
     * @param context context
     */
    public ThemedLinearLayout(Context context)
    {
        super(context);
    }

    /**
     * ThemedLinearLayout constructor
     *
     * @param context context
     * @param attrs   attrs
     */
    public ThemedLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Only the inflation constructor applies the theme; the other two constructors skip it.
        initializeView(context, attrs);
    }

    /**
     * ThemedLinearLayout constructor
     *
     * @param context  context
     * @param attrs    attrs
     * @param defStyle style
     */
    public ThemedLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void initializeView(Context context, AttributeSet attrs)
    {
        // Like the relative layout, a result of 0 (no color attribute) leaves the declared
        // background or shape as it is.
        int color = ThemeManager.getColorIntFromAttrs(context, attrs);
        if (color == 0)
        {
            return;
        }

        // set background color in runtime to layer drawable if Layer Drawable is background
        LayerDrawable bgDrawable = getBackground() instanceof LayerDrawable ? (LayerDrawable) getBackground() : null;

        if (bgDrawable != null)
        {
            // The layer list must hold a GradientDrawable with id background. If it does not,
            // shape is null or the cast fails.
            final GradientDrawable shape = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.background);
            shape.setColor(color);
        }
        else
        {
            setBackgroundColor(color);
        }
    }
}
