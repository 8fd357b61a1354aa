/*
 * Exercises a one-time survey that registration brings from the local test server. Setup waits for
 * the survey to become pending and advances it once, which leaves it on Q1. The tests then drive
 * it one question at a time through helpers that add answers the way the screens do. Afterwards
 * they check either its stored state or the record uploaded back to the server. Every test and
 * helper shares the one SurveyInstance captured in setup, so each answer lands on whatever
 * question is current at that moment.
 */
package com.quavatix.usagemonitor.android.surveys;

import static com.quavatix.usagemonitor.android.TestSupport.runServiceCommands;
import static com.quavatix.usagemonitor.android.TestSupport.startService;
import static com.quavatix.usagemonitor.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavatix.usagemonitor.android.TestSupport;
import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.files.SurveyInstanceFileStore;
import com.quavatix.usagemonitor.android.localservice.LocalService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;


/**
 * A survey defined on the server stand-in, taken on the device through its SurveyInstance.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyServerTest {
    /**
     * The upload test scans this rule's list of payloads received from the device.
     */
    @Rule
    public final TestSupport.Server store = new TestSupport.Server();

    /**
     * The helpers always act on this survey's current question, so the order of moves and answers
     * in a test decides which question each answer reaches.
     */
    private SurveyInstance survey;

    /** Anna registers; her survey settings name demo1, a one-time survey, which becomes pending. */
    @Before
    public void registerForSurveys() throws Exception {
        store.start();
        TestSupport.register(() -> UMSDK.registerWithEmail("anna@example.com", "anna-pass-1"));
        final SurveyManager manager = SurveyManager.getInstance();
        // Pending surveys appear only after registration's sync stores the survey settings, so
        // setup polls for exactly one before reading it.
        waitFor(() -> manager.countPendingSurveys(SurveyDefinition.SurveyType.ONE_TIME_SURVEY) == 1);
        survey = manager.getPendingSurveys(SurveyDefinition.SurveyType.ONE_TIME_SURVEY).get(0);
        assertEquals("demo1", survey.getId());
        assertEquals("Media use", survey.getTitle());
        // Advances once, leaving the survey on Q1 for the first helper answer.
        survey.moveToNextQuestion();
    }

    @Test
    public void completedSurveysRecordReachesTheServerOnUpload() throws Exception {
        // Accepts the legals and terms and starts the local service, the state in which this test
        // expects the upload to run.
        UMSDK.recordLegalsAccepted();
        UMSDK.acceptedTerms();
        ServiceController<LocalService> service = startService();

        answer("PHONE");
        survey.moveToNextQuestion();
        // Completing the survey takes it off the pending list and counts its Q1 answer into the
        // devices histogram, as the next two assertions check.
        survey.setComplete();

        assertEquals(0, SurveyManager.getInstance().countPendingSurveys(SurveyDefinition.SurveyType.ONE_TIME_SURVEY));
        assertEquals(1, SurveyManager.getInstance().getHistogram("devices").getCount("PHONE"));
        UMSDK.uploadDgpFiles();
        // Executes the commands the service has pending so the requested upload actually runs; the
        // poll then waits until nothing is left to send.
        runServiceCommands(service);
        waitFor(() -> !UMSDK.isDataToUpload());

        // The last uploaded payload that carries a surveyInstance wins; if none did, record stays
        // null and the next assertion fails with a NullPointerException.
        JSONObject record = null;
        for (JSONObject dgp : store.uploads()) {
            if (dgp.has("surveyInstance")) {
                record = dgp.getJSONObject("surveyInstance");
            }
        }
        assertEquals("demo1", record.getString("surveyDefinitionId"));
        assertEquals("Completed", record.getString("status"));
        // The first question's first answer must be the PHONE list answer given above.
        assertEquals("PHONE", record.getJSONArray("questions").getJSONObject(0).getJSONArray("answers").getJSONObject(0).getString("id"));
    }

    /** SurveyInstance.java:967 mend: going back and dropping an answer deletes its loop iteration's answers. */
    @Test
    public void deselectedAnswerLosesItsLoopAnswers() {
        // Choosing two devices on Q1 makes Q2 loop once per device, PHONE first then TV; the
        // iterations are answered with 2 and 5 hours.
        answer("PHONE");
        answer("TV");
        survey.moveToNextQuestion();
        answerValue(2);
        survey.moveToNextQuestion();
        answerValue(5);
        assertEquals("How many hours did you use your TV?", survey.getCurrentQuestion().getTitle().getText(survey));
        // Two steps back go from the TV iteration through the PHONE iteration to Q1.
        survey.moveToPreviousQuestion();
        survey.moveToPreviousQuestion();
        assertEquals("Q1", survey.getCurrentQuestionId());

        // Clearing Q1 and re-choosing only PHONE drops TV from the selection, so the TV iteration
        // must lose its 5 while the PHONE iteration keeps its 2.
        survey.getQuestionInstance("Q1").resetAnswers();
        answer("PHONE");
        survey.moveToNextQuestion();
        // With one iteration left, two steps pass Q2's PHONE iteration and reach Q4.
        survey.moveToNextQuestion();

        assertEquals("Q4", survey.getCurrentQuestionId());
        // A loop iteration's question id is the question id joined to the answer id by a separator
        // character.
        assertEquals(2, survey.getQuestionInstance("Q2\u001CPHONE").getAnswers().get(0).getIntegerValue());
        assertTrue(survey.getQuestionInstance("Q2\u001CTV").getAnswers().isEmpty());
        // What a restart would load: the stored state of the unfinished survey.
        SurveyInstance stored = new SurveyInstanceFileStore().loadSurveyInstances().get(0);
        // A fresh read of the file store shows the position and the reduced Q1 answer were
        // persisted before completion.
        assertEquals("Q4", stored.getCurrentQuestionId());
        assertEquals("PHONE", stored.getQuestionInstance("Q1").getAnswers().get(0).getAnswerId());
    }

    /** Adds a list answer to the current question, as the list fragment gives it. */
    private void answer(String answerId) {
        SurveyAnswerInstance answer = new SurveyAnswerInstance(survey.getCurrentQuestion());
        // The index is the count of answers already on the question, so a second call on Q1 adds
        // TV at index 1 beside PHONE instead of replacing it.
        answer.setAnswerId(answerId, survey.getQuestionInstance(survey.getCurrentQuestionId()).getAnswers().size());
        submit(answer);
    }

    private void answerValue(int value) {
        // A value question keeps a single answer, so earlier values are cleared before the new one
        // is added.
        survey.getQuestionInstance(survey.getCurrentQuestionId()).resetAnswers();
        SurveyAnswerInstance answer = new SurveyAnswerInstance(survey.getCurrentQuestion());
        answer.setIntegerValue(value);
        submit(answer);
    }

    private void submit(SurveyAnswerInstance answer) {
        survey.getQuestionInstance(survey.getCurrentQuestionId()).addAnswerInstance(answer);
        // Every helper ends here: the survey is told only after the answer is stored, so later
        // navigation sees it.
        survey.onAnswersChanged();
    }
}
