// Stand-in for Google's sign-in button: a FrameLayout whose child 0 is its label.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SignInButton extends FrameLayout {

    public static final int SIZE_STANDARD = 0;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextView label = new TextView(context);
        label.setText("Sign in");
        addView(label);
    }

    /**
     * Ignored in this stub, unlike Google's button, which resizes itself.
     */
    public void setSize(int buttonSize) {
    }
}
