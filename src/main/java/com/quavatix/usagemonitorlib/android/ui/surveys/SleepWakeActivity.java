/*
 * Collects a sleep time and a wake time and hands both to TouchpointsManager. Each time button
 * opens a TimePickerDialogFragment under a fixed tag, and onTimeSelected uses that tag to write
 * the picked time back onto the matching button as text. The button text is the only place the
 * chosen times are kept, and submit parses it back into Calendars. The sleepSet and wakeSet flags
 * control the submit button, which stays disabled until both are true.
 */
package com.quavatix.usagemonitorlib.android.ui.surveys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;
import com.quavatix.usagemonitorlib.android.ui.baseactivities.BaseActionBarActivity;

import java.util.Calendar;
import java.util.Locale;

public class SleepWakeActivity extends BaseActionBarActivity implements TimePickerDialogFragment.TimePickerListener {

    private Button sleepButton;
    private Button wakeButton;
    private Button submitButton;
    private View sleepContainer;
    private View wakeContainer;

    /**
     * Set when a time has been picked, or when its section is hidden, because a hidden section
     * needs no answer.
     */
    private boolean sleepSet = false;
    private boolean wakeSet = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sleep_wake_activity);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        setTitle(ResourceStrings.getString(R.string.half_hour_diary_entries_title));

        sleepButton = (Button)findViewById(R.id.sleepButton);
        wakeButton = (Button)findViewById(R.id.wakeButton);
        sleepContainer = findViewById(R.id.sleepContainer);
        wakeContainer = findViewById(R.id.wakeContainer);
        // On the panel's first day the sleep section is hidden and counts as answered; on the day
        // after the last day, the same applies to the wake section.
        if (TouchpointsManager.getInstance().isFirstDayOfPanel()) {
            sleepContainer.setVisibility(View.GONE);
            sleepSet = true;
        }
        else {
            // Set the sleep section texts.
            ((TextView)findViewById(R.id.sleepHeaderText)).setText(ResourceStrings.getString(R.string.sleep_time_header));
            ((TextView)findViewById(R.id.sleepBlurb)).setText(ResourceStrings.getString(R.string.sleep_question));
            ((TextView)findViewById(R.id.sleepLabel)).setText(ResourceStrings.getString(R.string.slept_at_label));
        }
        if (TouchpointsManager.getInstance().isDayAfterLastDayOfPanel()) {
            wakeContainer.setVisibility(View.GONE);
            wakeSet = true;
        }
        else {
            // Set the wake section texts.
            ((TextView)findViewById(R.id.wakeHeaderText)).setText(ResourceStrings.getString(R.string.wake_time_header));
            ((TextView)findViewById(R.id.wakeBlurb)).setText(ResourceStrings.getString(R.string.wake_question));
            ((TextView)findViewById(R.id.wakeLabel)).setText(ResourceStrings.getString(R.string.woke_up_at_label));
        }

        submitButton = (Button)findViewById(R.id.submitButton);
        submitButton.setText(ResourceStrings.getString(R.string.sleep_wake_times_done));
        updateSubmitButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onSleepTimeClicked(View v) {
        Calendar time = null;
        // The button shows the placeholder until a time is picked, so matching it means no time
        // has been chosen and the picker opens at 23:00; otherwise it opens at the time shown on
        // the button.
        if (sleepButton.getText().toString().equals(ResourceStrings.getString(R.string.set_time_button))) {
            time = TimeUtils.parseTime("23:00", this);
        }
        else {
            time = TimeUtils.parseLocalTime(sleepButton.getText().toString(), this);
        }

        TimePickerDialogFragment timePicker = TimePickerDialogFragment.newInstance(ResourceStrings.getString(R.string.sleep_time_picker_title), time);
        timePicker.show(getSupportFragmentManager(), "SLEEP_TIME_PICKER_DIALOG_FRAGMENT");
    }

    public void onWakeTimeClicked(View v) {
        Calendar time = null;
        if (wakeButton.getText().toString().equals(ResourceStrings.getString(R.string.set_time_button))) {
            // Uses the same placeholder test as the sleep button, with a default of 07:00.
            time = TimeUtils.parseTime("07:00", this);
        }
        else {
            time = TimeUtils.parseLocalTime(wakeButton.getText().toString(), this);
        }

        TimePickerDialogFragment timePicker = TimePickerDialogFragment.newInstance(ResourceStrings.getString(R.string.wake_time_picker_title), time);
        timePicker.show(getSupportFragmentManager(), "WAKE_TIME_PICKER_DIALOG_FRAGMENT");
    }

    public void onSubmitButtonClicked(View v) {
        // Hidden sections pass null instead of a time. The wake time is compared with one hour
        // ahead of now, and the sleep time with now itself.
        Calendar wakeTime = (wakeContainer.getVisibility() != View.GONE)
                            ? toCalendar(wakeButton.getText().toString(), 1) : null;
        // Convert sleep time into previous day if necessary.
        Calendar sleepTime = (sleepContainer.getVisibility() != View.GONE)
                             ? toCalendar(sleepButton.getText().toString(), 0) : null;
        TouchpointsManager.getInstance().setWakeAndSleepTimes(wakeTime, sleepTime);
        finish();
    }

    /**
     * Parses a button's text and moves it back one day if it lies after the current time plus
     * hourOffset hours. If the parsed time falls on today and the clock reads 08:30, a sleep time
     * of 23:00 (offset 0) is after 08:30 and becomes yesterday, while a wake time of 07:00 (offset
     * 1) is compared with 09:30 and stays on today.
     */
    private Calendar toCalendar(String time, int hourOffset) {
        Calendar result = TimeUtils.parseLocalTime(time, this);
        Calendar lateTimeDayBefore = Calendar.getInstance(Locale.US);
        // Move the current time ahead by the given number of hours.
        lateTimeDayBefore.add(Calendar.HOUR_OF_DAY, hourOffset);

        if (result.after(lateTimeDayBefore)) {
            // If this is after the shifted current time, assume that this time is
            // intended for the previous day.
            result.add(Calendar.DAY_OF_YEAR, -1);
        }

        // Ignore seconds & milliseconds
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }


    @Override
    public void onTimeSelected(Fragment fragment, Calendar time) {
        // These tags must match the ones passed to show in the click handlers; otherwise the
        // picked time is dropped.
        if (fragment.getTag().equals("SLEEP_TIME_PICKER_DIALOG_FRAGMENT")) {
            sleepButton.setText(TimeUtils.formatTime(time, this));
            sleepSet = true;
        }

        if (fragment.getTag().equals("WAKE_TIME_PICKER_DIALOG_FRAGMENT")) {
            wakeButton.setText(TimeUtils.formatTime(time, this));
            wakeSet = true;
        }

        updateSubmitButton();
    }

    private void updateSubmitButton() {
        // Unset buttons are reset to the placeholder text, which the click handlers use to choose
        // a default time.
        if (!sleepSet) {
            sleepButton.setText(ResourceStrings.getString(R.string.set_time_button));
        }
        if (!wakeSet) {
            wakeButton.setText(ResourceStrings.getString(R.string.set_time_button));
        }

        if (sleepSet && wakeSet) {
            submitButton.setEnabled(true);
            // Alpha 255 shows the text at full strength when the button is enabled; 80 dims it
            // while the button is disabled.
            submitButton.setTextColor(submitButton.getTextColors().withAlpha(255));
        }
        else {
            submitButton.setEnabled(false);
            submitButton.setTextColor(submitButton.getTextColors().withAlpha(80));
        }
    }
}
