/*
 * A RelativeLayout that wraps a replacement video and takes part in InteractiveView notices. Both
 * appear and disappear notices are ignored here.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class HTML5ReplacementVideoViewContainer extends RelativeLayout implements InteractiveView {

    public HTML5ReplacementVideoViewContainer(Context context) {
        super(context);
    }

    public HTML5ReplacementVideoViewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void notifyWillAppear() {

    }

    @Override
    public void notifyWillDisappear() {

    }
}
