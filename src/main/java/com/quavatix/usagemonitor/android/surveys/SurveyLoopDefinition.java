/*
 * Holds one loop node of the survey tree: a loop id, the id of the question whose answers drive
 * the iterations, and child nodes parsed recursively through SurveyNode.createFromJson.
 * SurveyInstance builds a SurveyLoopInstance from it to obtain the nodes it actually searches.
 */
package com.quavatix.usagemonitor.android.surveys;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyLoopDefinition extends SurveyNode
{
    private final String loopId;
    private final String sourceQuestionId;
    private final SurveyNode[] nodes;

    protected SurveyLoopDefinition(String loopId, String sourceQuestionId, SurveyNode[] nodes)
    {
        super(SurveyNode.NodeType.LOOP);
        this.loopId = loopId;
        this.sourceQuestionId = sourceQuestionId;
        this.nodes = nodes;
    }

    public static SurveyLoopDefinition createFromJson(SurveyDefinition surveyDef, JSONObject nodeObject) throws JSONException
    {
        // The keys id, sourceQuestion and nodes are required, and a missing one throws
        // JSONException. Children keep their array order, which is the order in which the tree
        // walks visit them.
        String loopId = nodeObject.getString("id");
        String sourceQuestionId = nodeObject.getString("sourceQuestion");

        JSONArray nodesArray = nodeObject.getJSONArray("nodes");
        SurveyNode[] nodes = new SurveyNode[nodesArray.length()];

        for (int n = 0; n < nodesArray.length(); n++)
        {
            JSONObject childNodeObject = nodesArray.getJSONObject(n);
            SurveyNode childNode = SurveyNode.createFromJson(surveyDef, childNodeObject);

            nodes[n] = childNode;
        }

        return new SurveyLoopDefinition(loopId, sourceQuestionId, nodes);
    }

    public SurveyNode[] getNodes()
    {
        // Returns the stored array itself.
        return nodes;
    }

    public String getLoopId()
    {
        return loopId;
    }

    public String getSourceQuestionId()
    {
        return sourceQuestionId;
    }
}
