package com.bririlin.appstudio.util;

/**
 * Told by the bookmark and note adapters when their contextual action bar starts and ends.
 */
public interface OnCABModeListener {
    /**
     * Called when the contextual action bar opens; finishCABMode is called when it closes.
     */
    void startCABMode();

    void finishCABMode();
}
