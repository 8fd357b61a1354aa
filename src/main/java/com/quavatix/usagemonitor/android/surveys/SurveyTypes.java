/*
 * Maps question and presentation type strings from survey JSON onto enums. Any unrecognised string
 * is logged and turned into a JSONException. Matching uses equals, so it is exact and
 * case-sensitive, and a null string throws NullPointerException before any comparison.
 */
package com.quavatix.usagemonitor.android.surveys;

import com.quavatix.usagemonitor.android.utils.RMLog;

import org.json.JSONException;

public class SurveyTypes {

    public enum QuestionType {SINGLE, MULTI, INFO, NUMERIC, DATE, TEXT, TIME}
    public enum PresentationType {LIST, GRID, YES_NO, SCALE, DATE, END, TEXT, TIME}

    /**
     * The strings "date", "text" and "time" are also valid presentation types, but here they
     * produce QuestionType values; which mapping applies depends on the JSON key being read.
     */
    public static QuestionType questionTypeFromJson( String s ) throws JSONException {
        if ( s.equals("single") ) return QuestionType.SINGLE;
        else if ( s.equals("multi") ) return QuestionType.MULTI;
        else if ( s.equals("info") ) return QuestionType.INFO;
        else if ( s.equals("numeric") ) return QuestionType.NUMERIC;
        else if ( s.equals("date") ) return QuestionType.DATE;
        else if ( s.equals("text") ) return QuestionType.TEXT;
        else if ( s.equals("time") ) return QuestionType.TIME;
        else {
            RMLog.logE("SurveyQuestion createFromJson - Illegal question type " + s);
            throw new JSONException("SurveyQuestion illegal question type");
        }
    }

    public static PresentationType presentationTypeFromJson( String s ) throws JSONException {
        // Each key maps to the enum name in lower case, except "openText", which maps to TEXT; a
        // plain "text" string is rejected here.
        if ( s.equals("list") ) return PresentationType.LIST;
        else if ( s.equals("grid") ) return PresentationType.GRID;
        else if ( s.equals("yes_no") ) return PresentationType.YES_NO;
        else if ( s.equals("scale") ) return PresentationType.SCALE;
        else if ( s.equals("date") ) return PresentationType.DATE;
        else if ( s.equals("end") ) return PresentationType.END;
        else if ( s.equals("openText") ) return PresentationType.TEXT;
        else if ( s.equals("time") ) return PresentationType.TIME;
        else {
            RMLog.logE("SurveyQuestion createFromJson - Illegal presentation type " + s);
            throw new JSONException("SurveyQuestion illegal presentation type");
        }
    }

}
