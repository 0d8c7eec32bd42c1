package com.bririlin.appstudio.theme;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Themed button, which will change button background if attribute applied in layout xml
 */
public class ThemedButton extends Button implements ThemedViewsInterface
{

    /**
     * ThemedButton constructor
     *
     * @param context context
     */
    public ThemedButton(Context context)
    {
        super(context);
    }

    /**
     * ThemedButton constructor
     *
     * @param context context
     * @param attrs   attrs
     */
    public ThemedButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Only this two-argument constructor applies the theme. Views built in code or with a
        // defStyle keep their default background.
        initializeView(context, attrs);
    }

    /**
     * ThemedButton constructor
     *
     * @param context  context
     * @param attrs    attrs
     * @param defStyle style
     */
    public ThemedButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void initializeView(Context context, AttributeSet attrs)
    {
        int color = ThemeManager.getColorIntFromAttrs(context, attrs);
        // Zero means no theme color, so the button keeps its XML background.
        if (color != 0)
        {
            setBackgroundColor(color);
        }
    }
}
