/*
 * Stand-in for IndeterminateCheckBox of the "indeterminate-checkbox" library (JitPack), which
 * can't be had here: a CheckBox with a third, indeterminate state, reported as a null Boolean.
 * Only the members the app calls. The listener fires when the state changes, not when it is
 * set to the state it already has.
 */
package com.buildware.widget.indeterm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class IndeterminateCheckBox extends CheckBox {

    public interface OnStateChangedListener {
        void onStateChanged(IndeterminateCheckBox checkBox, Boolean state);
    }

    private boolean indeterminate;
    private OnStateChangedListener stateListener;

    public IndeterminateCheckBox(Context context) {
        super(context);
    }

    public IndeterminateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        stateListener = listener;
    }

    /** null while indeterminate, else the checked state. */
    private Boolean getState() {
        return indeterminate ? null : isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        Boolean before = getState();
        indeterminate = false;
        setAlpha(1f);
        super.setChecked(checked);
        notifyChanged(before);
    }

    /** The indeterminate state shows as a faded box. */
    public void setIndeterminate(boolean value) {
        Boolean before = getState();
        indeterminate = value;
        setAlpha(value ? 0.5f : 1f);
        notifyChanged(before);
    }

    /** A tap on an indeterminate box checks it; otherwise it toggles. */
    @Override
    public void toggle() {
        setChecked(indeterminate || !isChecked());
    }

    private void notifyChanged(Boolean before) {
        Boolean after = getState();
        if (stateListener != null && (before == null ? after != null : !before.equals(after))) {
            stateListener.onStateChanged(this, after);
        }
    }
}
