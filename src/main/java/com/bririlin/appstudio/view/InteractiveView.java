package com.bririlin.appstudio.view;

/**
 * A view laid over a page that starts when its page comes on screen and stops when it leaves.
 */
public interface InteractiveView {

    /**
     * Called as the page is about to come on screen.
     */
    void notifyWillAppear();

    /**
     * Called as the page is about to leave the screen.
     */
    void notifyWillDisappear();
}
