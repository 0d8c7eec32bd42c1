package com.bririlin.selvevio.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Screen helpers.
 */
public class Display {

    /** Hides the soft keyboard shown for the activity's focused view, if any. */
    public static void dismissKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // Without a focused view there is no window token to pass, so nothing is done.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flags 0 hides the keyboard whether it was shown implicitly or explicitly.
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
