/*
 * Records one question's answers and display times within a running survey, and converts them to
 * and from JSON. createFromJson reads the keys written by serialiseToJson(false). With
 * decomposeLoops set to true, the question id is split into a base id plus loopInstances, times
 * are written through VirtualDate.appendToJson, and prevQuestionId is left out.
 * onMovedForwardToQuestion and onMovedForwardFromQuestion each stamp their display time once, and
 * isCompleted reports whether the last display time has been set.
 */
package com.quavatix.usagemonitor.android.surveys;

import com.quavatix.usagemonitor.android.utils.RMLog;
import com.quavatix.usagemonitor.android.utils.VirtualClock;
import com.quavatix.usagemonitor.android.utils.VirtualDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyQuestionInstance {
    private final String questionId;
    private final List<SurveyAnswerInstance> answers;

    private String previousQuestionId;
    private VirtualDate firstDisplayTime; // time question was first displayed
    private VirtualDate lastDisplayTime; // time answers were collected and moved out of view


    public SurveyQuestionInstance(String questionId)
    {
        this.questionId = questionId;
        this.answers = new ArrayList<SurveyAnswerInstance>();
    }

    public static SurveyQuestionInstance createFromJson( JSONObject JSON ) throws JSONException {
        String qId = JSON.getString("id");
        SurveyQuestionInstance instance = new SurveyQuestionInstance(qId);

        if (JSON.has("startDisplayTime"))
            instance.firstDisplayTime = VirtualDate.createFromJson(JSON.getJSONObject("startDisplayTime"));
        if (JSON.has("endDisplayTime"))
            instance.lastDisplayTime = VirtualDate.createFromJson(JSON.getJSONObject("endDisplayTime"));

        // The answers key is required, since getJSONArray throws when it is missing, and a single
        // answer that fails to build aborts the whole load.
        JSONArray ansArray = JSON.getJSONArray("answers");
        for(int i = 0; i < ansArray.length(); i++) {
            SurveyAnswerInstance ansInst = SurveyAnswerInstance.createFromJson(ansArray.getJSONObject(i));
            if ( ansInst != null )
                instance.addAnswerInstance(ansInst);
            else {
                RMLog.logE( "SurveyQuestionInstance createFromJson - failed to create SurveyAnswerInstance");
                throw new JSONException("SurveyQuestionInstance createFromJson - failed to create SurveyAnswerInstance");
            }
        }

        if ( JSON.has("prevQuestionId") )
            instance.setPreviousQuestionId( JSON.getString("prevQuestionId"));

        return instance;
    }

    protected JSONObject serialiseToJson( boolean decomposeLoops ) throws JSONException {
        JSONObject question = new JSONObject();

        if ( decomposeLoops ) {
            // The first element becomes the id. A loopInstances array is added only when the split
            // yields more than one element, so ids from outside any loop carry no such key.
            String[] loopIds = SurveyLoopInstance.decomposeQuestionIdIntoLoopInstanceIds(questionId);
            question.put("id", loopIds[0] );
            if ( loopIds.length > 1 ) {
                JSONArray jloopIds = new JSONArray();
                for ( int i = 1; i < loopIds.length; i++ ) {
                    jloopIds.put(loopIds[i]);
                }
                question.put("loopInstances", jloopIds );
            }
        }
        else {
            question.put("id", this.questionId);
        }

        if (firstDisplayTime != null) {
            if ( decomposeLoops ) {
                firstDisplayTime.appendToJson(question, "startDisplayTime");
            }
            else {
                question.put("startDisplayTime", firstDisplayTime.serialiseToJson());
            }
        }
        if (lastDisplayTime != null) {
            if ( decomposeLoops ) {
                lastDisplayTime.appendToJson(question, "endDisplayTime");
            }
            else {
                question.put("endDisplayTime", lastDisplayTime.serialiseToJson());
            }
        }

        // Answers are written in the order they were added, using the same decomposeLoops choice
        // as the rest of the object.
        JSONArray ansArray = new JSONArray();
        for (SurveyAnswerInstance ans : answers)
            ansArray.put( ans.toJson(decomposeLoops) );
        question.put("answers", ansArray);

        // The previous question id is written only in the non-decomposed form, which is the form
        // createFromJson reads back.
        if ( !decomposeLoops ) {
            if (previousQuestionId != null)
                question.put("prevQuestionId", previousQuestionId);
        }

        return question;
    }


    public String getQuestionId()
    {
        return questionId;
    }

    public void addAnswerInstance(SurveyAnswerInstance answerInstance)
    {
        answers.add(answerInstance);
    }

    /**
     * Clears the answers but keeps both display times, so a question that has been left still
     * counts as completed.
     */
    public void resetAnswers()
    {
        answers.clear();
    }

    public List<SurveyAnswerInstance> getAnswers()
    {
        // Returns the internal list itself, so changes made by the caller alter this instance.
        return answers;
    }

    public void setPreviousQuestionId( String prevQuestionId ) { previousQuestionId = prevQuestionId; }
    public String getPreviousQuestionId() { return previousQuestionId; }

    public void onMovedForwardToQuestion() {
        // note: we set these fields only if they are null. Don't overwrite data if question re-visited
        if ( firstDisplayTime == null )
            firstDisplayTime = VirtualClock.getInstance().createRealtimeTimestamp(202);
    }
    public void onMovedForwardFromQuestion() {
        // note: we set these fields only if they are null. Don't overwrite data if question re-visited
        if ( lastDisplayTime == null )
            lastDisplayTime = VirtualClock.getInstance().createRealtimeTimestamp(203);
    }
    /**
     * True once onMovedForwardFromQuestion or a loaded endDisplayTime has set the last display
     * time. Revisiting the question does not clear it.
     */
    public boolean isCompleted() { return lastDisplayTime != null; }

    public VirtualDate getFirstDisplayTime() { return firstDisplayTime; }
    public VirtualDate getLastDisplayTime() { return lastDisplayTime; }
}
