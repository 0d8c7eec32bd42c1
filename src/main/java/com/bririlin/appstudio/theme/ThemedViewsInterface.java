package com.bririlin.appstudio.theme;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A view that takes its colour from the theme file through the AppStudioTheme colors attribute.
 */
public interface ThemedViewsInterface
{
    /**
     * Takes the attributes the view was created with, to read its colour attribute.
     */
    void initializeView(Context context, AttributeSet attrs);
}
