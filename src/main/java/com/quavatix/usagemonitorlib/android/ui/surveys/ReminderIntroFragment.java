/*
 * Shows the diary setup information screen with a title and body text from resource strings. It
 * also relabels and enables a Next button that lives in the hosting activity's layout rather than
 * in this fragment's view.
 */
package com.quavatix.usagemonitorlib.android.ui.surveys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;

public class ReminderIntroFragment extends Fragment {
    protected Button positiveButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looked up on the activity, not the fragment view, so the activity's content must already
        // contain positiveButton by the time onCreate runs.
        positiveButton = (Button) getActivity().findViewById(R.id.positiveButton);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.reminder_intro_fragment,
                container, false);

        TextView titleHeader = (TextView) view.findViewById(R.id.ReminderIntroTitle);
        titleHeader.setText(ResourceStrings.getString(R.string.diary_setup_information_screen_title));

        TextView titleText = (TextView) view.findViewById(R.id.ReminderIntroText);
        titleText.setText(ResourceStrings.getString(R.string.diary_setup_information_screen_body));

        positiveButton.setText(ResourceStrings.getString(R.string.wake_reminder_next_button));
        positiveButton.setEnabled(true);
        // Alpha 255 makes the button text fully opaque.
        positiveButton.setTextColor(positiveButton.getTextColors().withAlpha(255));

        return view;
    }
}
