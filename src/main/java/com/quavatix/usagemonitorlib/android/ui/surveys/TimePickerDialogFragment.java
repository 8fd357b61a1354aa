/*
 * Shows a time picker in an alert dialog and hands the chosen time to the hosting activity, which
 * must implement TimePickerListener. newInstance packs an optional title and default time into the
 * arguments bundle, and onCreate reads them back. onCreateDialog then builds the picker and the
 * Set and Cancel buttons from those values. Only the Set button sets timeSet and calls onTimeSet,
 * which passes a Calendar for today at the picked hour and minute to the listener.
 */
package com.quavatix.usagemonitorlib.android.ui.surveys;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.widget.TimePicker;

import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

import java.util.Calendar;
import java.util.Locale;

public class TimePickerDialogFragment extends DialogFragment {

    /**
     * Receives the dialog fragment itself together with the picked time.
     */
    interface TimePickerListener {
        public void onTimeSelected(Fragment fragment, Calendar timeCalendar);
    }

    /**
     * Becomes true only when Set is pressed, and it guards onTimeSet so that a call without it
     * reports nothing.
     */
    private boolean timeSet;
    private String title;
    private Calendar defaultTime;
    private TimePickerListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails attachment with a descriptive ClassCastException when the activity does not
            // implement the listener interface.
            listener = (TimePickerListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement TimePickerListener");
        }
    }

    public static TimePickerDialogFragment newInstance(String title, Calendar defaultTime) {
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();

        Bundle args = new Bundle();
        // Storing the values as arguments rather than fields lets onCreate read them back when the
        // framework recreates the fragment.
        args.putSerializable("title", title);
        args.putSerializable("defaultTime", defaultTime);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            title = getArguments().getString("title");
            defaultTime = (Calendar) getArguments().getSerializable("defaultTime");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // With no default time the picker opens at the current time.
        if (defaultTime == null) {
            // we create it
            defaultTime = Calendar.getInstance(Locale.US);
        }

        int defaultHour = defaultTime.get(Calendar.HOUR_OF_DAY);
        int defaultMinute = defaultTime.get(Calendar.MINUTE);

        // The themed context is used for both the picker and the dialog builder, so the time
        // picker dialog theme applies to both.
        ContextThemeWrapper contextDialog = new ContextThemeWrapper(getActivity(),
                R.style.time_picker_dialog_theme);

        final IntervalTimePicker picker = new IntervalTimePicker(contextDialog, 15);
        picker.setIs24HourView(android.text.format.DateFormat
                .is24HourFormat(getActivity()));
        picker.setCurrentHour(defaultHour);
        picker.setCurrentMinute(defaultMinute);

        AlertDialog dialog = new AlertDialog.Builder(contextDialog)
                .setView(picker)
                                .setPositiveButton(ResourceStrings.getString(R.string.time_picker_set_button), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                int which) {
                                        timeSet = true;
                                        onTimeSet(picker,
                                                picker.getCurrentHour(),
                                                picker.getCurrentMinute());
                                    }
                                })
                                .setNegativeButton(ResourceStrings.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                                    // Cancel does nothing, so neither timeSet nor the listener is
                                    // touched.
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                            int which) {

                                    }
                                }).create();

        if (title != null) {
            dialog.setTitle(title);
        }

        return dialog;
    }

    public void onTimeSet(TimePicker view, int hour, int minute) {
        if (timeSet) {
            // Seconds and milliseconds are zeroed, so picking 08:15 yields today at exactly
            // 08:15:00.000.
            Calendar time = Calendar.getInstance(Locale.US);
            time.set(Calendar.HOUR_OF_DAY, hour);
            time.set(Calendar.MINUTE, minute);
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0);

            listener.onTimeSelected(this, time);
        }
    }

}
