/*
 * Extends the survey condition parser with one extra term: when the base evaluation returns false
 * and the term is exactly tpIsLastDayOfPanel(), TouchpointsManager's last-day-of-panel check
 * supplies the answer.
 */
package com.quavatix.usagemonitor.android.touchpoints;

import com.quavatix.usagemonitor.android.surveys.ConditionParser;
import com.quavatix.usagemonitor.android.surveys.SurveyInstance;

public class PanelDayConditionParser extends ConditionParser {

    public PanelDayConditionParser(SurveyInstance surveyInstance, String condition) {
        super(surveyInstance, condition);
    }

    @Override
    protected boolean evaluate(String term) {
        boolean result = super.evaluate(term);
        if (!result && term.equals("tpIsLastDayOfPanel()")) {
            return TouchpointsManager.getInstance().isLastDayOfPanel();
        }
        return result;
    }
}
