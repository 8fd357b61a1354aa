/*
 * Base for fragments that choose a time. It inflates a layout holding a time button and links that
 * button to the host activity's positive button. Subclasses pass a chosen Calendar to setTime and
 * receive it, cut to whole minutes, in onTimeChanged. The button label and the positive button's
 * state follow whether a time is set.
 */
package com.quavatix.usagemonitorlib.android.ui.surveys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

import java.util.Calendar;

public abstract class BaseTimeFragment extends Fragment
{
    protected Button timeButton;
    protected Button positiveButton;
    protected Calendar selectedTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Found in the activity's view hierarchy, so the activity must already contain
        // positiveButton when this fragment is created.
        positiveButton = (Button)(getActivity().findViewById(R.id.positiveButton));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.reminder_time_fragment, container, false);

        timeButton = (Button)(rootView.findViewById(R.id.timeButton));

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    @Override
    public void onPause()
    {
        super.onPause();

    }

    /**
     * The button is refreshed before seconds and milliseconds are zeroed, and the caller's
     * Calendar is changed in place before onTimeChanged receives it.
     */
    public void setTime(Calendar time)
    {
        updateTimeButton(time);

        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);

        onTimeChanged(time);
    }

    protected abstract void onTimeChanged(Calendar time);


    /**
     * A null time shows the set-time prompt and disables confirming, with the positive button's
     * text dimmed to alpha 80 of 255.
     */
    protected void updateTimeButton(Calendar time)
    {
        if(time != null)
        {
            timeButton.setText(TimeUtils.formatTime(time, getActivity()));

            positiveButton.setEnabled(true);
            positiveButton.setTextColor(positiveButton.getTextColors().withAlpha(255));
        }
        else // no time set
        {
            timeButton.setText(ResourceStrings.getString(R.string.set_time_button));

            positiveButton.setEnabled(false);
            positiveButton.setTextColor(positiveButton.getTextColors().withAlpha(80));
        }
    }
}
