/*
 * Shows a choice question and turns the AnswerListAdapter's selection into SurveyAnswerInstance
 * objects. createView builds the adapter over a copy of the question's answers, then restores
 * earlier answers from the current question instance held by SurveyManager. After that, each tap
 * reaches onAnswerSelected, which reports the change to the host's listener. getAnswers and
 * hasAnswer read the adapter, so they need createView to have run first.
 */
package com.quavatix.usagemonitorlib.android.ui.surveys;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.quavatix.usagemonitor.android.surveys.LocalisedString;
import com.quavatix.usagemonitor.android.surveys.SurveyAnswerDefinition;
import com.quavatix.usagemonitor.android.surveys.SurveyAnswerInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.android.surveys.SurveyQuestionDefinition;
import com.quavatix.usagemonitor.androidui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Choice question shown as a list of answers (SINGLE or MULTI, LIST or YES_NO presentation). The
 * AnswerListAdapter keeps the selection and the follow-up texts; the search box filters it.
 */
public class ListAnswersFragment extends SurveyQuestionFragment
        implements AnswerListAdapter.AnswerSelectionListener {

    /**
     * Created in createView and null until then, so the answer methods must not be called before
     * the view exists.
     */
    private AnswerListAdapter adapter;

    public ListAnswersFragment() {
    }

    public static ListAnswersFragment newInstance(String surveyId) {
        ListAnswersFragment fragment = new ListAnswersFragment();
        fragment.setSurveyId(surveyId);
        return fragment;
    }

    /**
     * The layout holding the answer rows in an AbsListView with id answersList.
     */
    protected int getLayoutId() {
        return R.layout.list_answers_fragment;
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

    public View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(getLayoutId(), container, false);

        TextView questionTextView = (TextView) view.findViewById(R.id.questionTextView);
        questionTextView.setText(question.getTitle().getText(surveyId));

        TextView hintTextView = (TextView) view.findViewById(R.id.hintTextView);
        LocalisedString hint = question.getInstruction();
        if (hint != null) {
            hintTextView.setText(hint.getText(surveyId));
        }
        else {
            hintTextView.setVisibility(View.GONE);
        }

        // The adapter clears and refills the list it is given when filtering, so it gets a copy
        // of the question's answers.
        SurveyInstance settings = SurveyManager.getInstance().getSurveyInstance(surveyId);
        adapter = new AnswerListAdapter(getActivity(), settings, R.layout.answers_list_item,
                new ArrayList<SurveyAnswerDefinition>(question.getAnswers()), question, this);
        ((AbsListView) view.findViewById(R.id.answersList)).setAdapter(adapter);

        // Runs after setAdapter so the restored selection and follow-up texts go into the adapter
        // that the list actually shows.
        loadAnswers();

        return view;
    }

    @Override
    public void onAnswerSelected(SurveyQuestionDefinition question, SurveyAnswerDefinition answer) {
        // A deselected answer is reported as null, as nothing was chosen with it.
        SurveyAnswerInstance answerInstance = null;
        // Whether the answer is in the adapter's selection at call time decides between a new
        // instance and null.
        if (adapter.getSelectedAnswers().contains(answer)) {
            answerInstance = createAnswerInstance(answer);
        }
        listener.onAnswerChanged(question, answerInstance);
    }

    /**
     * Search text from the host's search box filters the answers by label.
     */
    @Override
    protected void onAnswerTextChanged(String text) {
        adapter.getFilter().filter(text);
    }

    @Override
    protected boolean hasAnswer() {
        // Only selected answers count: a follow-up text with no selected answer still leaves the
        // question unanswered.
        return !adapter.getSelectedAnswers().isEmpty();
    }

    /**
     * One SurveyAnswerInstance per selected answer, in the order the answers are shown.
     */
    @Override
    protected List<SurveyAnswerInstance> getAnswers() {
        List<SurveyAnswerInstance> result = new ArrayList<SurveyAnswerInstance>();
        // Walks question.getAnswers() rather than the selection, so the order follows the question
        // and not the order of taps. For example, with answers A, B and C, selecting C and then A
        // gives [A, C].
        for (SurveyAnswerDefinition answer : question.getAnswers()) {
            if (adapter.getSelectedAnswers().contains(answer)) {
                result.add(createAnswerInstance(answer));
            }
        }
        return result;
    }

    private SurveyAnswerInstance createAnswerInstance(SurveyAnswerDefinition answer) {
        SurveyAnswerInstance answerInstance = new SurveyAnswerInstance(question);
        answerInstance.setAnswerId(answer.getAnswerId(), question.getDisplayIndex(answer.getAnswerId()));
        // Follow-up text typed for this answer, if any.
        answerInstance.setTextValue(adapter.getAnswerTexts().get(answer.getAnswerId()));
        return answerInstance;
    }

    /**
     * Load answers previously saved in survey
     */
    @Override
    protected void loadAnswers() {
        SurveyInstance settings = SurveyManager.getInstance().getSurveyInstance(surveyId);

        // Reads the answers of the survey's current question rather than looking up this
        // fragment's question by id, so it relies on the current question being the one this
        // fragment shows.
        for (SurveyAnswerInstance answerInstance : settings.getQuestionInstance(settings.getCurrentQuestionId())
                .getAnswers()) {
            // Saved answers are matched to definitions by id, and saved ids with no matching
            // definition are skipped. A null text is not passed on, so any text the adapter
            // already holds for that answer stays.
            for (SurveyAnswerDefinition answer : question.getAnswers()) {
                if (answer.getAnswerId().equals(answerInstance.getAnswerId())) {
                    adapter.setAnswerSelected(answer, true);
                    if (answerInstance.getTextValue() != null) {
                        adapter.setAnswerText(answer.getAnswerId(), answerInstance.getTextValue());
                    }
                }
            }
        }
    }
}
