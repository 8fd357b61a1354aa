/*
 * Configures the shared time-picking page from BaseTimeFragment for the late-in-day reminder. It
 * fills in the texts, loads the stored time from TouchpointsManager into the button, and opens a
 * picker on click. Each time the base class reports a change through onTimeChanged, the new time
 * is written straight back to TouchpointsManager.
 */
package com.quavatix.usagemonitorlib.android.ui.surveys;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

import java.util.Calendar;

/**
 * Last page of the diary setup: the late-in-day reminder time, stored as picked.
 */
public class LateReminderFragment extends BaseTimeFragment implements View.OnClickListener {

    @Override
    protected void onTimeChanged(Calendar time) {
        // Saved on every change rather than when the page is left, so the last pick is already
        // stored however the page is closed.
        TouchpointsManager.getInstance().setTouchpointsLateInDayReminderTime(time);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View views = super.onCreateView(inflater, container, savedInstanceState);

        TextView blurbText = (TextView) views.findViewById(R.id.reminderBlurb);
        blurbText.setText(ResourceStrings.getString(R.string.late_reminder_purpose_text));

        TextView timeText = (TextView) views.findViewById(R.id.timeText);
        timeText.setText(ResourceStrings.getString(R.string.late_reminder_time_label));

        TextView timeNoteText = (TextView) views.findViewById(R.id.timeNote);
        timeNoteText.setText(ResourceStrings.getString(R.string.late_reminder_note));

        timeButton.setOnClickListener(this);
        positiveButton.setText(ResourceStrings.getString(R.string.late_reminder_done_button));

        // The stored time goes into both selectedTime and the button label; the click handler
        // later reads the label back, not selectedTime.
        selectedTime = TouchpointsManager.getInstance().getTouchpointsLateInDayReminderTime();
        updateTimeButton(selectedTime);

        return views;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.timeButton) {
            // While the button still shows the unset label, the picker opens at 21:00; otherwise
            // it opens at the time currently shown on the button.
            Calendar time = timeButton.getText().toString().equals(ResourceStrings.getString(R.string.set_time_button))
                    ? TimeUtils.parseTime("21:00", getActivity()) : TimeUtils.parseLocalTime(timeButton.getText().toString(), getActivity());
            TimePickerDialogFragment.newInstance(ResourceStrings.getString(R.string.late_reminder_picker_title), time).show(getActivity().getSupportFragmentManager(), "LATE_TIME_PICKER_DIALOG_FRAGMENT");
        }
    }
}
