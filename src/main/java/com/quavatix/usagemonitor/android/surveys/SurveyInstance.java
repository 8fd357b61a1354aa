/*
 * Tracks one respondent's progress through a survey definition: the answer state for each question
 * id, the current question id and the text chosen for each loop. moveToNextQuestion walks the
 * definition's node tree from the root on every step, evaluating conditions and expanding loops.
 * As it goes, it deletes answer state under false conditions and for loop iterations whose source
 * answers are no longer selected. Back navigation does not walk the tree; it follows the
 * previous-question id stored on each question instance. Navigation, marking as read and answer
 * changes are saved through the file store while the instance is neither complete nor expired.
 * createFromJson and serialiseStateToJson round-trip that state, while serialiseToDgpJson builds a
 * separate export for a finished survey.
 */
package com.quavatix.usagemonitor.android.surveys;

import com.quavatix.usagemonitor.android.dgp.DgpGlobalData;
import com.quavatix.usagemonitor.android.files.SurveyInstanceFileStore;
import com.quavatix.usagemonitor.android.settings.SurveySettings;
import com.quavatix.usagemonitor.android.touchpoints.PanelDayConditionParser;
import com.quavatix.usagemonitor.android.touchpoints.TouchpointsManager;
import com.quavatix.usagemonitor.android.utils.DateFormatter;
import com.quavatix.usagemonitor.android.utils.RMLog;
import com.quavatix.usagemonitor.android.utils.VirtualClock;
import com.quavatix.usagemonitor.android.utils.VirtualDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SurveyInstance
{
    /**
     * Carries one flag through the recursive findNextQuestion calls. The flag turns true once the
     * walk passes the current question. Because the object is shared rather than passed by value,
     * the next question node reached after that point is returned, at any nesting depth.
     */
    private static class VisitState
    {public boolean foundPrevious;
    }

    private final String instanceId;
    private final SurveyDefinition surveyDefinition;
    private final Calendar createdDate;
    private final boolean practice;
    /**
     * setComplete and setExpired each do nothing once either flag is set, so they never make
     * complete and expired both true. While either flag is true, saveIfActive writes nothing.
     */
    private boolean read;
    private boolean complete;
    private boolean expired;
    private String title;
    private String subtitle;
    /**
     * Starts as the definition's expiry date and is replaced by setExpiryDate or by a stored value
     * in createFromJson.
     */
    private Calendar expiryDate;
    /**
     * Copied as strings from the settings when a new instance is created with touchpoints enabled,
     * otherwise null. Null values are left out of both JSON forms.
     */
    private String panelStartDate;
    private String panelEndDate;
    /**
     * Set only through its setter or createFromJson. It is the half-hour diary start, the base for
     * panelDay in that case and the base date for getEnteredWakeTime.
     */
    private Calendar touchpointsSurveyStartDate;
    /**
     * Keyed by question id. Entries appear lazily through getQuestionInstance, even on reads, and
     * are removed when a condition turns false or a loop answer is deselected.
     */
    private HashMap<String,SurveyQuestionInstance> questionInstances;
    /**
     * Null before the first moveToNextQuestion and again once no question follows the last one.
     * findNextQuestion reads it to know where the walk resumes.
     */
    private String currentQuestionId;
    /**
     * Each value is the iteration text popped for the question last reached inside that loop.
     */
    private HashMap<String,String> loopTexts;     //Maps loopId -> loopText

    /**
     * Factory for a brand-new instance. The panel dates are copied from the settings once, here,
     * so later changes to the settings do not alter this instance.
     */
    public static SurveyInstance createNewInstance(String instanceId, SurveyDefinition surveyDef, Calendar createdDate, boolean practice)
    {
        SurveyInstance instance = new SurveyInstance(instanceId, surveyDef, createdDate, practice);
        SurveySettings settings = SurveySettings.getInstance();

        if (settings.getBoolean("touchpointsEnabled") == true)
        {
            instance.panelStartDate = settings.getString("touchpointsStartDate");
            instance.panelEndDate = settings.getString("touchpointsEndDate");
        }

        return instance;
    }

    /**
     * The maps are created before getText(this) is called, so the partly built instance handed to
     * the definition's text objects already has empty, non-null maps. Title, subtitle and expiry
     * come from the definition here, and createFromJson overwrites them with stored values.
     */
    private SurveyInstance(String instanceId, SurveyDefinition surveyDef, Calendar createdDate, boolean practice)
    {
        this.instanceId = instanceId;
        this.surveyDefinition = surveyDef;
        this.createdDate = createdDate;
        this.practice = practice;
        this.questionInstances = new HashMap<>();
        this.loopTexts = new HashMap<>();
        this.title = surveyDef.getTitle().getText(this);
        this.subtitle = surveyDef.getSubTitle().getText(this);
        this.expiryDate = surveyDef.getExpiryDate();
    }

    public static SurveyInstance createFromJson(String json)
    {
        try
        {
            JSONTokener tokener = new JSONTokener(json);
            // A root that is not a JSON object throws ClassCastException. The catch below turns
            // this into a null result, the same as for a missing required key.
            JSONObject rootObject = (JSONObject)tokener.nextValue();
            // getString, getLong, getBoolean and getJSONArray throw JSONException for absent keys.
            // So instanceId, createdDate, surveyDefinitionId, practice, title, subtitle, read,
            // complete, expired, questions and loopIterations are all required, and only the keys
            // tested with has() are optional.
            String instanceId = rootObject.getString("instanceId");
            Calendar createdDate = Calendar.getInstance(Locale.US);
            createdDate.setTimeInMillis(rootObject.getLong("createdDate"));
            String surveyDefId = rootObject.getString("surveyDefinitionId");
            SurveyManager manager = SurveyManager.getInstance();
            SurveyDefinition surveyDef = manager.getSurveyDefinition(surveyDefId);

            // The definition must already be known to the SurveyManager; an unknown id gives null
            // rather than an exception.
            if (surveyDef == null)
            {
                RMLog.logE("SurveyInstance createFromJson - failed to get survey definition " + surveyDefId);
                return null;
            }

            boolean practiceSurvey = rootObject.getBoolean("practice");
            SurveyInstance instance = new SurveyInstance(instanceId, surveyDef, createdDate, practiceSurvey);

            instance.title = rootObject.getString("title");
            instance.subtitle = rootObject.getString("subtitle");
            instance.read = rootObject.getBoolean("read");
            instance.complete = rootObject.getBoolean("complete");
            instance.expired = rootObject.getBoolean("expired");
            // When the stored JSON has no expiryDate, the value the constructor took from the
            // definition is kept.
            if (rootObject.has("expiryDate"))
            {
                instance.expiryDate = Calendar.getInstance(Locale.US);
                instance.expiryDate.setTimeInMillis(rootObject.getLong("expiryDate"));
            }
            if (rootObject.has("surveyStartDate"))
            {
                instance.touchpointsSurveyStartDate = Calendar.getInstance(Locale.US);
                instance.touchpointsSurveyStartDate.setTimeInMillis(rootObject.getLong("surveyStartDate"));
            }
            if (rootObject.has("panelStartDate"))
            {instance.panelStartDate = rootObject.getString("panelStartDate");
            }
            if (rootObject.has("panelEndDate"))
            {instance.panelEndDate = rootObject.getString("panelEndDate");
            }

            //----------------------------------------------------
            // Rehydrate the array of question instances
            //----------------------------------------------------
            JSONArray questionInstancesArray = rootObject.getJSONArray("questions");

            for (int n = 0; n < questionInstancesArray.length(); n++)
            {
                JSONObject questionInstanceObject = questionInstancesArray.getJSONObject(n);
                SurveyQuestionInstance questionInstance = SurveyQuestionInstance.createFromJson(questionInstanceObject);

                if (questionInstance != null)
                {
                    // The map key comes from the parsed instance, so two entries with the same
                    // question id leave only the later one.
                    instance.questionInstances.put(questionInstance.getQuestionId(), questionInstance);
                }
                else
                {
                    RMLog.logE("SurveyInstance createFromJson - failed to create SurveyQuestionInstance");
                    // Throwing instead of skipping sends control to the catch below. A single bad
                    // question therefore makes the whole restore return null rather than a partial
                    // instance.
                    throw new JSONException("SurveyInstance createFromJson - failed to create SurveyQuestionInstance");
                }
            }

            if (rootObject.has("currentQuestionId"))
            {
                instance.currentQuestionId = rootObject.getString("currentQuestionId");
            }

            //----------------------------------------------------------------------------------
            // Rehydrate the saved loop texts, so we can regenerate the same questions when we
            // come back to a half-completed survey.
            //----------------------------------------------------------------------------------
            JSONArray loopIterations = rootObject.getJSONArray("loopIterations");

            for (int m = 0; m < loopIterations.length(); m++)
            {
                JSONObject iteration = loopIterations.getJSONObject(m);
                String loopId = iteration.getString("loopId");
                String loopText = iteration.getString("loopText");

                // A repeated loopId keeps the text of the last entry in the array.
                instance.loopTexts.put(loopId, loopText);
            }

            return instance;
        }
        catch (JSONException | ClassCastException jsonException)
        {
            RMLog.logE("SurveyInstance createFromJson - exception " + jsonException.getMessage());
            return null;
        }
    }

    /**
     * generateDgpJson picks the output. True gives the export for a finished survey and is the
     * only path that uses dgpPassword; false gives the state JSON that createFromJson reads back.
     */
    public JSONObject serialiseToJson(boolean generateDgpJson, String dgpPassword) throws JSONException
    {
        JSONObject result = null;

        if (generateDgpJson)
        {
            // Generate the DGP json for a compete or expired survey.
            result = serialiseToDgpJson(dgpPassword);
        }
        else // generate a normal json survey 'instance'
        {
            result = serialiseStateToJson();
        }

        return result;
    }

    /**
     * Writes every key createFromJson requires, and each optional key only when its field is
     * non-null, matching the has() checks there. The loop and question arrays follow HashMap
     * iteration order, which is unspecified, but the reader rebuilds maps keyed by id, so order
     * does not matter.
     */
    private JSONObject serialiseStateToJson() throws JSONException
    {
        JSONObject instanceJson = new JSONObject();

        // Json instance data required for all survey types. Include second-level
        // json data for the question instances.
        instanceJson.put("surveyDefinitionId", surveyDefinition.getId());
        instanceJson.put("createdDate", createdDate.getTimeInMillis());
        instanceJson.put("complete", complete);
        instanceJson.put("expired", expired);
        instanceJson.put("title", title);
        instanceJson.put("subtitle", subtitle);
        instanceJson.put("instanceId", instanceId);
        instanceJson.put("read", read);
        instanceJson.put("practice", practice);

        if (expiryDate != null)
        {
            instanceJson.put("expiryDate", expiryDate.getTimeInMillis());
        }
        if (touchpointsSurveyStartDate != null)
        {
            instanceJson.put("surveyStartDate", touchpointsSurveyStartDate.getTimeInMillis());
        }
        if (panelStartDate != null)
        {
            instanceJson.put("panelStartDate", panelStartDate);
        }
        if (panelEndDate != null)
        {
            instanceJson.put("panelEndDate", panelEndDate);
        }

        if (currentQuestionId != null)
        {
            instanceJson.put("currentQuestionId", currentQuestionId);
        }

        //------------------------------------------------------------------------------
        // Persist all loop texts, so they are the same when we come back to a survey
        // which has popped some of the iterations from a loop's list of texts.
        //-----------------------------------------------------------------------------
        JSONArray loopIterations = new JSONArray();

        for (String loopId : loopTexts.keySet())
        {
            JSONObject iterationJson = new JSONObject();
            iterationJson.put("loopId", loopId);
            iterationJson.put("loopText", loopTexts.get(loopId));

            loopIterations.put(iterationJson);
        }

        instanceJson.put("loopIterations", loopIterations);

        //--------------------------------------------------------------------------------
        // 'questions' array contains a json object for each question instance.
        // Question instances can be deleted during conditional and loop processing.
        //--------------------------------------------------------------------------------
        JSONArray questionsArray = new JSONArray();

        for (String questionId : questionInstances.keySet())
        {
            SurveyQuestionInstance questionInstance = questionInstances.get(questionId);
            // False asks for the state form that createFromJson reads back; the DGP export passes
            // true.
            JSONObject questionJson = questionInstance.serialiseToJson(false);
            questionsArray.put(questionJson);
        }

        instanceJson.put("questions", questionsArray);

        return instanceJson;
    }

    /**
     * Output shape: an object holding global, built from the revision, survey client id and
     * password, and dgp, which holds surveyInstance plus startTime and endTime.
     */
    private JSONObject serialiseToDgpJson(String dgpPassword) throws JSONException
    {
        JSONObject instanceJson = new JSONObject();
        SurveyDefinition.SurveyType surveyType = surveyDefinition.getType();
        SurveySettings settings = SurveySettings.getInstance();

        // All surveies must include their definition id and status.
        instanceJson.put("surveyDefinitionId", surveyDefinition.getId());
        // Only complete is tested, so any instance that is not complete is reported as Expired.
        instanceJson.put("status", (this.complete ? "Completed" : "Expired"));

        // 1. Include the time the survey window started and ended.
        if (surveyType == SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR)
        {
            // For half-hour surveys the diary window runs from touchpointsSurveyStartDate to
            // createdDate, each formatted with DateFormatter.
            instanceJson.put("diaryStartTime", DateFormatter.format(touchpointsSurveyStartDate.getTime()));
            instanceJson.put("diaryEndTime", DateFormatter.format(createdDate.getTime()));
        }

        // 2. Include the panel dates and panelDay (i.e. the day the survey
        // was triggered; including half-hour surveys).
        if ((settings.getBoolean("touchpointsEnabled") == true) &&
                ((surveyType == SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR) ||
                        (surveyType == SurveyDefinition.SurveyType.TOUCHPOINTS_LATE_IN_DAY)))
        {
            // The touchpoints setting is read at export time, not at creation. Only the half-hour
            // and late-in-day touchpoints types get panel fields.
            if (panelStartDate != null)
            {instanceJson.put("panelStartDate", panelStartDate);
            }
            if (panelEndDate != null)
            {instanceJson.put("panelEndDate", panelEndDate);
            }

            // For a half-hour survey that has a start date, panelDay counts from
            // touchpointsSurveyStartDate. A late-in-day survey, or a half-hour survey without a
            // start date, uses createdDate instead.
            if ((surveyType == SurveyDefinition.SurveyType.TOUCHPOINTS_HALF_HOUR) &&
                    (touchpointsSurveyStartDate != null))
            {
                int intDay = TouchpointsManager.getInstance().getDayOfPanel(touchpointsSurveyStartDate);
                instanceJson.put("panelDay", intDay);
            }
            else
            {
                int intDay = TouchpointsManager.getInstance().getDayOfPanel(this.createdDate);
                instanceJson.put("panelDay", intDay);
            }
        }

        // 3. Include all completed questions.
        JSONArray questionsArray = new JSONArray();
        // Both stay null until a completed question reports a display time. They end up as the
        // earliest first display and the latest last display across completed questions.
        VirtualDate firstDisplayTime = null;
        VirtualDate lastDisplayTime = null;

        for (String questionId : questionInstances.keySet())
        {
            SurveyQuestionInstance questionInstance = questionInstances.get(questionId);

            // Questions that are not completed are left out entirely, including their display
            // times.
            if (questionInstance.isCompleted())
            {
                JSONObject questionJson = questionInstance.serialiseToJson(true);
                questionsArray.put(questionJson);

                // Find the earliest start time and latest end time of the
                // completed questions.
                VirtualDate qis = questionInstance.getFirstDisplayTime();

                if (qis != null)
                {
                    // Times are compared on virtual time. On a tie the question visited earlier is
                    // kept, and null times are skipped.
                    if ((firstDisplayTime == null) ||
                            (qis.getVirtualTime().before(firstDisplayTime.getVirtualTime())))
                    {
                        firstDisplayTime = qis;
                    }
                }

                VirtualDate qie = questionInstance.getLastDisplayTime();

                if (qie != null)
                {
                    if ((lastDisplayTime == null) ||
                            (qie.getVirtualTime().after(lastDisplayTime.getVirtualTime())))
                    {
                        lastDisplayTime = qie;
                    }
                }
            }
        }

        instanceJson.put("questions", questionsArray);

        // 4. Create the wrapper object holding the global data built from the revision,
        // the survey client id and the DGP password.
        JSONObject resultObject = new JSONObject();
        // The revision and survey client id are read from the settings afresh on each export.
        resultObject.put("global", DgpGlobalData.buildGlobalData(settings.getInteger("revision"),
                                                                 settings.getString("surveyClientId"),
                                                                 dgpPassword));

        JSONObject dgpObject = new JSONObject();
        dgpObject.put("surveyInstance", instanceJson);

        // 5. Add the start and end times. If no question has a last display time,
        // use a realtime timestamp taken now; if none has a first display time,
        // derive it from the end time.
        VirtualDate endTime;

        // With no last display time, the end time is a realtime timestamp taken now; otherwise it
        // is cloned from the latest display. The numbers 201 and 200 are passed to VirtualClock
        // unchanged.
        if (lastDisplayTime == null)
        {
            endTime = VirtualClock.getInstance().createRealtimeTimestamp(201);
        }
        else
        {
            endTime = VirtualClock.getInstance().cloneTimestamp(lastDisplayTime, 201, false);
        }

        VirtualDate startTime;

        // The fallback clones the end time chosen above, so endTime must be computed first.
        if (firstDisplayTime == null)
        {
            startTime = VirtualClock.getInstance().cloneTimestamp(endTime, 200, false);
        }
        else
        {
            startTime = VirtualClock.getInstance().cloneTimestamp(firstDisplayTime, 200, false);
        }

        // Both timestamps go into the dgp object beside surveyInstance, not into surveyInstance
        // itself.
        startTime.appendToJson(dgpObject, "startTime");
        endTime.appendToJson(dgpObject, "endTime");

        resultObject.put("dgp", dgpObject);

        return resultObject;
    }

    public String getId()
    {
        return instanceId;
    }

    public SurveyDefinition.SurveyType getType()
    {
        return surveyDefinition.getType();
    }

    public String getTitle()
    {
        return title;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public Calendar getExpiryDate()
    {
        return expiryDate;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    public void setExpiryDate(Calendar date)
    {
        this.expiryDate = date;
    }

    public void setTouchpointsSurveyStartDate(Calendar date)
    {
        this.touchpointsSurveyStartDate = date;
    }

    public Calendar getTouchpointsSurveyStartDate()
    {
        return this.touchpointsSurveyStartDate;
    }

    public Calendar getCreatedDate()
    {
        return createdDate;
    }

    public boolean hasBeenRead()
    {return read;
    }

    public boolean isPracticeSurvey()
{return practice;
    }

    public void markAsRead()
    {
        read = true;
        // Saves immediately, unless the survey is already complete or expired.
        saveIfActive();
    }

    public void setExpired()
    {
        // The guard means the manager hears of expiry at most once, and never for a completed
        // survey. No save happens here, and with expired set, saveIfActive would skip it anyway.
        if (!complete && !expired)
        {
            expired = true;
            SurveyManager.getInstance().onSurveyExpired(this);
        }
    }

    public void setComplete()
    {
        // Mirrors setExpired: the manager is notified at most once, and never if the survey has
        // already expired.
        if (!complete && !expired)
        {
            complete = true;
            SurveyManager.getInstance().onSurveyCompleted(this);
        }
    }

    public void onAnswersChanged()
    {
        // Hook for answer edits. It only persists the instance; it does not move to another
        // question or prune any answers.
        saveIfActive();
    }

    public String getCurrentQuestionId()
    {
        return currentQuestionId;
    }

    private String getRandomisationSeed()
    {
        /*--------------------------------------------------------------------------------
        The seed is built from the survey client id, the survey definition id and the
        current question id, so it stays the same for the current question however
        many times it is displayed.
        --------------------------------------------------------------------------------*/
        SurveySettings surveySettings = SurveySettings.getInstance();
        // Example: client id c1, definition id s2 and current question q3 give the seed c1s2q3.
        // The current question id is used even when getQuestion looks up another id, and a null
        // current id is appended as the text null.
        String clientId = surveySettings.getString("surveyClientId");
        return clientId + surveyDefinition.getId() + currentQuestionId;
    }

    public SurveyQuestionDefinition getCurrentQuestion()
    {
        if (currentQuestionId != null)
        {
            return getQuestion(currentQuestionId);
        }

        return null;
    }

    public SurveyQuestionDefinition getQuestion(String questionId)
    {
        // On every call, after the lookup, the question's answers are reordered in the shared
        // definition object. They are sorted by histogram when the params ask for sorting,
        // otherwise randomised with the current question's seed. Returns null if no question has
        // the id.
        SurveyQuestionDefinition definition = findQuestionInNodes(questionId, surveyDefinition.getNodes());

        //------------------------------------------------------------------------------
        // Sort the answers by histogram if the question's histogram asks for it,
        // otherwise randomise them, before they are displayed.
        //------------------------------------------------------------------------------
        if (definition != null)
        {
            HistogramParams histogramParams = definition.getHistogramParams();

            if ((histogramParams != null) && (histogramParams.isSort()))
            {definition.sortAnswersByHistogram();
            }
            else
            {definition.randomiseAnswers(getRandomisationSeed());
            }
        }

        return definition;
    }

    /**
     * Depth-first search in definition order. Unlike findNextQuestion, it descends into every
     * condition whether or not it is true, and it never deletes answers.
     */
    private SurveyQuestionDefinition findQuestionInNodes(String questionId, SurveyNode[] nodes)
    {
        for (int n = 0; n < nodes.length; n++)
        {
            SurveyNode node = nodes[n];

            if (node.getNodeType() == SurveyNode.NodeType.CONDITION)
            {
                SurveyCondition condition = (SurveyCondition)node;

                SurveyQuestionDefinition question = findQuestionInNodes(questionId, condition.getNodes());

                if (question != null)
                {
                    return question;
                }
            }
            else if (node.getNodeType() == SurveyNode.NodeType.QUESTION)
            {
                SurveyQuestionDefinition question = (SurveyQuestionDefinition)node;

                if (question.getQuestionId().equals(questionId))
                {
                    return question;
                }
            }
            else if (node.getNodeType() == SurveyNode.NodeType.LOOP)
            {
                SurveyLoopDefinition loopDefinition = (SurveyLoopDefinition)node;
                // A fresh loop instance is built on each visit. The search covers the nodes that
                // instance returns, not the loop definition's own children.
                SurveyLoopInstance loopInstance = new SurveyLoopInstance(loopDefinition, this);

                SurveyQuestionDefinition question = findQuestionInNodes(questionId, loopInstance.getNodes());

                if (question != null)
                {
                    // A lookup of any other id leaves loopTexts unchanged.
                    if (questionId.equals(currentQuestionId))
                    {
                        // Only record the loop text when returning the *current* question.
                        String loopText = loopInstance.popIterationTextFromQuestion(question);
                        loopTexts.put(loopDefinition.getLoopId(), loopText);
                    }

                    return question;
                }
            }
        }

        return null;
    }

    private void recordHistogramAnswers()
    {
        //------------------------------------------------------------------------------
        // If this question is configured to record answer selections in a histogram,
        // increment the histogram count for each answer that has been selected. Use
        // the SurveyManager to get the histogram instance.
        //------------------------------------------------------------------------------
        SurveyQuestionInstance questionInstance = getQuestionInstance(currentQuestionId);
        // Relies on currentQuestionId being non-null, which moveToNextQuestion checks before
        // calling, and on the question being found in the definition. Because it runs on every
        // forward move, moving forward from the same question again counts its selected answers
        // again.
        SurveyQuestionDefinition question = getQuestion(currentQuestionId);
        HistogramParams params = question.getHistogramParams();

        if ((params != null) && (params.isUpdate()))
        {
            String histogramId = params.getHistogramId();
            HistogramInstance histogram = SurveyManager.getInstance().getHistogram(histogramId);
            List<SurveyAnswerInstance> answers = questionInstance.getAnswers();

            for (SurveyAnswerInstance answer : answers)
            {
                String answerId = answer.getAnswerId();
                RMLog.logV("Incrementing histogram " + histogramId + " for answer " + answerId);
                // Each selected answer adds one to the named histogram; an empty answer list
                // changes nothing.
                histogram.increment(answerId);
            }
        }
    }

    /**
     * Steps run in a fixed order. First the old question is finished with the histogram update and
     * its forward hook. Then the tree is searched from the root while currentQuestionId still
     * names the old question, the new question is linked back to the old one, the ids are
     * switched, the new question is notified and the instance is saved. Assigning
     * currentQuestionId before the search would make the walk resume from the wrong place.
     */
    public void moveToNextQuestion()
    {
        //------------------------------------------------------------------------------
        // Before moving on - if the question has an associated histogram and is
        // flagged for updating, increment the histogram for selected answers.
        //------------------------------------------------------------------------------
        if (currentQuestionId != null)
        {
            recordHistogramAnswers();

            //------------------------------------------------------------------------------
            // This tells the question instance to perform any actions once the user has
            // moved forward from it.
            //------------------------------------------------------------------------------
            SurveyQuestionInstance questionInstance = getQuestionInstance(currentQuestionId);
            // Runs after the histogram update and before the search, so any answer changes it
            // makes are seen by the walk.
            questionInstance.onMovedForwardFromQuestion();
        }

        RMLog.logV("-------------------------------------------------------");
        RMLog.logV("moveToNextQuestion - moving from " + currentQuestionId + "...");

        String previousQuestionId = currentQuestionId;
        SurveyNode[] nodes = surveyDefinition.getNodes();
        // A fresh VisitState is used for each move, because the walk restarts from the root every
        // time.
        VisitState visitState = new VisitState();

        // Example: nodes Q1, then a false condition holding Q2, then Q3, with Q1 current. Q1 sets
        // the flag, Q2's answers are deleted and Q3 is returned.
        SurveyQuestionDefinition nextQuestion = findNextQuestion(visitState, nodes);

        // The back-link records the question actually shown before, so back navigation retraces
        // the real path and skips questions hidden by conditions. The first question gets no link,
        // so nothing precedes it.
        if ((nextQuestion != null) && (previousQuestionId != null))
        {
            SurveyQuestionInstance questionInstance = getQuestionInstance(nextQuestion.getQuestionId());
            questionInstance.setPreviousQuestionId(previousQuestionId);
        }

        // A null result leaves no current question, and a further call would then start again from
        // the first question.
        if (nextQuestion != null)
        {
            currentQuestionId = nextQuestion.getQuestionId();
        }
        else
        {currentQuestionId = null;
        }

        RMLog.logV("moveToNextQuestion - moved from " + previousQuestionId + " to " + currentQuestionId);
        RMLog.logV("-------------------------------------------------------");

        //------------------------------------------------------------------------------
        // This tells the question instance to perform any actions when it becomes the
        // current question.
        //------------------------------------------------------------------------------
        if (currentQuestionId != null)
        {
            // getQuestionInstance creates the instance if needed, so the new current question
            // always has one to receive the hook.
            SurveyQuestionInstance questionInstance = getQuestionInstance(currentQuestionId);
            questionInstance.onMovedForwardToQuestion();
        }

        saveIfActive();
    }

    public void moveToPreviousQuestion()
    {
        RMLog.logV("moveToPreviousQuestion - from " + currentQuestionId);

        // Follows the stored back-link only; no histogram update, forward hook or pruning runs. If
        // the link is null, currentQuestionId becomes null, a case previousQuestionExists reports
        // in advance.
        if (currentQuestionId != null)
        {
            currentQuestionId = findPreviousQuestionId();
        }

        RMLog.logV("moveToPreviousQuestion - to " + currentQuestionId);

        saveIfActive();
    }

    public boolean previousQuestionExists()
    {
        if (currentQuestionId != null)
        {
            String previousQuestionId = findPreviousQuestionId();

            if (previousQuestionId != null)
            {return true;
            }
        }

        return false;
    }

    public SurveyQuestionInstance getQuestionInstance(String questionId)
    {
        // Never returns null. A missing entry is created and stored, so even a read adds an empty
        // instance that is later serialised.
        SurveyQuestionInstance instance = questionInstances.get(questionId);

        if (instance == null)
        {
            instance = new SurveyQuestionInstance(questionId);
            questionInstances.put(questionId, instance);
        }

        return instance;
    }

    public void deleteQuestionInstance(String questionId)
    {
        // Removing an id that has no instance does nothing.
        questionInstances.remove(questionId);
    }

    public String getLoopText(String loopId)
    {return loopTexts.get(loopId);
    }

    public int getIndexOfLastQuestion()
    {
        return surveyDefinition.getIndexOfLastQuestion();
    }

    public int getIndexOfCurrentQuestion()
    {
        SurveyQuestionDefinition currentQuestion = getCurrentQuestion();

        // -1 stands for no current question.
        if (currentQuestion == null)
        {return -1;
        }

        return currentQuestion.getQuestionIndex();
    }

    private String findPreviousQuestionId()
    {
        // Because this goes through getQuestionInstance, asking about a question with no instance
        // first creates an empty one.
        SurveyQuestionInstance currentQuestionInstance = getQuestionInstance(currentQuestionId);
        String previousQuestionId = currentQuestionInstance.getPreviousQuestionId();

        RMLog.logV("getPreviousQuestion: question before " + currentQuestionId + " is " + previousQuestionId);

        return previousQuestionId;
    }


    /**
     * Walks nodes in definition order and returns the first question after the current one. A true
     * condition is searched and, if it yields nothing, the walk goes on; a false condition has its
     * answers deleted. A question is returned once the flag is set, or at once when there is no
     * current question. Conditions and loops met before the current question are evaluated and
     * pruned on every walk, while nodes after the returned question are not visited.
     */
    private SurveyQuestionDefinition findNextQuestion(VisitState visitState, SurveyNode[] nodes)
    {
        for (int n = 0; n < nodes.length; n++)
        {
            SurveyNode node = nodes[n];

            if (node.getNodeType() == SurveyNode.NodeType.CONDITION)
            {
                SurveyCondition condition = (SurveyCondition)node;

                if (evaluateCondition(condition) == true)
                {
                    SurveyQuestionDefinition nextQuestion = findNextQuestion(visitState, condition.getNodes());

                    if (nextQuestion != null)
                    {
                        return nextQuestion;
                    }
                }
                else
                {
                    deleteConditionalAnswers(condition);
                }
            }
            else if (node.getNodeType() == SurveyNode.NodeType.QUESTION)
            {
                SurveyQuestionDefinition question = (SurveyQuestionDefinition)node;

                RMLog.logV("getNextQuestionRecursive - at question " + question.getQuestionId() + " found previous = " + visitState.foundPrevious);

                if (visitState.foundPrevious == true)
                {
                    return question;
                }

                // With no current question, the first question reached is the start of the survey;
                // false conditions met before it have already been pruned.
                if (currentQuestionId == null)
                {
                    return question;
                }
                else if ((currentQuestionId != null) && (question.getQuestionId().equals(currentQuestionId)))
                {
                    visitState.foundPrevious = true;
                }
            }
            else if (node.getNodeType() == SurveyNode.NodeType.LOOP)
            {
                SurveyLoopDefinition loopDefinition = (SurveyLoopDefinition)node;
                String loopId = loopDefinition.getLoopId();

                RMLog.logV("getNextQuestionRecursive - at loop node " + loopId);

                SurveyLoopInstance loopInstance = new SurveyLoopInstance(loopDefinition, this);

                //------------------------------------------------------------------------------
                // The list of loop iterations depends on the answers from another question.
                // Delete the answer instances of loop questions for answers that are no
                // longer selected.
                //------------------------------------------------------------------------------
                deleteLoopAnswerInstances(loopDefinition, loopInstance, false);

                // The recursion shares visitState, so the current question may lie inside this
                // loop and the next question may be later in the same loop.
                SurveyQuestionDefinition question = findNextQuestion(visitState, loopInstance.getNodes());

                if (question != null)
                {
                    RMLog.logV("getNextQuestionRecursive - loop node; found question " + question.getQuestionId());

                    // The text is stored under the loop id only when the next question lies inside
                    // this loop. A loop whose questions have all been passed keeps its last text.
                    String loopText = loopInstance.popIterationTextFromQuestion(question);
                    loopTexts.put(loopId, loopText);
                    RMLog.logV("getNextQuestionRecursive - loopId = " + loopId + " text " + loopText);

                    return question;
                }
                else
                {
                    RMLog.logV("getNextQuestionRecursive - loop node; did not find question");
                }
            }
        }

        return null;
    }

    /**
     * Recurses into nested conditions and deletes each question's instance. For nested loops it
     * deletes the instances for every source answer, selected or not.
     */
    private void deleteConditionalAnswers(SurveyCondition condition)
    {
        //------------------------------------------------------------------------------
        // The condition is not met, so delete the answer instances for all questions
        // (including nested conditions and loops) under it.
        //------------------------------------------------------------------------------
        SurveyNode[] nodes = condition.getNodes();

        for (SurveyNode node : nodes)
        {
            if (node.getNodeType() == SurveyNode.NodeType.CONDITION)
            {
                SurveyCondition nestedCondition = (SurveyCondition)node;

                deleteConditionalAnswers(nestedCondition);
            }
            else if (node.getNodeType() == SurveyNode.NodeType.QUESTION)
            {
                SurveyQuestionDefinition question = (SurveyQuestionDefinition)node;

                RMLog.logV("deleteConditionalAnswersResursive - deleting answers for question " + question.getQuestionId());

                deleteQuestionInstance(question.getQuestionId());
            }
            else if (node.getNodeType() == SurveyNode.NodeType.LOOP)
            {
                SurveyLoopDefinition loopDefinition = (SurveyLoopDefinition)node;
                SurveyLoopInstance loopInstance = new SurveyLoopInstance(loopDefinition, this);

                deleteLoopAnswerInstances(loopDefinition, loopInstance, true);
            }
        }

    }

    private void deleteLoopAnswerInstances(SurveyLoopDefinition loopDefinition, SurveyLoopInstance loopInstance, boolean forceDelete)
    {
        //---------------------------------------------------------------------------------------------------
        // Collect the ids of all answers of the loop's source question.
        //---------------------------------------------------------------------------------------------------
        String questionId = loopDefinition.getSourceQuestionId();
        // Example: the source question has answers A, B and C, and B is selected. With forceDelete
        // false, A and C go to the loop instance for deletion; with forceDelete true, all three
        // do.
        List<String> allAnswerIds = new ArrayList<>();
        // Going through getQuestion also reorders the source question's answers in the definition.
        SurveyQuestionDefinition question = getQuestion(questionId);
        List<SurveyAnswerDefinition> allAnswers = question.getAnswers();

        for (SurveyAnswerDefinition answer : allAnswers)
        {
            allAnswerIds.add(answer.getAnswerId());
        }

        //-----------------------------------------------------------------------------------------------------
        // Unless forced, the answers to delete are those the user did not select. Remove all selected
        // answers so we can just pass the rest to the loop instance.
        //-----------------------------------------------------------------------------------------------------
        if (forceDelete == false)
        {
            // If the source question has no instance yet, an empty one is created and nothing is
            // removed, so every iteration's answers are deleted.
            SurveyQuestionInstance questionInstance = getQuestionInstance(questionId);
            List<SurveyAnswerInstance> answerInstances = questionInstance.getAnswers();

            for (int n = 0; n < answerInstances.size(); n++)
            {
                SurveyAnswerInstance answerInstance = answerInstances.get(n);
                // List.remove(Object) drops the first match and ignores ids that are not in the
                // list.
                allAnswerIds.remove(answerInstance.getAnswerId());
            }
        }

        loopInstance.deleteAnswerInstances(allAnswerIds);
    }

    private boolean evaluateCondition(SurveyCondition condition)
    {
        SurveySettings settings = SurveySettings.getInstance();
        ConditionParser parser = null;
        // The parser is chosen by the touchpoints setting at evaluation time.
        // PanelDayConditionParser must be a subtype of ConditionParser, since it is assigned to
        // that variable; both parsers get this instance and the condition's expression.
        Boolean touchpointsEnabled = settings.getBoolean("touchpointsEnabled");

        if (touchpointsEnabled == true)
        {parser = new PanelDayConditionParser(this, condition.getExpression());
        }
        else
        {parser = new ConditionParser(this, condition.getExpression());
        }

        return parser.isConditionTrue();
    }

    private void saveIfActive()
    {
        // A new file store is made for each save, and finished instances are never written from
        // here.
        if ((complete == false) && (expired == false))
        {
            SurveyInstanceFileStore fileStore = new SurveyInstanceFileStore();
            fileStore.saveSurveyInstance(this);
        }
    }

    public SurveyDefinition getSurveyDefinition()
{return surveyDefinition;
    }

    public Calendar getEnteredWakeTime()
    {
        /*-------------------------------------------------------------------------------------------------
        The survey definition may contain the id of a question which asked for the wake up time. If it was
        answered, build the next wake up date from the entered time, based on the touchpoints survey start
        date if there is one, else on the current date. If the question wasn't answered, return null.
        -------------------------------------------------------------------------------------------------*/
        String wakeTimeQuestionId = surveyDefinition.getWakeTimeQuestionId();

        // Example: with a base time of 07:30, an entered 06:45 gives 06:45 on the next day, while
        // 08:00 gives 08:00 the same day. An entered time equal to the base also moves to the next
        // day. Any answer count other than one returns null.
        if (wakeTimeQuestionId != null)
        {
            SurveyQuestionInstance questionInstance = getQuestionInstance(wakeTimeQuestionId);
            List<SurveyAnswerInstance> answers = questionInstance.getAnswers();

            if (answers.size() == 1)
            {
                SurveyAnswerInstance answer = answers.get(0);
                // Only the hour and minute of the entered time are used; seconds and milliseconds
                // are cleared below.
                Calendar enteredTime = answer.getTimeValue(SurveyTypes.PresentationType.TIME);

                Calendar currentDate = null;

                if (touchpointsSurveyStartDate != null)
                {currentDate = touchpointsSurveyStartDate;
                }
                else
                {currentDate = Calendar.getInstance();
                }

                // Cloned so that setting fields does not change touchpointsSurveyStartDate itself
                // when it is the base.
                Calendar wakeUpDate = (Calendar)currentDate.clone();
                wakeUpDate.set(Calendar.HOUR_OF_DAY, enteredTime.get(Calendar.HOUR_OF_DAY));
                wakeUpDate.set(Calendar.MINUTE, enteredTime.get(Calendar.MINUTE));
                wakeUpDate.set(Calendar.SECOND, 0);
                wakeUpDate.set(Calendar.MILLISECOND, 0);

                if (currentDate.before(wakeUpDate) == false)
                {
                    //-----------------------------------------------------------------------------------------
                    // The wake time is not after the current time, so move it to the next day.
                    //-----------------------------------------------------------------------------------------
                    wakeUpDate.add(Calendar.DAY_OF_YEAR, 1);
                }

                return wakeUpDate;
            }
        }

        return null;
    }
}
