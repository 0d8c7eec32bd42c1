/*
 * Lets a listener see key events before the input method does. A listener that returns true
 * consumes the key. Otherwise the EditText handles the key as usual.
 */
package com.bririlin.appstudio.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports keys before the input method sees them, e.g. the Back that closes the
 * keyboard.
 */
public class PreImeListeningEditText extends EditText {

    public interface OnKeyPreImeListener {
        boolean onKeyPreIme(PreImeListeningEditText editText, int keyCode, KeyEvent event);
    }

    private OnKeyPreImeListener mOnKeyPreImeListener;

    public PreImeListeningEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Passing null removes the listener.
     */
    public void setOnKeyPreImeListener(OnKeyPreImeListener listener) {
        mOnKeyPreImeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // When there is no listener, or the listener returns false, the event goes to super. The
        // normal behaviour, such as Back closing the keyboard, then stays in place.
        if (mOnKeyPreImeListener != null && mOnKeyPreImeListener.onKeyPreIme(this, keyCode, event)) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
