/*
 * Parses one question node from survey JSON and keeps two answer lists: the authored order and the
 * order shown to the user. createFromJson reads types, texts, answers and optional presentation
 * and histogram settings, registers a wake-time question on the survey, and takes the next
 * question index from the survey definition. getAnswers and getDisplayIndex read the displayed
 * list. That list starts as the same list object as the original and is replaced by
 * sortAnswersByHistogram or randomiseAnswers, so whichever runs last decides the displayed order.
 */
package com.quavatix.usagemonitor.android.surveys;

import android.text.TextUtils;

import com.quavatix.usagemonitor.android.surveys.SurveyTypes.PresentationType;
import com.quavatix.usagemonitor.android.surveys.SurveyTypes.QuestionType;
import com.quavatix.usagemonitor.android.utils.RMLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyQuestionDefinition extends SurveyNode{
    private final QuestionType questionType;
    private final PresentationType presentationType;
    private final PresentationParams presentationParams;
    private final HistogramParams histogramParams;
    private final String questionId;
    private final String surveyId;
    private final LocalisedString title;
    private final LocalisedString instruction;
    private final boolean wakeTime;

    /**
     * Input for both reordering methods; the field is final, but sortAnswersByHistogram sorts this
     * list's contents in place.
     */
    private final ArrayList<SurveyAnswerDefinition> originalAnswers;
    /**
     * What callers see through getAnswers; it is reassigned rather than edited by the reordering
     * methods.
     */
    private ArrayList<SurveyAnswerDefinition> displayedAnswers;

    /**
     * Taken from the survey definition's counter, so questions are numbered in the order they are
     * parsed.
     */
    private final int questionIndex;

    protected SurveyQuestionDefinition( QuestionType qType,
                                        PresentationType pType,
                                        PresentationParams pParams,
                                        HistogramParams hParams,
                                        String qId,
                                        String surveyId,
                                        LocalisedString title,
                                        LocalisedString instruction,
                                        boolean isWakeTime,
                                        int questionIndex,
                                        ArrayList<SurveyAnswerDefinition> answers
    ) {
        super( SurveyNode.NodeType.QUESTION );
        questionType = qType;
        presentationType = pType;
        presentationParams = pParams;
        histogramParams = hParams;
        questionId = qId;
        this.surveyId = surveyId;
        this.title = title;
        this.instruction = instruction;
        this.wakeTime = isWakeTime;
        this.questionIndex = questionIndex;
        this.originalAnswers = answers;
        this.displayedAnswers = answers;
    }

    public static SurveyQuestionDefinition createFromJson( SurveyDefinition surveyDefinition, JSONObject parent ) throws JSONException {
        QuestionType qType = SurveyTypes.questionTypeFromJson(parent.getString("questionType"));
        // Optional key: when it is absent the presentation type is null, while an unknown value
        // throws through presentationTypeFromJson.
        PresentationType pType = ( parent.has("presentationType") ?
                SurveyTypes.presentationTypeFromJson(parent.getString("presentationType")) : null);
        String id = parent.getString("id");
        LocalisedString title = LocalisedString.createFromJson( parent.getJSONObject("title") );
        // The instruction is null when the key is absent, whereas a missing title makes
        // getJSONObject throw.
        LocalisedString instruction = ( parent.has("instruction") ?
                LocalisedString.createFromJson( parent.getJSONObject("instruction") ) : null );

        boolean wakeTime = false;
        // The id is registered as the wake-time question only when the key's value is true.
        if ( parent.has("isWakeTime")) {
            wakeTime = parent.getBoolean("isWakeTime");
            if (wakeTime)
                surveyDefinition.setWakeTimeQuestionId(id);
        }
        // Without an answers key the question gets an empty list, never null, so getAnswers and
        // the reordering methods can iterate it directly.
        ArrayList<SurveyAnswerDefinition> answers = new ArrayList<SurveyAnswerDefinition>();
        if ( parent.has("answers")) {
            JSONArray ans = parent.getJSONArray("answers");
            for ( int i = 0; i < ans.length(); i++)
                answers.add( SurveyAnswerDefinition.createFromJson(ans.getJSONObject(i)));
        }

        // Built from the whole question object rather than from a nested one, so its settings sit
        // beside the question's own keys.
        PresentationParams pParams = new PresentationParams(parent);

        HistogramParams hParams = null;
        if ( parent.has("histogramParams") ) {
            JSONObject obj = parent.getJSONObject("histogramParams");
            hParams = new HistogramParams( obj );
        }

        // The index is drawn only after every parse step above has succeeded, so a question that
        // throws during parsing uses up no index.
        int qIndex = surveyDefinition.getAndIncrementNextQuestionIndex();

        SurveyQuestionDefinition surveyQuestion = new SurveyQuestionDefinition( qType, pType, pParams, hParams, id, surveyDefinition.getId(), title, instruction, wakeTime, qIndex, answers );
        return surveyQuestion;
    }

    public QuestionType getQuestionType() { return questionType; }
    public PresentationType getPresentationType() { return presentationType; }
    public String getQuestionId() { return questionId; }
    public String getSurveyId() { return surveyId; }
    public LocalisedString getTitle() { return title; }
    public int getQuestionIndex() { return questionIndex; }
    public LocalisedString getInstruction() { return instruction; }
    public boolean isWakeTime() { return wakeTime; }
    public PresentationParams getPresentationParams() { return presentationParams; }
    public HistogramParams getHistogramParams() { return histogramParams; }
    public ArrayList<SurveyAnswerDefinition> getAnswers() { return displayedAnswers;}
    /**
     * Linear search of the displayed list, so the result depends on the last reordering. For
     * example, after answers [b, a, c] are shown, the index of "a" is 1, and an id not present
     * gives -1.
     */
    public int getDisplayIndex( String answerId ) {
        for ( int i = 0; i < displayedAnswers.size(); i++) {
            SurveyAnswerDefinition ans = displayedAnswers.get(i);
            if (ans.getAnswerId().equals(answerId)) {
                RMLog.logV("getDisplayIndex for answer " + answerId + " = " + i);
                return i;
            }
        }
        return -1;
    }

    /**
     * Placeholder used by randomiseAnswers. It holds either one answer or a whole randomisation
     * group, and a group is expanded into its member answers only after all slots are placed.
     */
    private class AnswerSlot {
        private final boolean groupFlag;
        private final String groupName;
        private final SurveyAnswerDefinition answer;

        public AnswerSlot( String groupName ) {
            groupFlag = true;
            this.groupName = groupName;
            answer = null;
        }
        public AnswerSlot( SurveyAnswerDefinition answer ) {
            groupFlag = false;
            groupName = null;
            this.answer = answer;
        }
        public boolean isGroup() { return groupFlag;}
        public String getGroupName() { return groupName;}
        public SurveyAnswerDefinition getAnswer() { return answer;}
    }

    /**
     * Orders answers by descending count in the histogram named by histogramParams, but only when
     * sort is set. Otherwise the displayed list becomes a fresh copy of the authored order.
     * Collections.sort is stable, so answers with equal counts keep their relative order.
     */
    public void sortAnswersByHistogram() {
        ArrayList<SurveyAnswerDefinition> ans = originalAnswers;
        if (histogramParams != null && histogramParams.isSort()) {
            final String histId = histogramParams.getHistogramId();
            final HistogramInstance hist = SurveyManager.getInstance().getHistogram(histId);
            Collections.sort(ans, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareByHistogram(hist, (SurveyAnswerDefinition) lhs, (SurveyAnswerDefinition) rhs);
                }
            });
        }

        // A new list, so the displayed list is no longer the same object as originalAnswers.
        displayedAnswers = new ArrayList<SurveyAnswerDefinition>(ans);
    }

    /**
     * Returns a positive value when rhs has the larger count, which puts it first. For example,
     * lhs count 3 and rhs count 7 give 4, so rhs comes before lhs.
     */
    private int compareByHistogram( HistogramInstance hist,  SurveyAnswerDefinition lhs, SurveyAnswerDefinition rhs ) {
        int lv = hist.getCount(lhs.getAnswerId());
        int rv = hist.getCount(rhs.getAnswerId());
        return rv - lv;
    }

    /**
     * Builds the displayed order in three passes over slots, then expands them. Ungrouped
     * randomised answers are inserted at random positions, then one slot per randomisation group
     * is added, then fixed answers are placed. The generator is seeded from the given string
     * before any draw.
     */
    public void randomiseAnswers(String randomeSeed) {
        RMLog.logV("randomiseAnswers with seed " + randomeSeed);
        RandomNumberGenerator.seedFromString(randomeSeed);

        ArrayList<SurveyAnswerDefinition> originalAnswers = this.originalAnswers;
        ArrayList<AnswerSlot> slots = new ArrayList<AnswerSlot>(originalAnswers.size());
        ArrayList<String> groupsUsed = new ArrayList<String>();
        ArrayList<SurveyAnswerDefinition> ans = new ArrayList<SurveyAnswerDefinition>(originalAnswers.size());

        // Add randomised answers not in groups
        for (SurveyAnswerDefinition answer : originalAnswers) {

            // check if this answer should be randomised
            if (answer.shouldRandomise()) {

                // check for randomisation group
                String g = answer.getRandomisationGroup();
                if (TextUtils.isEmpty(g)) {

                    // insert a randomised answer anywhere in the set (even position 0, no guarantees)
                    int n = slots.size();
                    // The remainder chooses an insertion index from 0 to n inclusive. For example,
                    // with 2 slots already placed, a draw of 5 gives 5 % 3 = 2, which appends at
                    // the end.
                    slots.add(RandomNumberGenerator.advanceSeed() % (n + 1), new AnswerSlot(answer));
                }
            }
        }

        // Add the randomised groups
        for (SurveyAnswerDefinition answer : originalAnswers) {

            // check if this answer should be randomised
            if (answer.shouldRandomise()) {

                // check for randomisation group
                String g = answer.getRandomisationGroup();
                if ( !TextUtils.isEmpty(g) ) {
                    // Only the first answer of each group creates a slot, so a group appears once
                    // however many members it has.
                    if ( !groupsUsed.contains(g)) {
                        int n = slots.size();
                        slots.add(RandomNumberGenerator.advanceSeed() % (n + 1), new AnswerSlot(g));
                        groupsUsed.add(g);
                    }
                }
            }
        }

        // Fill in the unrandomised answers in the correct space
        for ( int i = 0; i < originalAnswers.size(); i++ ) {
            SurveyAnswerDefinition answer = originalAnswers.get(i);
            // A fixed answer goes back to its authored index if the list already reaches that far;
            // otherwise it is appended. For example, for [A fixed, B, C, D fixed] with random
            // slots [C, B], A lands at 0 giving [A, C, B], and D at index 3 is appended giving [A,
            // C, B, D].
            if (!answer.shouldRandomise()) {
                if ( i < slots.size() )
                    slots.add(i, new AnswerSlot(answer));
                else
                    slots.add( new AnswerSlot(answer));
            }
        }

        for ( int i = 0; i < slots.size(); i++ ) {
            AnswerSlot slot = slots.get(i);
            // A group slot expands to all randomised answers with that group name in authored
            // order, so group members stay together and keep their own order.
            if ( slot.isGroup() ) {
                String gn = slot.getGroupName();
                for ( SurveyAnswerDefinition answer : originalAnswers ) {
                    if (answer.shouldRandomise() && TextUtils.equals( answer.getRandomisationGroup(), gn)) {
                        ans.add( answer );
                    }
                }
            } else {
                ans.add( slot.getAnswer() );
            }
        }

        // randomised answers replace original answers
        displayedAnswers = ans;
    }
}
