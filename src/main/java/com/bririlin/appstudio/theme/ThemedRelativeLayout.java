/*
 * Gives a relative layout a background color picked by a color attribute in its layout XML and
 * resolved through ThemeManager. Only the two-argument constructor, which is the one used for XML
 * inflation, applies it; the other constructors keep the declared background.
 */
package com.bririlin.appstudio.theme;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.bririlin.appstudio.core.R;

/**
 * Themed relativelayout which will change background,
 * if attribute applied in layout file
 */
public class ThemedRelativeLayout extends RelativeLayout implements ThemedViewsInterface
{

    public ThemedRelativeLayout(Context context)
    {
        super(context);
    }

    public ThemedRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Runs after super so that getBackground() already holds the background declared in XML.
        initializeView(context, attrs);
    }

    public ThemedRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void initializeView(Context context, AttributeSet attrs)
    {
        int color = ThemeManager.getColorIntFromAttrs(context, attrs);
        // A result of 0 means no attribute, an unknown id or no theme color, so the declared
        // background stays; a theme color of fully transparent black also parses to 0 and is
        // skipped.
        if (color != 0)
        {
            // set background color in runtime to layer drawable if Layer Drawable is background
            LayerDrawable bgDrawable = getBackground() instanceof LayerDrawable ? (LayerDrawable) getBackground() : null;

            if (bgDrawable != null)
            {
                // Recolors only the layer with id background and keeps the other layers, so that
                // layer must be a GradientDrawable.
                final GradientDrawable shape = (GradientDrawable) bgDrawable.findDrawableByLayerId(R.id.background);
                shape.setColor(color);
            }
            else
            {
                setBackgroundColor(color);
            }
        }
    }
}
