package com.quavatix.usagemonitor.android.surveys;

import com.quavatix.usagemonitor.android.utils.RMLog;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class represents a survey, including the questions the participant must answer.
 * It is constructed from JSON data.
 * The SurveyDefinition object also defines the type of the survey (registration,
 * one time survey, etc) and an optional expiry date.
 *
 * The index of the next question is tracked by the nextQuestionIndex field.
 */

public class SurveyDefinition {
    private String wakeTimeQuestionId;
    // Unique id for the survey
    private final String id;
    private final SurveyType type;
    private final LocalisedString title;
    private final LocalisedString subTitle;
    private final Calendar expiryDate;

    /**
     * Null until createFromJson finishes reading every node, so node parsing that looks at this
     * definition sees no nodes yet.
     */
    private SurveyNode[] nodes;

    // Index of the next question.
    private int nextQuestionIndex = 0;

    /**
     * Empty, so any survey whose "requiredFeatures" array has at least one entry is rejected. An
     * empty array is accepted.
     */
    private static final String[] supportedFeatures = {};

    // Possible types of survey.
    public enum SurveyType {
        REGISTRATION,
        ONE_TIME_SURVEY,
        TOUCHPOINTS_HALF_HOUR,
        TOUCHPOINTS_LATE_IN_DAY,
    }

    private SurveyDefinition(SurveyType type, String id, LocalisedString title, LocalisedString subTitle, Calendar expiryDate) {
        this.type = type;
        this.id = id;
        this.title = title;
        this.subTitle = subTitle;
        this.expiryDate = expiryDate;

        nodes = null;
    }

    private void setNodes(SurveyNode[] nodes) {
        this.nodes = nodes;
    }

    public String getId() { return id; }
    public SurveyType getType() { return type; }
    public LocalisedString getTitle() { return title; }
    public LocalisedString getSubTitle() { return subTitle; }
    public Calendar getExpiryDate() { return expiryDate; }

    /**
     * Returns the list of nodes (questions, conditions and loops) in the survey.
     *
     * @return The list of nodes.
     */
    public SurveyNode[] getNodes() {
        return nodes;
    }

    /**
     * Returns the index of the last question.
     * @return The index of the last question, i.e. nextQuestionIndex - 1
     */
    public int getIndexOfLastQuestion() {
        // Returns -1 before any index was handed out. After indices 0, 1 and 2 it returns 2.
        return nextQuestionIndex - 1;
    }

    /**
     * Returns the index of the next question and increments it.
     * @return The index of the next question.
     */
    protected int getAndIncrementNextQuestionIndex() {
        // Post-increment: the first call returns 0 and leaves the counter at 1.
        return nextQuestionIndex++;
    }

    /**
     * Returns the IDs of all images used by the answers in the survey.
     * @return The set of image IDs.
     */
    public Set<String> getAllImageIds() {
        // Duplicate image ids across answers collapse in the set.
        Set<String> set = new HashSet<String>();
        collectImageIds(set, nodes);
        return set;
    }

    /**
     * Recurses into conditions and loops so images in nested nodes are included. Other node types
     * contribute nothing.
     */
    private void collectImageIds(Set<String> set, SurveyNode[] nodes) {
        for (int i = 0; i < nodes.length; i++) {
            SurveyNode node = nodes[i];

            if (node.getNodeType() == SurveyNode.NodeType.QUESTION) {
                SurveyQuestionDefinition question = (SurveyQuestionDefinition) node;

                for (SurveyAnswerDefinition answer : question.getAnswers()) {
                    // Allow for more than one image in an answer definition
                    String[] imageIds = answer.getImageIds();

                    for (int j = 0; j < imageIds.length; j++) {
                        set.add(imageIds[j]);
                    }
                }
            } else if (node.getNodeType() == SurveyNode.NodeType.CONDITION) {
                SurveyCondition condition = (SurveyCondition) node;

                collectImageIds(set, condition.getNodes());
            } else if (node.getNodeType() == SurveyNode.NodeType.LOOP) {
                SurveyLoopDefinition loop = (SurveyLoopDefinition) node;

                collectImageIds(set, loop.getNodes());
            }
        }
    }

    public void setWakeTimeQuestionId(String wakeTimeQuestionId) {
        this.wakeTimeQuestionId = wakeTimeQuestionId;
    }

    public String getWakeTimeQuestionId() {
        return wakeTimeQuestionId;
    }

    /**
     * Creates a SurveyDefinition object from a JSON data and sanity checks the
     * correctness of the data..
     *
     * @param jsonStr The JSON data.
     * @return A new SurveyDefinition object.
     */
    public static SurveyDefinition createFromJson(String jsonStr) {
        // Returns null instead of throwing in these cases: a required feature is unsupported, the
        // JSON is malformed, or the root is not an object. It also returns null when a required
        // key ("type", "id", "title", "nodes") is missing, the type is unknown, or a node fails to
        // parse.
        SurveyDefinition def = null;

        try {
            // Convert the string in the JSONTokener into a JSONObject
            JSONTokener tokener = new JSONTokener(jsonStr);
            // A root that is not an object makes this cast throw ClassCastException, which is
            // caught below.
            JSONObject json = (JSONObject) tokener.nextValue();

            // First, ensure we can support the required data features, otherwise we will just ignore this survey.
            if (json.has("requiredFeatures")) {
                JSONArray featureArray = json.getJSONArray("requiredFeatures");

                for (int i = 0; i < featureArray.length(); i++) {
                    String requiredFeature = featureArray.getString(i);

                    if (!isSupportedFeature(requiredFeature)) {
                        RMLog.logV("SurveyDefinition createFromJson - unsupported feature " + requiredFeature);
                        return null;
                    }
                }
            }

            String typeStr = json.getString("type");
            SurveyType type = parseSurveyType(typeStr);

            String id = json.getString("id");
            JSONObject titleJson = json.getJSONObject("title");
            LocalisedString title = LocalisedString.createFromJson(titleJson);
            // A missing subtitle becomes LocalisedString.empty() rather than null. An unparseable
            // expiry date becomes null, the same as having no expiry date.
            JSONObject subTitleJson = json.has("subtitle") ? json.getJSONObject("subtitle") : null;
            LocalisedString subTitle = subTitleJson != null ? LocalisedString.createFromJson(subTitleJson) : LocalisedString.empty();
            Calendar expiryDate = json.has("expiryDate") ? SurveyDateUtils.parseDateAndTime(json.getString("expiryDate")) : null;

            // The definition is created before its nodes so each node can be given it while
            // parsing.
            def = new SurveyDefinition(type, id, title, subTitle, expiryDate);

            // Read the nodes in the survey.
            JSONArray nodesJson = json.getJSONArray("nodes");
            SurveyNode[] nodes = new SurveyNode[nodesJson.length()];

            for (int i = 0; i < nodesJson.length(); i++) {
                JSONObject nodeJson = nodesJson.getJSONObject(i);
                SurveyNode node = SurveyNode.createFromJson(def, nodeJson);
                nodes[i] = node;
            }

            RMLog.logV("SurveyDefinition createFromJson - success");

            def.setNodes(nodes);

        } catch (JSONException | ClassCastException e) {
            RMLog.logE("SurveyDefinition createFromJson - exception " + e.getMessage());
            def = null;
        }
        return def;
    }

    /**
     * Matching is exact and case-sensitive. The JSONException for an unknown type makes
     * createFromJson return null.
     */
    private static SurveyType parseSurveyType(String str) throws JSONException {
        // Return one of the enum values for the survey types
        if (str.equals("registration")) {
            return SurveyType.REGISTRATION;
        } else if (str.equals("oneTimeSurvey")) {
            return SurveyType.ONE_TIME_SURVEY;
        } else if (str.equals("touchpointsHalfHour")) {
            return SurveyType.TOUCHPOINTS_HALF_HOUR;
        } else if (str.equals("touchpointsLateInDay")) {
            return SurveyType.TOUCHPOINTS_LATE_IN_DAY;
        } else {
            // The JSON type is illegal
            RMLog.logE("SurveyDefinition createFromJson - Illegal survey type " + str);
            throw new JSONException("SurveyDefinition illegal survey type");
        }
    }

    private static boolean isSupportedFeature(String str) {
        // Go through all the supported features we have and see if we support the required one
        boolean isSupported = false;

        for (int i = 0; i < supportedFeatures.length; i++) {
            if (str.equals(supportedFeatures[i])) {
                isSupported = true;
                break;
            }
        }

        return isSupported;
    }
}
