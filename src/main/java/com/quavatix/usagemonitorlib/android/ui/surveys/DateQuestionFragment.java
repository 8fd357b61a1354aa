/*
 * Presents a date question through a DatePicker and reports the chosen date to the host activity
 * as a survey answer. Created through newInstance, it builds the question view only when the base
 * class found a current question; otherwise an empty view takes its place. A date counts as
 * answered once the picker reports a change, the user touches the picker, or loadAnswers restores
 * a stored answer. After that, getAnswers reads whatever date the picker currently shows.
 */
package com.quavatix.usagemonitorlib.android.ui.surveys;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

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

public class DateQuestionFragment extends SurveyQuestionFragment
{
    private DatePicker datePicker;
    /**
     * Stays false until the user interacts with the picker or a stored answer loads; hasAnswer
     * returns this value.
     */
    private boolean dateSelected = false;

    /**
     * A touch counts as a choice because the change listener fires only when the date differs, so
     * accepting the preset date would otherwise never register. Only the first touch reports,
     * since dateSelected is then true. Returning false leaves the touch for the picker to handle.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // If the user touches the date picker then count that as a selection.
            if(!dateSelected)
                onDateSelected(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());

            return false;
        }
    };

    public static DateQuestionFragment newInstance(String surveyId)
    {
        DateQuestionFragment fragment = new DateQuestionFragment();

        fragment.setSurveyId(surveyId);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // question is null when onCreate had no arguments or found no survey instance; the empty
        // view avoids dereferencing it.
        if(question != null)
            return createView(inflater, container);
        else
            return new View(getActivity());
    }

    private void onDateSelected(int year, int month, int day)
    {
        SurveyAnswerInstance answer = new SurveyAnswerInstance(question);
        Calendar cal = Calendar.getInstance();
        // Month is zero-based in both DatePicker and Calendar. Fields left unset keep the current
        // time of day.
        cal.set(year, month, day);
        answer.setDateValue(cal, SurveyTypes.PresentationType.DATE);
        dateSelected = true;

        listener.onAnswerChanged(question, answer);
    }

    public View createView(LayoutInflater inflater, ViewGroup container)
    {
        View rootView = inflater.inflate(R.layout.date_answer_activity, container, false);

        datePicker = (DatePicker) rootView.findViewById(R.id.datePicker);
        Calendar cal = java.util.Calendar.getInstance();
        // The picker starts at today's date, and each later change reports a new answer to the
        // listener.
        datePicker.init(cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH), cal.get(java.util.Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
                onDateSelected(year, month, day);
            }
        });

        // Passing false keeps the DatePicker itself without the listener; only its descendants
        // receive it.
        setTouchListenerRecursive(datePicker, touchListener, false);

        ((TextView) rootView.findViewById(R.id.questionTextView)).setText(question.getTitle().getText(surveyId));
        TextView hintTextView = (TextView) rootView.findViewById(R.id.hintTextView);
        LocalisedString instruction = question.getInstruction();
        if(instruction != null)
            hintTextView.setText(instruction.getText(surveyId));
        else
            hintTextView.setVisibility(View.GONE);

        if(SurveyManager.getInstance().showSurveyAnswerScrollIndicator())
        {

            IndicatedScrollView scrollContainer = (IndicatedScrollView)rootView.findViewById(R.id.scrollContainer);
            scrollContainer.setIconView(rootView.findViewById(R.id.scrollImage));
        }
        else
        {
            rootView.findViewById(R.id.scrollImage).setVisibility(View.INVISIBLE);
        }

        // Runs last so that a restored date replaces the default of today set by init.
        loadAnswers();

        return rootView;
    }



    /**
     * Walks the view tree depth-first. Leaf views get the listener, and nested groups get it as
     * well because the recursion passes true. For a picker holding one inner group with two
     * buttons, both buttons and the inner group receive it.
     */
    public void setTouchListenerRecursive(ViewGroup viewGroup, View.OnTouchListener listener, boolean setOnViewGroup)
    {
        if (viewGroup.getChildCount() > 0)
        {
            for (int i = 0; i < viewGroup.getChildCount(); i++)
            {
                View view = viewGroup.getChildAt(i);

                if (view instanceof ViewGroup)
                {
                    setTouchListenerRecursive((ViewGroup) view, listener, true);
                }
                else
                {
                    view.setOnTouchListener(listener);
                }
            }
        }

        if(setOnViewGroup)
            viewGroup.setOnTouchListener(listener);
    }


    @Override
    public List<SurveyAnswerInstance> getAnswers()
    {
        if(hasAnswer())
        {
            SurveyAnswerInstance answerInstance = new SurveyAnswerInstance(question);
            Calendar cal = Calendar.getInstance();
            // Read from the picker rather than from the last reported answer, so it matches the
            // date shown now.
            cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            answerInstance.setDateValue(cal, SurveyTypes.PresentationType.DATE);
            return Arrays.asList(answerInstance);
        }
        else
            return new ArrayList<SurveyAnswerInstance>();
    }

    @Override
    public boolean hasAnswer()
    {
        return dateSelected;
    }

    @Override
    protected void loadAnswers()
    {
        SurveyInstance surveyInstance = SurveyManager.getInstance().getSurveyInstance(surveyId);
        // Each stored answer for the current question moves the picker, so with several the last
        // one wins. With none, the picker keeps today's date and dateSelected stays unchanged.
        for(SurveyAnswerInstance answerInst : surveyInstance.getQuestionInstance(surveyInstance.getCurrentQuestionId()).getAnswers())
        {
            Calendar cal = answerInst.getDateValue(SurveyTypes.PresentationType.DATE);
            datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            dateSelected = true;
        }
    }
}
