/*
 * Asks for a time of day with an IntervalTimePicker whose minute step comes from the question's
 * presentation params. Picker time changes and touches on the picker's descendants both go through
 * saveTime. saveTime checks the time against the survey start date for wake-time questions,
 * reports either a time answer or null to the inherited listener, and records the result in the
 * answered flag. For wake-time questions the picker starts at the survey start plus one interval,
 * and loadAnswers then overrides that with any stored answer. getAnswers repeats the validity
 * check against the clock at the moment it is called.
 */
package com.quavatix.usagemonitorlib.android.ui.surveys;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.quavatix.usagemonitor.android.surveys.LocalisedString;
import com.quavatix.usagemonitor.android.surveys.SurveyAnswerInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.surveys.SurveyTypes;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.views.IndicatedScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class TimeAnswerFragment extends SurveyQuestionFragment {

    /**
     * Set by saveTime and loadAnswers. It gates the touch listener, so a touch saves the shown
     * time only while no valid answer is recorded.
     */
    private boolean answered = false;

    private IntervalTimePicker timePicker;

    public TimeAnswerFragment() {
    }

    public static TimeAnswerFragment newInstance(String surveyId) {
        TimeAnswerFragment fragment = new TimeAnswerFragment();
        fragment.setSurveyId(surveyId);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (question != null) {
            return createView(inflater, container);
        } else {
            return new View(getActivity());
        }
    }

    /**
     * A touch counts as choosing the shown time even when the user does not change it, which is
     * how the default time becomes an answer. Returning false lets the picker still handle the
     * touch.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (!answered) {
                saveTime(timePicker.getCurrentHour(), timePicker.getCurrentMinute());
            }
            return false;
        }
    };

    // Check that two restrictions hold when applicable to this question:
    //  1) Time is after start of survey
    //  2) Time is not in the future
    private boolean isValidTime(int currentHour, int currentMinute) {
        SurveyInstance settings = SurveyManager.getInstance().getSurveyInstance(surveyId);
        // Without a start date, or for a question that is not a wake time, every time is accepted.
        if (settings.getTouchpointsSurveyStartDate() == null || !question.isWakeTime()) {
            return true;
        }

        // Example: with a start of 22:30, picking 07:00 first gives 07:00 on the start day, which
        // is not after the start. It therefore moves to 07:00 the following day and is rejected if
        // that is still ahead of the current time. Picking 23:00 stays on the start day.
        Calendar timeWithDate = (Calendar) settings.getTouchpointsSurveyStartDate().clone();
        timeWithDate.set(Calendar.HOUR_OF_DAY, currentHour);
        timeWithDate.set(Calendar.MINUTE, currentMinute);
        timeWithDate.set(Calendar.SECOND, 0);
        timeWithDate.set(Calendar.MILLISECOND, 0);

        // If selected time is not after the start of the diary
        if (!settings.getTouchpointsSurveyStartDate().before(timeWithDate)) {
            // Forward to tomorrow
            timeWithDate.add(Calendar.DAY_OF_YEAR, 1);
        }

        // Invalid if it lies in the future
        if (timeWithDate.after(Calendar.getInstance())) {
            return false;
        }
        return true;
    }

    private void saveTime(int currentHour, int currentMinute) {
        if (isValidTime(currentHour, currentMinute)) {
            SurveyAnswerInstance answerInstance = new SurveyAnswerInstance(question);
            // The answer carries today's date with the chosen hour and minute, not the date
            // derived in isValidTime.
            Calendar now = Calendar.getInstance();
            now.set(Calendar.HOUR_OF_DAY, currentHour);
            now.set(Calendar.MINUTE, currentMinute);
            now.set(Calendar.SECOND, 0);
            answerInstance.setTimeValue(now, SurveyTypes.PresentationType.TIME);
            answered = true;
            listener.onAnswerChanged(question, answerInstance);
        }
        else {
            // An invalid time clears the answer by reporting null, and resets answered so the next
            // touch retries.
            answered = false;
            listener.onAnswerChanged(question, null);
        }
    }

    public View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.time_answer_activity, container,
                false);

        timePicker = (IntervalTimePicker) view.findViewById(R.id.timePicker);
        timePicker.setIs24HourView(android.text.format.DateFormat
                                           .is24HourFormat(getActivity()));

        SurveyInstance settings = SurveyManager.getInstance().getSurveyInstance(surveyId);
        int interval = question.getPresentationParams().getMinuteInterval(settings);
        timePicker.setMinuteInterval(interval);

        // If this is a wake reminder, set start time to the start of the diary
        // plus interval
        if (question.isWakeTime()) {
            Calendar start = SurveyManager.getInstance().getSurveyInstance(surveyId)
                    .getTouchpointsSurveyStartDate();
            if (start != null) {
                Calendar startTimePlusInterval = (Calendar) start.clone();
                // Adding the interval can cross midnight: a start of 23:50 with a 15-minute
                // interval presets the picker to 00:05.
                startTimePlusInterval.add(Calendar.MINUTE, interval);

                timePicker.setCurrentHour(startTimePlusInterval.get(Calendar.HOUR_OF_DAY));
                timePicker.setCurrentMinute(startTimePlusInterval.get(Calendar.MINUTE));
            }
        }

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hour, int minute) {
                // Reads the picker's current values rather than the callback arguments before
                // saving.
                int currentHour = timePicker.getCurrentHour();
                int currentMinute = timePicker.getCurrentMinute();
                saveTime(currentHour, currentMinute);
            }
        });
        // Passing false leaves the picker itself without the touch listener, while every nested
        // view group and leaf view below it receives one.
        applyTouchListener(timePicker, touchListener, false);

        // Keeps the picker out of state save and restore dispatched from its parent while leaving
        // its own state saving enabled.
        timePicker.setSaveFromParentEnabled(false);
        timePicker.setSaveEnabled(true);

        TextView questionTextView = (TextView) view.findViewById(R.id.questionTextView);
        questionTextView.setText(question.getTitle().getText(surveyId));

        TextView hintTextView = (TextView) view.findViewById(R.id.hintTextView);
        LocalisedString hint = question.getInstruction();
        if (hint != null) {
            hintTextView.setText(hint.getText(surveyId));
        } else {
            hintTextView.setVisibility(View.GONE);
        }

        if(SurveyManager.getInstance().showSurveyAnswerScrollIndicator()) {
            IndicatedScrollView scrollView = (IndicatedScrollView) view.findViewById(R.id.scrollContainer);
            scrollView.setIconView(view.findViewById(R.id.scrollImage));
        }
        else {
            View scrollIndicator = view.findViewById(R.id.scrollImage);
            scrollIndicator.setVisibility(View.INVISIBLE);
        }

        // Runs after the wake-time preset, so a stored answer replaces the preset time.
        loadAnswers();

        return view;
    }

    /**
     * Works depth-first: leaf views get the listener directly, and nested groups recurse with
     * itself set to true so they get it too. The starting group gets it only when itself is true.
     */
    public void applyTouchListener(ViewGroup vg, View.OnTouchListener listener, boolean itself) {
        if (vg.getChildCount() > 0) {
            for (int i = 0; i < vg.getChildCount(); i++) {
                View v = vg.getChildAt(i);
                if (v instanceof ViewGroup) {
                    applyTouchListener((ViewGroup) v, listener, true);
                } else {
                    v.setOnTouchListener(listener);
                }
            }
        }
        if (itself)
            vg.setOnTouchListener(listener);
    }

    /**
     * If this fragment has a valid answer, return a list with the new SurveyAnswerInstance,
     * otherwise return an empty list.
     *
     * @return The SurveyAnswerInstance objects for the selected answer
     * or an empty list
     */
    @Override
    public List<SurveyAnswerInstance> getAnswers() {
        List<SurveyAnswerInstance> result = new ArrayList<SurveyAnswerInstance>();
        // Validity is checked again because it depends on the current clock: a time that was in
        // the future when picked can become valid later.
        if (hasAnswer() && isValidTime(timePicker.getCurrentHour(), timePicker.getCurrentMinute())) {
            SurveyAnswerInstance answerInstance = new SurveyAnswerInstance(question);
            Calendar now = Calendar.getInstance();
            now.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
            now.set(Calendar.MINUTE, timePicker.getCurrentMinute());
            now.set(Calendar.SECOND, 0);
            answerInstance.setTimeValue(now, SurveyTypes.PresentationType.TIME);
            result = Arrays.asList(answerInstance);
        }
        return result;
    }

    /**
     * Return true when the user has selected a time. Note that this may occur with the
     * default time.
     *
     * @return The boolean indicating whether a time is selected
     */
    @Override
    public boolean hasAnswer() {
        return answered;
    }

    @Override
    protected void loadAnswers() {
        SurveyInstance settings = SurveyManager.getInstance().getSurveyInstance(surveyId);

        for (SurveyAnswerInstance answerInstance : settings.getQuestionInstance(settings.getCurrentQuestionId())
                .getAnswers()) {

            Calendar time = answerInstance.getTimeValue(SurveyTypes.PresentationType.TIME);
            // Every stored answer is applied in turn, so the last one is shown, and answered is
            // set without running isValidTime.
            timePicker.setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(time.get(Calendar.MINUTE));
            answered = true;
        }
    }
}
