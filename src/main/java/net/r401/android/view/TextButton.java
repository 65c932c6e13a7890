/*
 * Adds nothing to AppCompatButton; the three constructors pass straight through, so layouts can
 * inflate it with attributes and a default style.
 */
package net.r401.android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The text buttons of the status area.
 */
public class TextButton extends AppCompatButton {
    public TextButton(Context context) {
        super(context);
    }

    public TextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
