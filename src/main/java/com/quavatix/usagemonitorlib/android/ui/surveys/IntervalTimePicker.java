/*
 * Restricts a TimePicker's minute spinner to steps of a fixed interval, so the spinner holds step
 * indexes rather than minutes. setMinuteInterval rebuilds the spinner by reaching through
 * reflection into the platform picker's private fields, and it turns the interval on only when
 * that succeeds. Once the interval is on, getCurrentMinute and setCurrentMinute convert between
 * spinner index and real minutes, so callers still work in minutes from 0 to 59.
 */
package com.quavatix.usagemonitorlib.android.ui.surveys;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import com.quavatix.usagemonitorlib.android.ui.UiUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class IntervalTimePicker extends TimePicker {

    private int minuteInterval;
    private boolean intervalSet = false;

    /**
     * A picker built from layout attributes has no interval until setMinuteInterval is called, so
     * until then minutes pass through unchanged.
     */
    public IntervalTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntervalTimePicker(Context context, int minuteInterval) {
        super(context);
        setMinuteInterval(minuteInterval);
    }

    /**
     * A failed configuration leaves the earlier interval state as it was. An interval of zero
     * throws ArithmeticException from the division before any reflection runs.
     */
    public void setMinuteInterval(int minuteInterval) {
        if (configureMinuteSpinner(minuteInterval)) {
            this.minuteInterval = minuteInterval;
            intervalSet = true;
        }
    }

    /**
     * Returns true only if the spinner was rebuilt; any exception during the lookup or setup is
     * logged and gives false. With an interval of 15, numValues is 4 and the labels 00, 15, 30 and
     * 45 are shown for spinner values 0 to 3.
     */
    private boolean configureMinuteSpinner(int minuteInterval) {
        int numValues = 60 / minuteInterval;
        List<String> displayedValues = new ArrayList<>();
        for (int i = 0; i < 60; i += minuteInterval) {
            displayedValues.add(String.format("%02d", i));
        }
        String[] minutesArray = displayedValues.toArray(new String[displayedValues.size()]);

        try {
            NumberPicker mMinuteSpinner;
            // From Lollipop on, the minute spinner sits on a delegate object held in the
            // superclass field mDelegate; earlier versions keep it directly on TimePicker.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Field delegateField = getClass().getSuperclass().getDeclaredField("mDelegate");
                delegateField.setAccessible(true);
                Object delegate = delegateField.get(this);
                Field mMinuteSpinnerField = delegate.getClass().getDeclaredField("mMinuteSpinner");
                mMinuteSpinnerField.setAccessible(true);
                mMinuteSpinner = (NumberPicker) mMinuteSpinnerField.get(delegate);
            } else {
                Field mMinuteSpinnerField = getClass().getSuperclass().getDeclaredField("mMinuteSpinner");
                mMinuteSpinnerField.setAccessible(true);
                mMinuteSpinner = (NumberPicker) mMinuteSpinnerField.get(this);
            }
            if(mMinuteSpinner != null) {
                mMinuteSpinner.setMinValue(0);
                mMinuteSpinner.setMaxValue(numValues - 1);
                mMinuteSpinner.setDisplayedValues(minutesArray);
                try {
                    // Wrapping can throw IllegalStateException when there are too few values. It
                    // is caught here so the rest of the setup still runs.
                    mMinuteSpinner.setWrapSelectorWheel(true);
                    Field mInputTextField = mMinuteSpinner.getClass().getDeclaredField("mInputText");
                    mInputTextField.setAccessible(true);
                    EditText mInputText = (EditText) mInputTextField.get(mMinuteSpinner);
                    // A numeric raw input type gives the spinner's text field a number keyboard
                    // when the user types a value.
                    mInputText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
                } catch (IllegalStateException exc) {
                    exc.printStackTrace();
                    UiUtils.logWarning("TimePicker Interval - Too few items for the selector to enable wrapping.");
                }
            }
            Field mInputTextField = mMinuteSpinner.getClass().getDeclaredField("mInputText");
            mInputTextField.setAccessible(true);
            EditText mInputText = (EditText) mInputTextField.get(mMinuteSpinner);
            mInputText.setRawInputType(InputType.TYPE_CLASS_NUMBER);

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            UiUtils.logWarning("TimePicker Interval - Error! Reflection no longer works... Check grepcode source for new values.");
        }
        return false;
    }

    @Override
    public Integer getCurrentMinute() {
        int result = super.getCurrentMinute();
        // Maps the spinner index back to minutes, so with an interval of 15, index 3 gives 45.
        return intervalSet ? ((result * minuteInterval) % 60) : result;
    }

    @Override
    public void setCurrentMinute(Integer currentMinute) {
        if (intervalSet) {
            // Integer division rounds down to the step below, so 37 with an interval of 15 selects
            // index 2, which reads back as 30.
            super.setCurrentMinute(currentMinute / minuteInterval);
        }
        else {
            super.setCurrentMinute(currentMinute);
        }
    }
}
