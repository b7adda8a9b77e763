/*
 * A toggle button whose checked state can be changed from code without firing its change listener.
 * It keeps its own copy of the listener so it can detach and reattach it around setChecked.
 */
package com.jalrivan;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * ToggleButton whose state can be set from code without calling its OnCheckedChangeListener.
 */
public class EnhancedToggleButton extends ToggleButton implements ProgrammaticallyCheckable {
    private OnCheckedChangeListener listener;

    public EnhancedToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
        super.setOnCheckedChangeListener(listener);
    }

    @Override
    public void setCheckedProgrammatically(boolean check) {
        // Detaching first keeps setChecked from notifying anyone, and the stored copy is what gets
        // reattached afterwards.
        super.setOnCheckedChangeListener(null);
        setChecked(check);
        super.setOnCheckedChangeListener(listener);
    }
}
