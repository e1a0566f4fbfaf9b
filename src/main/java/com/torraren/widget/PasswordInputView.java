/*
 * An EditText that only reports the fixed code length the entry screen checks against.
 */
package com.torraren.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The bike code entry: EnterCodeActivity returns the text once it is getPasswordLength() long.
 */
public class PasswordInputView extends EditText {
    // a bike number is 8 characters (BikeLockProtocol.normalizeId)
    private static final int PASSWORD_LENGTH = 8;

    public PasswordInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Always 8; the view itself does not limit how much text can be typed.
     */
    public int getPasswordLength() {
        return PASSWORD_LENGTH;
    }
}
