/*
 * Holds a follow-up question's question type, presentation type and presentation parameters.
 * Instances are built only through createFromJson from one JSON object.
 */
package com.quavatix.usagemonitor.android.surveys;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowUpQuestionDefinition
{
	private SurveyTypes.QuestionType questionType;
	private SurveyTypes.PresentationType presentationType;
	private PresentationParams presentationParams;

	private FollowUpQuestionDefinition(SurveyTypes.QuestionType questionType, SurveyTypes.PresentationType presentationType, PresentationParams presentationParams)
	{
		this.questionType = questionType;
		this.presentationType = presentationType;
		this.presentationParams = presentationParams;
	}

	public SurveyTypes.QuestionType getQuestionType()
	{
		return questionType;
	}

	public SurveyTypes.PresentationType getPresentationType()
	{
		return presentationType;
	}

	public PresentationParams getPresentationParams()
	{
		return presentationParams;
	}

	/**
	 * Reads "questionType" and "presentationType" as strings and passes the whole object to
	 * PresentationParams. A missing type key makes getString throw JSONException to the caller.
	 */
	public static FollowUpQuestionDefinition createFromJson(JSONObject json) throws JSONException
	{
		SurveyTypes.QuestionType questionType = SurveyTypes.questionTypeFromJson(json.getString("questionType"));
		SurveyTypes.PresentationType presentationType = SurveyTypes.presentationTypeFromJson(json.getString("presentationType"));
		PresentationParams presentationParams = new PresentationParams(json);

		return new FollowUpQuestionDefinition(questionType, presentationType, presentationParams);
	}
}
