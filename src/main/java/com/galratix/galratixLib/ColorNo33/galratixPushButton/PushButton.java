package com.galratix.galratixLib.ColorNo33.galratixPushButton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that dims while pressed, so a tap shows even on a tinted background.
 */
public class PushButton extends Button {

    public PushButton(Context context) {
        super(context);
    }

    public PushButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        setAlpha(pressed ? 0.6f : 1.0f);
    }
}
