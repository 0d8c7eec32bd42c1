package com.bririlin.appstudio.view;

import android.content.Context;

/**
 * The poster image shown over an inline video widget until it is tapped.
 */
public class WidgetInlineVideoPosterView extends WidgetImageView {

    /**
     * Position and size go unchanged to WidgetImageView.
     */
    public WidgetInlineVideoPosterView(Context context, String posterPath, int x, int y, int width, int height) {
        super(context, posterPath, x, y, width, height);
    }
}
