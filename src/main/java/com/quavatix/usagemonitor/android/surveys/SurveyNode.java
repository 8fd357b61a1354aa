/*
 * Abstract base for every parsed survey node. createFromJson reads the nodeType string and hands
 * the same JSON object to the matching subclass factory, and each subclass records its NodeType
 * through the constructor. The payload slot lets callers attach any object to a node after
 * parsing; it starts as null.
 */
package com.quavatix.usagemonitor.android.surveys;

import com.quavatix.usagemonitor.android.utils.RMLog;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class SurveyNode {
    private final NodeType nodeType;
    private Object payload;

    enum NodeType { QUESTION, CONDITION, LOOP }

    SurveyNode(NodeType nt) {
        nodeType = nt;
    }

    public static SurveyNode createFromJson( SurveyDefinition definition, JSONObject parent) throws JSONException {
        // getString throws JSONException when nodeType is missing, so every node object must carry
        // it.
        String nodeType = parent.getString("nodeType");
        if ( nodeType.equals("question") )
            return SurveyQuestionDefinition.createFromJson(definition, parent);
        else if ( nodeType.equals("condition") )
            return SurveyCondition.createFromJson(definition, parent);
        else if ( nodeType.equals("loop") )
            return SurveyLoopDefinition.createFromJson(definition, parent);
        else {
            // Matching uses equals, so any other value, including a different letter case such as
            // "Question", is logged here and then rejected.
            RMLog.logE("SurveyNode createFromJson - Illegal type " + nodeType);
            throw new JSONException("SurveyNode illegal question type");
        }
    }
    NodeType getNodeType() { return nodeType; }

    void setPayload(Object _payload ) {
        payload = _payload;
    }
    Object getPayload() {
        return payload;
    }
}
