/*
 * Expands a survey loop into concrete nodes: for each answer id taken from the loop's source
 * question, every node of the loop is cloned, and each question id gets a separator and that
 * answer id appended, so each iteration has its own question instances. Cloned questions carry
 * their loop answer ids at the front of their payload, and popIterationTextFromQuestion removes
 * them one at a time to show the matching answer label. deleteAnswerInstances rebuilds the same
 * derived ids to delete answers of iterations that no longer apply, walking conditions and nested
 * loops recursively.
 */
package com.quavatix.usagemonitor.android.surveys;

import com.quavatix.usagemonitor.android.utils.RMLog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SurveyLoopInstance {

    private final SurveyLoopDefinition loopDefinition;

    /**
     * Shared survey state: it supplies the source question's definition and recorded answers, and
     * holds the question instances that deletion removes.
     */
    private final SurveyInstance instance;

    public SurveyLoopInstance(SurveyLoopDefinition loopDefinition, SurveyInstance instance) {
        this.loopDefinition = loopDefinition;
        this.instance = instance;
    }

    /**
     * Removes the first payload entry from the given question's own payload list, so each call
     * consumes one loop answer id. A question cloned by an outer loop and then by an inner one has
     * payload [inner, outer], so the first call yields the inner answer's label. The label comes
     * from this loop's source question, from the answer whose id matches; if several match, the
     * last one wins.
     */
    public String popIterationTextFromQuestion(SurveyQuestionDefinition questionDefinition) {
        List<String> payload = (List<String>) questionDefinition.getPayload();
        String answerId = payload.get(0);
        payload.remove(0);
        LocalisedString text = null;
        SurveyQuestionDefinition sourceQuestion = instance.getQuestion(loopDefinition.getSourceQuestionId());
        for (SurveyAnswerDefinition answer : sourceQuestion.getAnswers()) {
            if (answer.getAnswerId().equals(answerId)) {
                text = answer.getLabel();
            }
        }
        return text.getText(instance);
    }

    /**
     * Only the answers actually recorded for the source question produce iterations, in their
     * stored order. With recorded answers [a, b] and loop nodes [q1, q2], the result is q1+a,
     * q2+a, q1+b, q2+b, where + stands for the separator.
     */
    public SurveyNode[] getNodes() {
        String sourceQuestionId = loopDefinition.getSourceQuestionId();
        List<SurveyAnswerInstance> answers = instance.getQuestionInstance(sourceQuestionId).getAnswers();
        List<String> answerIds = new ArrayList<String>(answers.size());
        for (SurveyAnswerInstance answer : answers) {
            answerIds.add(answer.getAnswerId());
        }
        List<SurveyNode> nodes = nodesForAnswerIds(answerIds);
        return nodes.toArray(new SurveyNode[nodes.size()]);
    }

    /**
     * Answer ids form the outer loop and loop nodes the inner one, so each iteration's nodes stay
     * together in definition order. A duplicated answer id yields a duplicated set of clones.
     */
    private List<SurveyNode> nodesForAnswerIds(List<String> answerIds) {
        List<SurveyNode> nodes = new ArrayList<SurveyNode>();
        for (String answerId : answerIds) {
            for (SurveyNode node : loopDefinition.getNodes()) {
                nodes.add(cloneNodeForLoop(answerId, node));
            }
        }
        return nodes;
    }

    /**
     * Uses every answer defined for the source question, not only those recorded, so deletion
     * inside a nested loop reaches every iteration that could have been created.
     */
    private List<SurveyNode> nodesForQuestionAnswers() {
        String sourceQuestionId = loopDefinition.getSourceQuestionId();
        SurveyQuestionDefinition sourceQuestion = instance.getQuestion(sourceQuestionId);
        ArrayList<SurveyAnswerDefinition> answers = sourceQuestion.getAnswers();
        List<String> answerIds = new ArrayList<String>();
        for (SurveyAnswerDefinition answer : answers) {
            answerIds.add(answer.getAnswerId());
        }
        return nodesForAnswerIds(answerIds);
    }

    /**
     * Cloning again for the removed answer ids reproduces the derived question ids that getNodes
     * produced for them, so exactly those question instances are deleted.
     */
    public void deleteAnswerInstances(List<String> removedAnswerIds) {
        for (SurveyNode node : nodesForAnswerIds(removedAnswerIds)) {
            deleteNodeAnswers(node);
        }
    }

    private String joinIds(String baseQuestionId, String loopInstanceId) {
        return baseQuestionId + separator + loopInstanceId;
    }

    /**
     * One character joins base question ids and loop answer ids, so an id nested in two loops
     * reads base, separator, outer id, separator, inner id.
     */
    private static final String separator = String.valueOf('\u001C');

    /**
     * Returns the base question id first, then each loop answer id from outer to inner.
     * Pattern.quote keeps split from reading the separator as regular expression syntax. An id
     * without the separator comes back as a one-element array.
     */
    public static String[] decomposeQuestionIdIntoLoopInstanceIds(String loopQuestionId) {
        return loopQuestionId.split(Pattern.quote(separator));
    }

    /**
     * A question becomes a new definition with the derived id and every other property passed
     * through unchanged. Conditions and nested loops are rebuilt around recursively cloned
     * children, keeping their expression, loop id and source question id, so a nested loop still
     * reads its iterations from the same source question. Any other node type returns null.
     */
    private SurveyNode cloneNodeForLoop(String loopInstanceId, SurveyNode node) {
        if (node.getNodeType() == SurveyNode.NodeType.QUESTION) {
            SurveyQuestionDefinition question = (SurveyQuestionDefinition) node;
            String loopQuestionId = joinIds(question.getQuestionId(), loopInstanceId);
            SurveyQuestionDefinition newQuestionDef = new SurveyQuestionDefinition(
                    question.getQuestionType(),
                    question.getPresentationType(),
                    question.getPresentationParams(),
                    question.getHistogramParams(),
                    loopQuestionId,
                    question.getSurveyId(),
                    question.getTitle(),
                    question.getInstruction(),
                    question.isWakeTime(),
                    question.getQuestionIndex(),
                    question.getAnswers());
            // Works on a fresh list, so prepending the loop id leaves the original question's
            // payload untouched.
            List<String> questionPayload = toStringList(question.getPayload());
            questionPayload.add(0, loopInstanceId);
            newQuestionDef.setPayload(questionPayload);
            return newQuestionDef;
        }
        if (node.getNodeType() == SurveyNode.NodeType.CONDITION) {
            SurveyCondition preCondition = (SurveyCondition) node;
            SurveyNode[] preNodes = preCondition.getNodes();
            SurveyNode[] postNodes = new SurveyNode[preNodes.length];
            for (int i = 0; i < preNodes.length; i++) {
                SurveyNode preNode = preNodes[i];
                SurveyNode postNode = cloneNodeForLoop(loopInstanceId, preNode);
                postNodes[i] = postNode;
            }
            return new SurveyCondition(preCondition.getExpression(), postNodes);
        }
        if (node.getNodeType() == SurveyNode.NodeType.LOOP) {
            SurveyLoopDefinition nestedLoop = (SurveyLoopDefinition) node;
            SurveyNode[] preNodes = nestedLoop.getNodes();
            SurveyNode[] postNodes = new SurveyNode[preNodes.length];
            for (int i = 0; i < preNodes.length; i++) {
                SurveyNode preNode = preNodes[i];
                SurveyNode postNode = cloneNodeForLoop(loopInstanceId, preNode);
                postNodes[i] = postNode;
            }
            return new SurveyLoopDefinition(nestedLoop.getLoopId(), nestedLoop.getSourceQuestionId(), postNodes);
        }
        return null;
    }

    /**
     * A null payload becomes an empty list. Each element is cast to String, so a non-string entry
     * throws ClassCastException.
     */
    private List<String> toStringList(Object payloadObj) {
        List<Object> payload;
        if (payloadObj == null) {
            payload = new ArrayList<Object>();
        } else {
            payload = (List<Object>) payloadObj;
        }
        List<String> stringPayload = new ArrayList<String>(payload.size());
        for (Object payloadItem : payload) {
            stringPayload.add((String) payloadItem);
        }
        return stringPayload;
    }

    /**
     * A question loses its stored instance, and a condition recurses into its children. A nested
     * loop gets a loop instance of its own, expanded over all answers defined for its source
     * question, so every inner iteration's answers are removed.
     */
    private void deleteNodeAnswers(SurveyNode preNode) {
        if (preNode.getNodeType() == SurveyNode.NodeType.QUESTION) {
            SurveyQuestionDefinition question = (SurveyQuestionDefinition) preNode;
            RMLog.logV("Deleting answers for obsolete loop question: " + question.getQuestionId());
            instance.deleteQuestionInstance(question.getQuestionId());
        } else if (preNode.getNodeType() == SurveyNode.NodeType.CONDITION) {
            SurveyCondition preCondition = (SurveyCondition) preNode;
            SurveyNode[] preNodes = preCondition.getNodes();
            for (SurveyNode preNodeItem : preNodes) {
                deleteNodeAnswers(preNodeItem);
            }
        } else if (preNode.getNodeType() == SurveyNode.NodeType.LOOP) {
            SurveyLoopDefinition nestedLoop = (SurveyLoopDefinition) preNode;
            SurveyLoopInstance nestedLoopInstance = new SurveyLoopInstance(nestedLoop, instance);
            for (SurveyNode postNode : nestedLoopInstance.nodesForQuestionAnswers()) {
                nestedLoopInstance.deleteNodeAnswers(postNode);
            }
        }
    }

}
