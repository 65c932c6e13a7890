/*
 * Adds nothing to AppCompatImageButton; the three constructors pass straight through, so layouts
 * can inflate it with attributes and a default style like any other view.
 */
package net.r401.android.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * The image buttons of the index's bottom bar.
 */
public class ImageButton extends AppCompatImageButton {
    public ImageButton(Context context) {
        super(context);
    }

    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
