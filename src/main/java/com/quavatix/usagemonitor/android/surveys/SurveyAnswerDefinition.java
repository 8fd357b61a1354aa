/*
 * Parses one answer option of a survey question from JSON and exposes its fields read-only.
 * createFromJson is the only way to build one: it requires an "id", copies each optional key when
 * present, parses a nested follow-up question, and always attaches a PresentationParams read from
 * the same JSON. Image lookups prefer the localised image over the plain one, and getImageIds
 * returns every variant so that image IDs can be gathered across a survey.
 */
package com.quavatix.usagemonitor.android.surveys;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents a single answer option for a SurveyQuestionDefinition.
 * Each instance contains an ID for the answer, a label, etc.
 */
public class SurveyAnswerDefinition {
    private final String answerId;
    private LocalisedString label;
    private String image;
    private LocalisedString localisedImage;
    /**
     * exclusive and randomise stay false when their keys are absent, while the other optional
     * fields stay null.
     */
    private boolean exclusive;
    private boolean randomise;
    private String randomisationGroup;
    private FollowUpQuestionDefinition followUpQuestion = null;
    private PresentationParams presentationParams = null;

    /**
     * Constructor - only called from createFromJson().
     *
     * @param answerId The ID of the answer.
     */
    private SurveyAnswerDefinition(String answerId) {
        this.answerId = answerId;
    }

    /**
     * Creates a SurveyAnswerDefinition instance from a JSON object.
     * @param answerJson The JSON object to build the SurveyAnswerDefinition object from.
     * @return The fully populated answer object.
     * @throws JSONException
     */
    public static SurveyAnswerDefinition createFromJson(JSONObject answerJson)
            throws JSONException {
        // getString throws JSONException when "id" is missing, and the exception propagates to the
        // caller, so an answer without an ID aborts parsing.
        String answerId = answerJson.getString("id");
        SurveyAnswerDefinition answer = new SurveyAnswerDefinition(answerId);

        if (answerJson.has("label")) {
            JSONObject labelJson = answerJson.getJSONObject("label");
            answer.label = LocalisedString.createFromJson(labelJson);
        }

        if (answerJson.has("image")) {
            answer.image = answerJson.getString("image");
        }

        if (answerJson.has("localisedImage")) {
            JSONObject labelJson = answerJson.getJSONObject("localisedImage");
            answer.localisedImage = LocalisedString.createFromJson(labelJson);
        }

        if (answerJson.has("exclusive")) {
            answer.exclusive = answerJson.getBoolean("exclusive");
        }

        if (answerJson.has("followUpQuestion")) {
           answer.followUpQuestion = FollowUpQuestionDefinition.createFromJson(answerJson.getJSONObject("followUpQuestion"));
        }

        if (answerJson.has("randomise")) {
           answer.randomise = answerJson.getBoolean("randomise");
        }

        if (answerJson.has("randomisationGroup")) {
            answer.randomisationGroup = answerJson.getString("randomisationGroup");
        }

        // Built even when the JSON has no "presentationParams" member, in which case
        // PresentationParams reads the answer's own keys, so getPresentationParams is non-null for
        // any answer created here.
        answer.presentationParams = new PresentationParams(answerJson);

        return answer;
    }

    public PresentationParams getPresentationParams() {
        return presentationParams;
    }

    public String getAnswerId() {
        return answerId;
    }

    public LocalisedString getLabel() {
        return label;
    }

    public String getImageId() {
        // The localised image wins when present and is resolved without a survey instance;
        // otherwise this returns the plain image ID, which may be null.
        return localisedImage != null ? localisedImage.getText((SurveyInstance) null) : image;
    }

    String[] getImageIds() {
        // Returns every localised variant so callers can collect all images; a plain image becomes
        // a one-element array, and with neither set the result is an empty array, never null.
        return localisedImage != null ? localisedImage.getTexts() : image != null ? new String[]{image} : new String[0];
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public boolean shouldRandomise() {
        return randomise;
    }

    public String getRandomisationGroup() {
        return randomisationGroup;
    }

    public FollowUpQuestionDefinition getFollowUpQuestion() {
        return followUpQuestion;
    }
}
