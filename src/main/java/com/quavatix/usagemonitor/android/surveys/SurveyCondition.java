package com.quavatix.usagemonitor.android.surveys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a Condition in a Survey. It defines a list of nodes
 * which are only displayed if a condition expression evaluates to true.
 */
public class SurveyCondition  extends SurveyNode{

    private final String expression;
    private final SurveyNode[] nodes;

    /**
     * This constructor should only be called from SurveyCondition.createFromJson()
     */
    protected SurveyCondition(String expression, SurveyNode[] nodes) {
        super(NodeType.CONDITION);
        this.expression = expression;
        this.nodes = nodes;
    }

    /**
     * Creates a SurveyCondition object from JSON data.
     *
     * @param def         The SurveyDefinition object which the SurveyCondition object belongs to.
     * @param conditionJson The JSON data to parse the SurveyCondition object from.
     * @return A new SurveyCondition object.
     * @throws JSONException
     */
    public static SurveyCondition createFromJson(SurveyDefinition def, JSONObject conditionJson)
            throws JSONException {
        // "expression" and "nodes" are required, and a missing one throws JSONException. Child
        // nodes are parsed with the same factory as top-level nodes, so conditions may nest, and
        // their order is kept.
        String expression = conditionJson.getString("expression");
        JSONArray nodesJson = conditionJson.getJSONArray("nodes");
        SurveyNode[] nodes = new SurveyNode[nodesJson.length()];
        for (int i = 0; i < nodesJson.length(); i++) {
            JSONObject nodeJson = nodesJson.getJSONObject(i);
            SurveyNode node = SurveyNode.createFromJson(def, nodeJson);
            nodes[i] = node;
        }

        return new SurveyCondition(expression, nodes);
    }

    /**
     * Returns the internal array, so changes made by callers affect this condition.
     */
    public SurveyNode[] getNodes() {
        return nodes;
    }

    public String getExpression() {
        return expression;
    }
}
