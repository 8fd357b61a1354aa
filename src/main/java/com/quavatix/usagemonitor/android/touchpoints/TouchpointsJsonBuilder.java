/*
 * Builds the two upload payloads for touchpoint data, which share one shape. The top-level object
 * holds "global" from DgpGlobalData, built from the revision and surveyClientId settings plus the
 * caller's region list, and "dgp", which wraps a named inner object together with a startTime. The
 * inner object carries modifiedTime and optional HH:mm:ss times written by
 * TouchpointsDateUtils.formatTime. lastUpdateTime feeds both modifiedTime and startTime, so the
 * two fields always come from the same value.
 */
package com.quavatix.usagemonitor.android.touchpoints;

import com.quavatix.usagemonitor.android.dgp.DgpGlobalData;
import com.quavatix.usagemonitor.android.settings.SurveySettings;
import com.quavatix.usagemonitor.android.utils.VirtualDate;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TouchpointsJsonBuilder {

    /**
     * Produces {"global": ..., "dgp": {"surveySettings": {...}, "startTime": ...}}; a null alarm
     * time leaves its key out of surveySettings entirely rather than writing an empty value.
     */
    public static JSONObject buildSurveySettingsJson(VirtualDate lastUpdateTime, Calendar wakeUpAlarmTime, Calendar lateInDayAlarmTime, String regionList) throws JSONException {

        JSONObject surveySettingsJson = new JSONObject();

        lastUpdateTime.appendToJson(surveySettingsJson, "modifiedTime");

        if (wakeUpAlarmTime != null) {
            surveySettingsJson.put("wakeAlarmTime", TouchpointsDateUtils.formatTime(wakeUpAlarmTime));
        }

        if (lateInDayAlarmTime != null) {
            surveySettingsJson.put("lateInDayAlarmTime", TouchpointsDateUtils.formatTime(lateInDayAlarmTime));
        }

        JSONObject triggeredSurveysJson = new JSONObject();

        SurveySettings surveySettings = SurveySettings.getInstance();
        int revision = surveySettings.getInteger("revision");
        String clientId = surveySettings.getString("surveyClientId");
        triggeredSurveysJson.put("global", DgpGlobalData.buildGlobalData(revision, clientId, regionList));

        JSONObject surveySettingsRootJson = new JSONObject();
        surveySettingsRootJson.put("surveySettings", surveySettingsJson);

        // startTime sits on the wrapper next to surveySettings, not inside it, using the same
        // lastUpdateTime as modifiedTime.
        lastUpdateTime.appendToJson(surveySettingsRootJson, "startTime");

        triggeredSurveysJson.put("dgp", surveySettingsRootJson);

        return triggeredSurveysJson;
    }

    /**
     * Same layout as buildSurveySettingsJson with "surveyDay" as the inner key. Null wakeTime or
     * sleepTime omits that key, while panelDayCaptured is always written, including zero.
     */
    public static JSONObject buildSurveyDayJson(VirtualDate lastUpdateTime, Calendar wakeTime, Calendar sleepTime, int panelDayCaptured, String regionList) throws JSONException {
        JSONObject surveyDayJson = new JSONObject();

        lastUpdateTime.appendToJson(surveyDayJson, "modifiedTime");

        if (wakeTime != null) {
            surveyDayJson.put("wakeTime", TouchpointsDateUtils.formatTime(wakeTime));
        }

        if (sleepTime != null) {
            surveyDayJson.put("sleepTime", TouchpointsDateUtils.formatTime(sleepTime));
        }

        surveyDayJson.put("panelDayCaptured", panelDayCaptured);

        JSONObject triggeredSurveysJson = new JSONObject();

        SurveySettings surveySettings = SurveySettings.getInstance();
        int revision = surveySettings.getInteger("revision");
        String clientId = surveySettings.getString("surveyClientId");
        triggeredSurveysJson.put("global", DgpGlobalData.buildGlobalData(revision, clientId, regionList));

        JSONObject touchpointSpecificRootJson = new JSONObject();
        touchpointSpecificRootJson.put("surveyDay", surveyDayJson);

        lastUpdateTime.appendToJson(touchpointSpecificRootJson, "startTime");

        triggeredSurveysJson.put("dgp", touchpointSpecificRootJson);

        return triggeredSurveysJson;
    }
}
