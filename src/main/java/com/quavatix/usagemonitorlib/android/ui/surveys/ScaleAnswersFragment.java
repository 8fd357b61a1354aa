/*
 * Presents a survey question as a slider between an integer minimum and maximum taken from the
 * question's presentation params, with labels at both ends and the middle. The SeekBar runs from
 * zero to max minus min, and every read or write adds or subtracts minValue to convert between bar
 * progress and answer value. The question counts as answered only once the user releases the thumb
 * or loadAnswers restores an in-range stored value. Releasing the thumb also reports the new value
 * to the inherited listener.
 */
package com.quavatix.usagemonitorlib.android.ui.surveys;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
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
import java.util.List;

public class ScaleAnswersFragment extends SurveyQuestionFragment {

    private int minValue;
    private int maxValue;
    /**
     * Starts false and is set only by onStopTrackingTouch or loadAnswers, so the middle starting
     * position alone is not an answer.
     */
    private boolean answered;
    private TextView currentValueText;
    private SeekBar scaleBar;

    public ScaleAnswersFragment() {
    }

    public static ScaleAnswersFragment newInstance(String surveyId) {
        ScaleAnswersFragment fragment = new ScaleAnswersFragment();
        fragment.setSurveyId(surveyId);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Without a question an empty placeholder View is returned and the slider fields stay
        // null.
        if (question != null) {
            return createView(inflater, container);
        } else {
            return new View(getActivity());
        }
    }

    public View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.scale_answers_fragment, container,
                false);

        currentValueText = (TextView) view.findViewById(R.id.currentScaleValue);
        scaleBar = (SeekBar) view.findViewById(R.id.scaleBar);

        TextView scaleMinText = (TextView) view.findViewById(R.id.minTextView);
        TextView scaleMidText = (TextView) view.findViewById(R.id.midTextView);
        TextView scaleMaxText = (TextView) view.findViewById(R.id.maxTextView);

        SurveyInstance settings = SurveyManager.getInstance().getSurveyInstance(surveyId);
        // Presentation params and all three labels are dereferenced directly, so each must be
        // non-null for this question.
        minValue = question.getPresentationParams().getMinValue(settings);
        maxValue = question.getPresentationParams().getMaxValue(settings);
        scaleMinText.setText(question.getPresentationParams().getMinLabel(settings).getText(surveyId));
        scaleMidText.setText(question.getPresentationParams().getMidLabel(settings).getText(surveyId));
        scaleMaxText.setText(question.getPresentationParams().getMaxLabel(settings).getText(surveyId));

        scaleBar.setOnSeekBarChangeListener(seekBarListener);
        int differenceMinMax = maxValue - minValue;
        // The bar covers only the span; for example, min 1 and max 7 give progress 0 to 6.
        scaleBar.setMax(differenceMinMax);

        // Integer division already rounds down. A span of 6 starts at progress 3 (value 4 with min
        // 1), and a span of 5 starts at progress 2 (value 3, one below the centre point of 3.5).
        int perimeterValue = (int) Math.floor(differenceMinMax / 2);
        scaleBar.setProgress(perimeterValue);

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

        // Screen header not shown when the question is of type info
        if (question.getQuestionType().equals(SurveyTypes.QuestionType.INFO)) {
            View headerView = view.findViewById(R.id.questionTextContainer);
            headerView.setVisibility(View.GONE);
        }

        if(SurveyManager.getInstance().showSurveyAnswerScrollIndicator()) {
            IndicatedScrollView scrollView = (IndicatedScrollView) view.findViewById(R.id.scrollContainer);
            scrollView.setIconView(view.findViewById(R.id.scrollImage));
        }
        else {
            View scrollIndicator = view.findViewById(R.id.scrollImage);
            scrollIndicator.setVisibility(View.INVISIBLE);
        }

        loadAnswers();

        return view;
    }

    /**
     * If this fragment has an answer, return a list with the new SurveyAnswerInstance,
     * otherwise return an empty list.
     *
     * @return The SurveyAnswerInstance objects for the selected answer,
     *         an empty list otherwise.
     */
    @Override
    public List<SurveyAnswerInstance> getAnswers() {
        List<SurveyAnswerInstance> result = new ArrayList<SurveyAnswerInstance>();
        if (hasAnswer()) {
            SurveyAnswerInstance answerInstance = new SurveyAnswerInstance(question);
            // Progress is shifted back by minValue, so progress 0 on a 1 to 7 scale is stored as
            // 1.
            answerInstance.setIntegerValue(scaleBar.getProgress() + minValue);
            result = Arrays.asList(answerInstance);
        }
        return result;
    }

    /**
     * Returns true when a question is answered, otherwise returns false.
     *
     * @return The boolean indicating whether a question is answered
     */
    @Override
    public boolean hasAnswer() {
        return answered;
    }

    /**
     * Only the user's own moves update the label, so programmatic setProgress calls in createView
     * and loadAnswers leave it alone. Releasing the thumb is what marks the question answered and
     * reports the value.
     */
    private class ScaleSeekBarListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                updateValueLabel();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            answered = true; // question is now answered
            updateValueLabel();

            SurveyAnswerInstance answerInstance = new SurveyAnswerInstance(question);
            // Built from the bar's final position after the drag; for example, progress 5 with min
            // 1 gives 6.
            answerInstance.setIntegerValue(seekBar.getProgress() + minValue);
            listener.onAnswerChanged(question, answerInstance);
        }

        private void updateValueLabel() {
            int currentValue = scaleBar.getProgress() + minValue;
            currentValueText.setText(currentValue + "");
        }

    };

    /**
     * Created by the field initializer when the fragment is constructed, so it is ready when
     * createView attaches it.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new ScaleSeekBarListener();

    /**
     * Load answers previously saved in survey
     */
    @Override
    protected void loadAnswers() {
        SurveyInstance settings = SurveyManager.getInstance().getSurveyInstance(surveyId);

        for (SurveyAnswerInstance answerInstance : settings.getQuestionInstance(settings
                                                                                 .getCurrentQuestionId
                                                                                         ()).getAnswers()) {
            int integerValue = answerInstance.getIntegerValue();
            // Stored values outside the current range are skipped, so with a 1 to 5 scale a stored
            // 7 leaves the bar, label and answered flag unchanged.
            if(integerValue < minValue || integerValue > maxValue)
            	continue;
        	scaleBar.setProgress(answerInstance.getIntegerValue() - minValue);
            // The label is set here directly because onProgressChanged ignores changes that are
            // not from the user. The last in-range stored answer wins.
            int currentValue = scaleBar.getProgress() + minValue;
            currentValueText.setText(currentValue + "");
            answered = true; // question is now answered
        }

    }
}
