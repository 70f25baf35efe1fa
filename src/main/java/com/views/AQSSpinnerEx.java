package com.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The Spinner used for the option lists of the alert form (dialog_add_alert).
 */
public class AQSSpinnerEx extends Spinner {

    public AQSSpinnerEx(Context context) {
        super(context);
    }

    public AQSSpinnerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
