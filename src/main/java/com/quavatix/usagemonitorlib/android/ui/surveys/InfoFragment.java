/*
 * Renders an information-only survey page from the current question: the title, an optional
 * instruction, and a scroll indicator that SurveyManager switches on or off. It collects nothing,
 * so it reports an empty answer list and always claims to be answered, which lets the host's
 * answer checks pass without input.
 */
package com.quavatix.usagemonitorlib.android.ui.surveys;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavatix.usagemonitor.android.surveys.LocalisedString;
import com.quavatix.usagemonitor.android.surveys.SurveyAnswerInstance;
import com.quavatix.usagemonitor.android.surveys.SurveyManager;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.views.IndicatedScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows an INFO question (also the END page): its title and instruction, with nothing to answer.
 * It always counts as answered, so Next stays enabled.
 */
public class InfoFragment extends SurveyQuestionFragment {

    public InfoFragment() {
    }

    public static InfoFragment newInstance(String surveyId) {
        InfoFragment fragment = new InfoFragment();
        fragment.setSurveyId(surveyId);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Without a question there is nothing to show, so an empty View is returned rather than
        // null, and createView, which dereferences question, is never reached.
        if (question != null) {
            return createView(inflater, container);
        } else {
            return new View(getActivity());
        }
    }

    public View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.info_fragment, container, false);

        TextView questionTextView = (TextView) view.findViewById(R.id.questionTextView);
        questionTextView.setText(question.getTitle().getText(surveyId));

        TextView hintTextView = (TextView) view.findViewById(R.id.hintTextView);
        LocalisedString hint = question.getInstruction();
        if (hint != null) {
            hintTextView.setText(hint.getText(surveyId));
        }
        else {
            // GONE rather than INVISIBLE, so a missing instruction takes no space in the layout.
            hintTextView.setVisibility(View.GONE);
        }

        // When the indicator is on, IndicatedScrollView is given the scrollImage view to control.
        // Otherwise the image is made INVISIBLE, which keeps its space so the layout does not
        // shift.
        if(SurveyManager.getInstance().showSurveyAnswerScrollIndicator()) {
            IndicatedScrollView scrollView = (IndicatedScrollView) view.findViewById(R.id.scrollContainer);
            scrollView.setIconView(view.findViewById(R.id.scrollImage));
        }
        else {
            View scrollIndicator = view.findViewById(R.id.scrollImage);
            scrollIndicator.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * An information page has no answers to store.
     */
    @Override
    public List<SurveyAnswerInstance> getAnswers() {
        return new ArrayList<SurveyAnswerInstance>();
    }

    @Override
    public boolean hasAnswer() {
        return true;
    }

    @Override
    protected void loadAnswers() {
        // nothing to restore
    }
}
