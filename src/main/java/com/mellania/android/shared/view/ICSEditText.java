/*
 * EditText whose key events can be offered to one optional listener before the input method sees
 * them; the listener consumes an event by returning true.
 */
package com.mellania.android.shared.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class ICSEditText extends EditText {

    private KeyPreImeListener keyPreImeListener;

    public interface KeyPreImeListener {
        boolean onKeyPreIme(int keyCode, KeyEvent event);
    }

    public ICSEditText(Context context) {
        super(context);
    }

    public ICSEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ICSEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // True ends handling here, skipping the superclass; false or no listener falls through.
        if (keyPreImeListener != null && keyPreImeListener.onKeyPreIme(keyCode, event)) {
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Replaces any earlier listener; null removes it.
     */
    public void setKeyPreImeListener(KeyPreImeListener listener) {
        keyPreImeListener = listener;
    }
}
