package com.bririlin.appstudio.view;

/**
 * Shows and hides the parts of a Scrubber. The defaults do nothing and keep the scrubber shown.
 */
public class ScrubberDelegate {

    public void requestSpinnerShown() {
    }

    public void requestSpinnerHidden() {
    }

    public void requestSeekBarShown() {
    }

    public void requestSeekBarHidden() {
    }

    /**
     * false keeps the scrubber shown; true hides it.
     */
    public boolean hideScrubber() {
        return false;
    }
}
