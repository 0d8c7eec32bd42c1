package com.bririlin.appstudio.constants;

import com.bririlin.appstudio.AppStudioCoreApplication;

/**
 * How the reader shows its action bar, from the app setting navBarVisibility: always (show),
 * never (hide), or on a tap over the page (interactive, the default for any other value).
 */
public enum ActionBarOptions {
    SHOW, HIDE, INTERACTIVE;

    /**
     * Read once and cached for the process, so a later change of the setting is not picked up.
     */
    private static ActionBarOptions sOption;

    public static ActionBarOptions getActionBarOption() {
        if (sOption == null) {
            String visibility = AppStudioCoreApplication.sInstance.getVariableConstants().getNavBarVisibility();
            sOption = INTERACTIVE;
            for (ActionBarOptions option : values()) {
                // Case-insensitive, so "Show" or "hide" match; null or unknown values leave
                // INTERACTIVE.
                if (option.name().equalsIgnoreCase(visibility)) {
                    sOption = option;
                }
            }
        }
        return sOption;
    }
}
