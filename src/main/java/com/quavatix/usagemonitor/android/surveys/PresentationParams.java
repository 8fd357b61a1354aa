/*
 * Holds display settings for a survey question or answer, read from JSON, and resolves each one
 * against the current survey instance. The constructor copies each key that is present into a
 * nullable field. It also parses a "conditions" array into child instances of the same class.
 * Every public getter calls a matching find method, which walks the children in array order and
 * returns the first value set by a child whose expression holds for the instance; failing that, it
 * returns this object's own value. The getter then replaces a null with a fixed default, and
 * expressions are evaluated afresh on every call rather than cached.
 */
package com.quavatix.usagemonitor.android.surveys;

import android.graphics.Color;

import com.quavatix.usagemonitor.android.utils.RMLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains parameters used to determine how the survey question should be
 * displayed.
 */
public class PresentationParams {
    /**
     * Returned by getMaxFieldLength when neither a matching condition nor this object sets a
     * length.
     */
    public static int NO_MAX_LENGTH = -1;

    /*
        Numerical slider question parameters.
     */
    private Integer minuteInterval = null;
    /**
     * Each field stays null when its key is absent, and null means "not set at this level", so
     * lookups fall through to the next level.
     */
    private Integer minValue = null;
    private Integer maxValue = null;
    private LocalisedString minLabel = null;
    private LocalisedString maxLabel = null;
    private LocalisedString midLabel = null;

    /*
        Open text question parameters.
     */
    private Integer maxFieldLength = null;
    private Boolean multiLine = null;
    private LocalisedString textInstruction = null;

    /*
        Other question parameters.
     */
    private ArrayList<PresentationParams> conditions = new ArrayList<PresentationParams>();
    private Boolean disabled = null;
    private String fontColor = null;
    /**
     * Only gates this object when it is an entry in a parent's conditions list, because the find
     * methods return a holder's own fields without checking the holder's own expression.
     */
    private String expression = null;

    /**
     * Throws JSONException if a present key has the wrong type, e.g. "minValue": "abc", including
     * inside any condition entry, so one bad entry fails the whole parse.
     */
    public PresentationParams(JSONObject jsonParent) throws JSONException {
        // Accepts either an object wrapping a "presentationParams" member, as an answer's JSON
        // may, or the params object itself, as each condition entry is; without a wrapper, the
        // parent's own keys are read directly.
        JSONObject json = jsonParent.has("presentationParams") ? jsonParent.getJSONObject("presentationParams") : jsonParent;

        if (json.has("minuteInterval")) {
            minuteInterval = json.getInt("minuteInterval");
        }
        if (json.has("minValue")) {
            minValue = json.getInt("minValue");
        }
        if (json.has("maxValue")) {
            maxValue = json.getInt("maxValue");
        }
        if (json.has("minLabel")) {
            minLabel = LocalisedString.createFromJson(json.getJSONObject("minLabel"));
        }
        if (json.has("maxLabel")) {
            maxLabel = LocalisedString.createFromJson(json.getJSONObject("maxLabel"));
        }
        if (json.has("midLabel")) {
            midLabel = LocalisedString.createFromJson(json.getJSONObject("midLabel"));
        }
        if (json.has("maxFieldLength")) {
            maxFieldLength = json.getInt("maxFieldLength");
        }
        if (json.has("textInstruction")) {
            textInstruction = LocalisedString.createFromJson(json.getJSONObject("textInstruction"));
        }
        if (json.has("multiLine")) {
            multiLine = json.getBoolean("multiLine");
        }
        if (json.has("disabled")) {
            disabled = json.getBoolean("disabled");
        }
        if (json.has("fontColor")) {
            fontColor = json.getString("fontColor");
        }
        if (json.has("expression")) {
            expression = json.getString("expression");
        }
        if (json.has("conditions")) {
            JSONArray array = json.getJSONArray("conditions");

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // Condition entries are parsed recursively with the same rules, so an entry may
                // hold conditions of its own, but the find methods read only each entry's direct
                // fields and never descend further.
                conditions.add(new PresentationParams(obj));
            }
        }
    }

    /**
     * First-match rule shared by every find method: with conditions [A: expression true,
     * minuteInterval 5; B: no expression, minuteInterval 15] and an own value of 30, the result is
     * 5. If A's expression is false, B matches because a null expression always does, giving 15;
     * only when no matching entry sets a value is 30 used.
     */
    private Integer findMinuteInterval(SurveyInstance surveyInstance) {
        for (PresentationParams p : conditions) {
            if (p.matchesConditions(surveyInstance)) {
                if (p.minuteInterval != null) {
                    return p.minuteInterval;
                }
            }
        }
        // A matching entry with this field unset does not stop the search, so later entries are
        // still tried before falling back to this object's value.
        return minuteInterval;
    }

    public int getMinuteInterval(SurveyInstance surveyInstance) {
        Integer params = findMinuteInterval(surveyInstance);
        // Defaults to 1 when no level sets an interval.
        return (params == null) ? 1 : params;
    }

    private Integer findMinValue(SurveyInstance surveyInstance) {
        for (PresentationParams p : conditions) {
            if (p.matchesConditions(surveyInstance)) {
                if (p.minValue != null) {
                    return p.minValue;
                }
            }
        }
        return minValue;
    }

    public int getMinValue(SurveyInstance surveyInstance) {
        Integer params = findMinValue(surveyInstance);
        return (params == null) ? 0 : params;
    }

    private Integer findMaxValue(SurveyInstance surveyInstance) {
        for (PresentationParams p : conditions) {
            if (p.matchesConditions(surveyInstance)) {
                if (p.maxValue != null) {
                    return p.maxValue;
                }
            }
        }
        return maxValue;
    }

    public int getMaxValue(SurveyInstance surveyInstance) {
        Integer params = findMaxValue(surveyInstance);
        // Both bounds default to 0, so a slider with neither key set at any level gets equal min
        // and max.
        return (params == null) ? 0 : params;
    }

    private LocalisedString findMinLabel(SurveyInstance surveyInstance) {
        for (PresentationParams p : conditions) {
            if (p.matchesConditions(surveyInstance)) {
                if (p.minLabel != null) {
                    return p.minLabel;
                }
            }
        }
        return minLabel;
    }

    public LocalisedString getMinLabel(SurveyInstance surveyInstance) {
        LocalisedString params = findMinLabel(surveyInstance);
        // Labels fall back to LocalisedString.empty() instead of null.
        return (params == null) ? LocalisedString.empty() : params;
    }

    private LocalisedString findMaxLabel(SurveyInstance surveyInstance) {
        for (PresentationParams p : conditions) {
            if (p.matchesConditions(surveyInstance)) {
                if (p.maxLabel != null) {
                    return p.maxLabel;
                }
            }
        }
        return maxLabel;
    }

    public LocalisedString getMaxLabel(SurveyInstance surveyInstance) {
        LocalisedString params = findMaxLabel(surveyInstance);
        return (params == null) ? LocalisedString.empty() : params;
    }

    private LocalisedString findMidLabel(SurveyInstance surveyInstance) {
        for (PresentationParams p : conditions) {
            if (p.matchesConditions(surveyInstance)) {
                if (p.midLabel != null) {
                    return p.midLabel;
                }
            }
        }
        return midLabel;
    }

    public LocalisedString getMidLabel(SurveyInstance surveyInstance) {
        LocalisedString params = findMidLabel(surveyInstance);
        return (params == null) ? LocalisedString.empty() : params;
    }

    private Integer findMaxFieldLength(SurveyInstance surveyInstance) {
        for (PresentationParams p : conditions) {
            if (p.matchesConditions(surveyInstance)) {
                if (p.maxFieldLength != null) {
                    return p.maxFieldLength;
                }
            }
        }
        return maxFieldLength;
    }

    public int getMaxFieldLength(SurveyInstance surveyInstance) {
        Integer params = findMaxFieldLength(surveyInstance);
        // Gives -1 through NO_MAX_LENGTH when unset; a configured length is returned as is,
        // including 0 or a negative number.
        return (params == null) ? NO_MAX_LENGTH : params;
    }

    private LocalisedString findOpenTextInstruction(SurveyInstance surveyInstance) {
        for (PresentationParams p : conditions) {
            if (p.matchesConditions(surveyInstance)) {
                if (p.textInstruction != null) {
                    return p.textInstruction;
                }
            }
        }
        return textInstruction;
    }

    public LocalisedString getOpenTextInstruction(SurveyInstance surveyInstance) {
        LocalisedString params = findOpenTextInstruction(surveyInstance);
        return (params == null) ? LocalisedString.empty() : params;
    }

    private Boolean findMultiLine(SurveyInstance surveyInstance) {
        for (PresentationParams p : conditions) {
            if (p.matchesConditions(surveyInstance)) {
                if (p.multiLine != null) {
                    return p.multiLine;
                }
            }
        }
        return multiLine;
    }

    public boolean multiline(SurveyInstance surveyInstance) {
        Boolean params = findMultiLine(surveyInstance);
        // multiLine and disabled both default to false when no level sets them.
        return (params == null) ? false : params;
    }

    private Boolean findDisabled(SurveyInstance surveyInstance) {
        for (PresentationParams p : conditions) {
            if (p.matchesConditions(surveyInstance)) {
                if (p.disabled != null) {
                    return p.disabled;
                }
            }
        }
        return disabled;
    }

    public boolean getDisabled(SurveyInstance surveyInstance) {
        Boolean params = findDisabled(surveyInstance);
        return (params == null) ? false : params;
    }

    private Integer findFontColor(SurveyInstance surveyInstance) {
        for (PresentationParams p : conditions) {
            if (p.matchesConditions(surveyInstance)) {
                return parseColor(p.fontColor);
            }
        }
        return parseColor(fontColor);
    }

    /**
     * Unlike the other getters, this returns null when no colour is resolved or the string fails
     * to parse, so callers need their own default.
     */
    public Integer getFontColor(SurveyInstance surveyInstance) {
        Integer params = findFontColor(surveyInstance);
        return (params == null) ? null : params;
    }

    /**
     * Uses Color.parseColor, which accepts #RRGGBB, #AARRGGBB and colour names; for example,
     * "#FF0000" gives 0xFFFF0000.
     */
    private Integer parseColor(String col) {
        Integer colour = null;
        if (col != null) {
            try {
                colour = Color.parseColor(col);
            } catch (IllegalArgumentException e) {
                // An unparseable string is logged and yields null instead of throwing, so one bad
                // colour value in the survey JSON does not stop display.
                RMLog.logE("Invalid survey colour: " + col);
                colour = null;
            }
        }
        return colour;
    }

    /**
     * A null expression matches unconditionally; otherwise a new ConditionParser evaluates the
     * expression against the survey instance on each call.
     */
    private boolean matchesConditions(SurveyInstance surveyInstance) {
        if (expression == null) {
            return true;
        } else {
            ConditionParser parser = new ConditionParser(surveyInstance, expression);
            return parser.isConditionTrue();
        }
    }
}
