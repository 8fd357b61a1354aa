/*
 * Shows a free-text survey question with an EditText whose length limit, hint and single- or
 * multi-line mode come from the question's presentation params for the current survey instance.
 * createView builds the view and configures the field, then calls loadAnswers to restore a stored
 * answer that still fits those limits. Every edit builds a fresh text answer and reports it to the
 * inherited listener. hasAnswer and getAnswers read the field's current text when they are called.
 */
package com.quavatix.usagemonitorlib.android.ui.surveys;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quavatix.usagemonitor.android.surveys.LocalisedString;
import com.quavatix.usagemonitor.android.surveys.PresentationParams;
import com.quavatix.usagemonitor.android.surveys.SurveyAnswerInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.views.IndicatedScrollView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OpenTextQuestionFragment extends SurveyQuestionFragment {

    /**
     * Both settings start at their defaults (no length limit, multi-line) and are overwritten in
     * createView before loadAnswers reads them to decide which stored answers to restore.
     */
    private int maxLength = PresentationParams.NO_MAX_LENGTH;
    private EditText inputField;
    private boolean multiline = true;

    public OpenTextQuestionFragment() {
    }

    /**
     * Records the survey id, which createView and loadAnswers use to look up the survey instance
     * and to localise text.
     */
    public static OpenTextQuestionFragment newInstance(String surveyId) {
        OpenTextQuestionFragment fragment = new OpenTextQuestionFragment();
        fragment.setSurveyId(surveyId);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Without a question there is nothing to render, so an empty placeholder View is returned
        // and none of the fields below get initialised.
        if (question != null) {
            return createView(inflater, container);
        } else {
            return new View(getActivity());
        }
    }
    public View createView(LayoutInflater inflater, ViewGroup container) {

        View view = inflater.inflate(R.layout.open_text_fragment, container, false);

        inputField = (EditText) view.findViewById(R.id.edittext);

        SurveyInstance settings = SurveyManager.getInstance().getSurveyInstance(surveyId);
        PresentationParams params = question.getPresentationParams();
        // Missing params fall back to no limit and no instruction, and multiline keeps its
        // default.
        maxLength = (params != null ? params.getMaxFieldLength(settings) : PresentationParams.NO_MAX_LENGTH);
        LocalisedString instruction = (params != null ? params.getOpenTextInstruction(settings) : null);

        if (maxLength != PresentationParams.NO_MAX_LENGTH) {
            // For example, a max length of 200 installs a LengthFilter that rejects typing or
            // pasting beyond 200 characters.
            inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        if (instruction != null) {
            inputField.setHint(instruction.getText(surveyId));
        }
        if (params != null) {
            multiline = params.multiline(settings);
        }
        // Multi-line mode shows at least six lines, while single-line mode keeps the field to one
        // line.
        if (multiline) {
            inputField.setMinLines(6);
            inputField.setSingleLine(false);
        }
        else {
            inputField.setMinLines(1);
            inputField.setSingleLine(true);
        }

        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A new answer object is built on every change, including text set
                // programmatically by loadAnswers, so the listener always receives the whole
                // current text, possibly empty.
                SurveyAnswerInstance answerInstance = new SurveyAnswerInstance(question);
                answerInstance.setTextValue(inputField.getText().toString());
                listener.onAnswerChanged(question, answerInstance);
            }
        });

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

        if(SurveyManager.getInstance().showSurveyAnswerScrollIndicator()) {
            IndicatedScrollView scrollView = (IndicatedScrollView) view.findViewById(R.id.scrollContainer);
            scrollView.setIconView(view.findViewById(R.id.scrollImage));
        }
        else {
            View scrollIndicator = view.findViewById(R.id.scrollImage);
            scrollIndicator.setVisibility(View.INVISIBLE);
        }
        // Runs last so the length and line settings above are in place when stored answers are
        // checked.
        loadAnswers();

        return view;
    }

    /**
     * If this fragment has an answer, return a list with the new SurveyAnswerInstance,
     * otherwise return an empty list.
     *
     * @return The SurveyAnswerInstance objects for the entered answer
     */
    @Override
    public List<SurveyAnswerInstance> getAnswers() {
        List<SurveyAnswerInstance> result = new ArrayList<SurveyAnswerInstance>();
        if (hasAnswer()) {
            SurveyAnswerInstance answerInstance = new SurveyAnswerInstance(question);
            answerInstance.setTextValue(inputField.getText().toString());
            // Arrays.asList yields a fixed-size one-element list; with no text the empty ArrayList
            // is returned instead.
            result = Arrays.asList(answerInstance);
        }
        return result;
    }

    /**
     * Return true when something was entered in the edit field.
     *
     * @return boolean indicating whether something was entered in the edit field
     */
    @Override
    public boolean hasAnswer() {
        // Any non-empty text counts, so a single space is an answer.
        return (inputField.getText().length() > 0);
    }

    /**
     * Load answers previously saved in survey
     */
    @Override
    protected void loadAnswers() {
        SurveyInstance settings = SurveyManager.getInstance().getSurveyInstance(surveyId);

        // Each stored answer that fits is written to the field in turn, so the last acceptable one
        // ends up shown. With a max length of 10, a stored 12-character value is skipped, and so
        // is any value holding a newline in single-line mode.
        for (SurveyAnswerInstance answerInstance : settings.getQuestionInstance(settings.getCurrentQuestionId())
                .getAnswers()) {
            String value = answerInstance.getTextValue();
            // Only restore if answer would be accepted by input constraints
            if ( (maxLength != PresentationParams.NO_MAX_LENGTH && value.length() > maxLength) ||
                 (!multiline && value.contains("\n")) ){
                continue;
            }
            inputField.setText(answerInstance.getTextValue());
        }
    }
}
