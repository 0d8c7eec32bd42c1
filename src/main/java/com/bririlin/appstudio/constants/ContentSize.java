package com.bririlin.appstudio.constants;

/**
 * Page widths of issue content made for tablets of the classic 768 x 1024 design size; content of
 * any other width was made for Android screens.
 */
public class ContentSize {

    private static final int TABLET_PORTRAIT_WIDTH = 768;
    private static final int TABLET_LANDSCAPE_WIDTH = 1024;

    /**
     * Only the exact widths 768 and 1024 count as tablet content; 800, say, is Android content.
     */
    public static boolean isAndroidContent(int width) {
        return width != TABLET_PORTRAIT_WIDTH && width != TABLET_LANDSCAPE_WIDTH;
    }
}
