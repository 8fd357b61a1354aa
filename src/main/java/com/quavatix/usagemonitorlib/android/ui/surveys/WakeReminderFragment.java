/*
 * Lets the user pick a wake-up time and stores a reminder time derived from it through
 * TouchpointsManager. onTimeChanged shifts the picked time forward before saving it: one hour when
 * the UK customisation flag is on, two hours otherwise. onCreateView reads the saved value and
 * shifts it back by the same amount, so the button shows the wake time again. Clicking the time
 * button opens a picker seeded from the button's current text.
 */
package com.quavatix.usagemonitorlib.android.ui.surveys;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

import java.util.Calendar;

public class WakeReminderFragment extends BaseTimeFragment implements View.OnClickListener {

    @Override
    protected void onTimeChanged(Calendar time) {
        if (time != null) {
            if (UMSDK.useTouchPointsUKCustomisations()) {
                time.add(Calendar.HOUR_OF_DAY, 1);
            } else {
                time.add(Calendar.HOUR_OF_DAY, 2);
            }
        }
        TouchpointsManager.getInstance().setTouchpointsWakeUpReminderTime(time);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View views = super.onCreateView(inflater, container, savedInstanceState);

        TextView blurbText = (TextView) views.findViewById(R.id.reminderBlurb);
        blurbText.setText(ResourceStrings.getString(R.string.wake_reminder_purpose_text));

        TextView timeText = (TextView) views.findViewById(R.id.timeText);
        timeText.setText(ResourceStrings.getString(R.string.wake_reminder_time_label));

        TextView timeNoteText = (TextView) views.findViewById(R.id.timeNote);
        timeNoteText.setText(ResourceStrings.getString(R.string.wake_reminder_note));

        timeButton.setOnClickListener(this);
        positiveButton.setText(ResourceStrings.getString(R.string.wake_reminder_next_button));

        selectedTime = TouchpointsManager.getInstance().getTouchpointsWakeUpReminderTime();
        // The stored reminder time is offset from the wake time; undo the same offset for display.
        if (selectedTime != null) {
            selectedTime.add(Calendar.HOUR_OF_DAY, UMSDK.useTouchPointsUKCustomisations() ? -1 : -2);
        }
        updateTimeButton(selectedTime);

        return views;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.timeButton) {
            // While the button still shows the unset label there is no time to parse, so the
            // picker opens at 07:00. Otherwise the displayed text is parsed back into a Calendar.
            Calendar time = timeButton.getText().toString().equals(ResourceStrings.getString(R.string.set_time_button))
                    ? TimeUtils.parseTime("07:00", getActivity()) : TimeUtils.parseLocalTime(timeButton.getText().toString(), getActivity());
            TimePickerDialogFragment.newInstance(ResourceStrings.getString(R.string.wake_reminder_picker_title), time).show(getActivity().getSupportFragmentManager(), "WAKE_TIME_PICKER_DIALOG_FRAGMENT");
        }
    }
}
