package com.bririlin.appstudio.util;

/**
 * Told by a left menu when its drawer should close, e.g. after an item was picked.
 */
public interface OnCloseLeftMenuListener {
    /**
     * Called by the menu; the listener owns the drawer and closes it.
     */
    void notifyCloseLeftMenu();
}
