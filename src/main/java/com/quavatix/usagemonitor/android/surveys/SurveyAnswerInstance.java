package com.quavatix.usagemonitor.android.surveys;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class represents an instance of an answer chosen by the participant in a survey.
 * Each instance contains the ID of the chosen answer and any value associated with it,
 * such as a text, date, time or integer value.
 */
public class SurveyAnswerInstance {
    private String answerId;
    private String textValue;
    private Integer integerValue;
    private final boolean wakeTime;
    private Integer displayIndex;

    /**
     * Constructor
     */
    public SurveyAnswerInstance(SurveyQuestionDefinition question) {
        // The wake-time flag comes from the question and cannot change afterwards.
        this.wakeTime = question.isWakeTime();
    }

    /**
     * Constructor only used when loading from JSON.
     * @param wakeTime
     */
    private SurveyAnswerInstance(boolean wakeTime) {
        this.wakeTime = wakeTime;
    }

    /**
     * Creates a SurveyAnswerInstance object from JSON
     * @param instanceJson JSON representation of the object.
     * @return A new SurveyAnswerInstance object.
     * @throws JSONException
     */
    public static SurveyAnswerInstance createFromJson(JSONObject instanceJson)
            throws JSONException {
        // A missing "isWakeTime" means false. This matches toJson, which writes the key only when
        // true.
        boolean wakeTime = instanceJson.has("isWakeTime") && instanceJson.getBoolean("isWakeTime");
        SurveyAnswerInstance answerInstance = new SurveyAnswerInstance(wakeTime);

        if (instanceJson.has("id")) {
            answerInstance.answerId = instanceJson.getString("id");
        }
        if (instanceJson.has("valueText")) {
            answerInstance.textValue = instanceJson.getString("valueText");
        }
        if (instanceJson.has("valueInt")) {
            answerInstance.integerValue = instanceJson.getInt("valueInt");
        }
        if (instanceJson.has("displayIndex")) {
            answerInstance.displayIndex = instanceJson.getInt("displayIndex");
        }

        return answerInstance;
    }

    /**
     * Creates a JSON object from the answer instance.
     *
     * @return A fully populated JSON object representing the object.
     * @throws JSONException
     */
    JSONObject toJson(boolean isFollowUp)
            throws JSONException {
        // Unset fields are left out rather than written as null, so createFromJson reads them back
        // as unset.
        JSONObject answerJson = new JSONObject();

        if (answerId != null) {
            answerJson.put("id", answerId);
        }


        if (textValue != null) {
            answerJson.put("valueText", textValue);
        }
        if (integerValue != null) {
            answerJson.put("valueInt", integerValue.intValue());
        }

        if (wakeTime) {
            answerJson.put("isWakeTime", true);
        }

        if (displayIndex != null) {
            answerJson.put("displayIndex", displayIndex.intValue());
        }

        return answerJson;
    }

    /**
     * The answer id and its display position are always set together.
     */
    public void setAnswerId(String answerId, int index) {
        this.answerId = answerId;
        this.displayIndex = index;
    }

    public String getAnswerId() {
        return answerId;
    }

    public void setTextValue(String value) {
        this.textValue = value;
    }

    /**
     * Dates and times share textValue. This writes "yyyy/MM/dd" text only when the presentation
     * type is DATE, and otherwise leaves the value unchanged.
     */
    public void setDateValue(Calendar calendar, SurveyTypes.PresentationType present) {
        if (present == SurveyTypes.PresentationType.DATE) {
            this.textValue = SurveyDateUtils.formatDate(calendar);
        }
    }

    /**
     * Writes "HH:mm:ss" text only for TIME presentation. Any other type is a no-op.
     */
    public void setTimeValue(Calendar calendar, SurveyTypes.PresentationType present) {
        if (present == SurveyTypes.PresentationType.TIME) {
            this.textValue = SurveyDateUtils.formatTime(calendar);
        }
    }

    public String getTextValue() {
        return textValue;
    }

    /**
     * Null when the type is not TIME or the stored text does not parse as a time.
     */
    public Calendar getTimeValue(SurveyTypes.PresentationType present) {
        Calendar calendar = null;

        if (present == SurveyTypes.PresentationType.TIME) {
            calendar = SurveyDateUtils.parseTime(this.textValue);
        }

        return calendar;
    }

    /**
     * Null when the type is not DATE or the stored text does not parse as a date.
     */
    public Calendar getDateValue(SurveyTypes.PresentationType present) {
        Calendar calendar = null;

        if (present == SurveyTypes.PresentationType.DATE) {
            calendar = SurveyDateUtils.parseDate(this.textValue);
        }

        return calendar;
    }

    public void setIntegerValue(int value) {
        this.integerValue = value;
    }

    /**
     * Returns -1 when no integer was set, which cannot be told apart from a stored -1.
     */
    public int getIntegerValue() {
        return this.integerValue != null ? this.integerValue : -1;
    }
}
