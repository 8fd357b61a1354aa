/*
 * Reuses all of ListAnswersFragment's selection, filtering and answer storing, and changes only
 * the layout it inflates, which must still hold an AbsListView with id answersList.
 */
package com.quavatix.usagemonitorlib.android.ui.surveys;

import com.quavatix.usagemonitor.androidui.R;

/**
 * Choice question (SINGLE or MULTI) with its answers laid out as a grid instead of a list.
 */
public class GridAnswersFragment extends ListAnswersFragment {

    public GridAnswersFragment() {
    }

    public static GridAnswersFragment newInstance(String surveyId) {
        GridAnswersFragment fragment = new GridAnswersFragment();
        fragment.setSurveyId(surveyId);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.grid_answers_fragment;
    }
}
