/*
 * Base for survey question fragments. It carries the survey id in its arguments, looks up the
 * survey's current question in onCreate, and requires the host activity to implement
 * AnswersFragmentListener. The order of lifecycle calls matters: onAttach sets the listener before
 * onCreate may call onSurveyNotFound, and onActivityCreated reports the fragment as ready only
 * when a question was found.
 */
package com.quavatix.usagemonitorlib.android.ui.surveys;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quavatix.usagemonitor.android.surveys.SurveyAnswerInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.surveys.SurveyQuestionDefinition;

import java.util.List;

public abstract class SurveyQuestionFragment extends Fragment
{
    protected String surveyId;
    protected SurveyQuestionDefinition question;
    AnswersFragmentListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            // Uses the same key that setSurveyId writes.
            surveyId = getArguments().getString("surveyId");

            SurveyInstance instance = SurveyManager.getInstance().getSurveyInstance(surveyId);
            if (instance != null)
            {
                question = instance.getCurrentQuestion();
            }
            else // somehow the survey is missing, blank out the view then
            {
                listener.onSurveyNotFound();
            }
        }
    }

    /**
     * Replaces the arguments with a bundle holding only the id. It must be called before the
     * fragment is created, because onCreate reads the id from the arguments.
     */
    public void setSurveyId(String surveyId)
    {
        Bundle args = new Bundle();
        args.putString("surveyId", surveyId);
        setArguments(args);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // Rethrown with a message naming the activity, so a host that lacks the interface
            // fails as soon as the fragment is attached.
            listener = (AnswersFragmentListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement AnswersFragmentListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedinstancestate)
    {
        super.onActivityCreated(savedinstancestate);

        if(question != null)
            listener.onFragmentReady(this);
    }

    protected void onAnswerTextChanged(String text)
    {
        // optional
    }

    protected abstract boolean hasAnswer();

    protected abstract List<SurveyAnswerInstance> getAnswers();

    /***
     * Restores any answers already stored for the current question into the view.
     */
    protected abstract void loadAnswers();

    public interface AnswersFragmentListener
    {
        void onSurveyNotFound();
        void onFragmentReady(SurveyQuestionFragment fragment);
        void onAnswerChanged(SurveyQuestionDefinition question, SurveyAnswerInstance answer);
    }
}
