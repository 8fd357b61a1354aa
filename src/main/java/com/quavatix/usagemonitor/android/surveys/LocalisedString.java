/*
 * Holds the translations of one survey text, picks the one that fits the device locale, and fills
 * in survey-specific placeholders. getText chooses the translation, then applyPlaceholders runs
 * each replacer in turn over it. The replacers cover loop text, start and end times, sleep and
 * wake times and dates, hours slept, and text shown only after more than 12 hours of sleep. Time
 * values come from the SurveyInstance; practice surveys use a fixed noon window or the current
 * time instead. A marker whose value is missing becomes a fixed NO_... string.
 */
package com.quavatix.usagemonitor.android.surveys;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.appstrings.LocalisedText;
import com.quavatix.usagemonitor.android.settings.SurveySettings;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalisedString
{
	/**
	 * An empty array makes getText return an empty string.
	 */
	private final LocalisedText[] translations;

	private LocalisedString(LocalisedText[] translations)
	{
		this.translations = translations;
	}

	static LocalisedString empty()
	{
		return new LocalisedString(new LocalisedText[] { });
	}

	public static LocalisedString createFromJson(JSONObject iJson) throws JSONException
	{
		LocalisedText[] translatedObjects = LocalisedText.createArrayFromJson(iJson);

		return new LocalisedString(translatedObjects);
	}

	/**
	 * Returns the raw texts of all translations in stored order, with no locale choice or
	 * placeholder filling.
	 */
	String[] getTexts()
	{
		String[] playableTextList = new String[translations.length];

		for (int i=0; i<translations.length; i++)
		{
			playableTextList[i] = translations[i].getText();
		}

		return playableTextList;
	}

	/**
	 * If the lookup yields null, getText returns the chosen text without filling placeholders.
	 */
	public String getText(String surveyId)
	{
		SurveyInstance surveyInstance = SurveyManager.getInstance().getSurveyInstance(surveyId);
		return getText(surveyInstance);
	}

	public String getText(SurveyInstance surveyInstance)
	{
		if (translations.length == 0)
			return "";

		// A single translation is used whatever its locale.
		if (translations.length == 1)
		{
			if (surveyInstance == null)
			{
				return translations[0].getText();
			}

			return applyPlaceholders(translations[0].getText(),surveyInstance);
		}

		// If there are multiple translations we check for the specific demanded language
		// Fallback order is: exact; specific language; survey locale translation

		String defaultSurveyLocale = SurveySettings.getInstance().getString("defaultSurveyLocale");

		String translatedText = "";
		String fallbackText = "";

		String requiredIsoCountry = Locale.getDefault().getCountry();
		String requiredLanguage = Locale.getDefault().getLanguage();
		String requiredFullLocale = requiredLanguage+"-"+requiredIsoCountry;

		// An exact match such as "en-GB" wins at once. Otherwise the last translation whose locale
		// starts with the device language is kept, and a translation equal to the default survey
		// locale serves only as the fallback. For example, device en_GB with fr-FR, en-US and
		// de-DE, and default de-DE, gives the en-US text.
		for (LocalisedText translation : translations)
		{
			if (translation.getLocale().equals(requiredFullLocale))
			{
				translatedText = translation.getText();
				break;
			}

			if (translation.getLocale().startsWith(requiredLanguage))
			{
				translatedText = translation.getText();
			}
			else if (translation.getLocale().equals(defaultSurveyLocale))
			{
				fallbackText = translation.getText();
			}
		}

		// Neither a language match nor the default locale was found, so this fixed string is
		// returned without placeholders.
		if (translatedText.length() == 0 && fallbackText.length() == 0)
		{
			return "Translation missing.";
		}

		if (translatedText.length() == 0)
			translatedText = fallbackText;

		if (surveyInstance == null)
			return translatedText;

		return applyPlaceholders( translatedText, surveyInstance);
	}
	
	private String applyPlaceholders(String translatedText, SurveyInstance surveyInstance)
	{
		translatedText = replaceLoopText( translatedText, surveyInstance);

		translatedText = replaceHalfHourStartTime(translatedText, surveyInstance);
		translatedText = replaceHalfHourEndTime(translatedText, surveyInstance);

		translatedText = replaceSleepTime(translatedText, surveyInstance);
		translatedText = replaceWakeTime(translatedText, surveyInstance);

		translatedText = replaceSleepDate(translatedText, surveyInstance);
		translatedText = replaceWakeDate(translatedText, surveyInstance);

		translatedText = replaceHoursSleep(translatedText, surveyInstance);

		translatedText = replaceSleepTimeOver12Hours(translatedText, surveyInstance);

		return translatedText;
	}

	private String replaceLoopText(String translatedText, SurveyInstance surveyInstance)
	{
		// e.g. in "Do you notice that when you (B4)^loopText('activityDescription')^, you test "
		final String symbol = "^loopText('";

		// For each instance, replace text with the loop text
		while (translatedText.contains( symbol))
		{
			int startIndex = translatedText.indexOf(symbol);
			String prefix = translatedText.substring(0, startIndex);

			int offset = startIndex + symbol.length();
			// The marker has the form "^loopText('id')^". The id between the opening quote and
			// "')^" is passed to the instance, and the whole marker is replaced by the loop text
			// it returns.
			int stopIndex = translatedText.indexOf("')^", offset);
			String tplId = translatedText.substring(offset, stopIndex);

			// Get the loop text
			String selectedPrefix = surveyInstance.getLoopText(tplId);

			translatedText = prefix + selectedPrefix + translatedText.substring(stopIndex + "')^".length());
		}

		return translatedText;
	}

	private String replaceSleepTimeOver12Hours(String translatedText, SurveyInstance surveyInstance)
    {
        int sleepMinutes = getSleepMinutes( surveyInstance);

        // 720 minutes is 12 hours. Sleeping from 23:00 to 11:30 the next day is 750 minutes, so
        // the wrapped text is kept; 8 hours removes the marker together with its text.
        boolean isSleepOver12Hours = (sleepMinutes > 720);
        final String symbol = "^tpOnlyShowIfSleepTimeOver12Hours('";

        while (translatedText.contains( symbol))
        {
            int startIndex = translatedText.indexOf(symbol);
            String prefix = translatedText.substring(0, startIndex);

            int indexStart = startIndex + symbol.length();
            int indexStop = translatedText.indexOf("')^", indexStart);

            String text = translatedText.substring(indexStart, indexStop);
            String selectedText = text;
            if (!isSleepOver12Hours)
                selectedText = "";

            translatedText = prefix + selectedText + translatedText.substring(indexStop + "')^".length());
        }

        return translatedText;
    }

	private String replaceHalfHourStartTime(String translatedText, SurveyInstance surveyInstance)
	{
		String startTimeString = "NO_START_TIME";

		// Practice surveys show 12:00 today, paired with 12:30 in the end-time replacer. Other
		// surveys use the recorded start date.
		if (surveyInstance.isPracticeSurvey())
		{
			Calendar startAndroidTime = Calendar.getInstance();
			startAndroidTime.set(Calendar.HOUR_OF_DAY, 12);
			startAndroidTime.set(Calendar.MINUTE, 0);

			startTimeString = formatDateTime(startAndroidTime, false, true);
		}
		else
		{
			Calendar startTime = surveyInstance.getTouchpointsSurveyStartDate();
			if (startTime != null)
				startTimeString = formatDateTime(startTime, false, true);
		}

		translatedText = replaceAll( translatedText, "^tpHalfHourSurveyStartTime()^", startTimeString);
        return translatedText;
    }

	private String replaceHalfHourEndTime(String translatedText, SurveyInstance surveyInstance)
	{
		String endTimeString = "NO_END_TIME";

		if (surveyInstance.isPracticeSurvey())
		{
			Calendar endAndroidTime = Calendar.getInstance();
			endAndroidTime.set(Calendar.HOUR_OF_DAY, 12);
			endAndroidTime.set(Calendar.MINUTE, 30);

			endTimeString = formatDateTime(endAndroidTime, false, true);
		}
		else
		{
			// The end of the window is the instance's created date.
			Calendar endTime = surveyInstance.getCreatedDate();
			if (endTime != null)
				endTimeString = formatDateTime(endTime, false, true);
		}

		translatedText = replaceAll( translatedText, "^tpHalfHourSurveyEndTime()^", endTimeString);
        return translatedText;
    }

	private String replaceSleepTime(String translatedText, SurveyInstance surveyInstance)
	{
	    String sleepTimeString = "NO_SLEEP_TIME";
		Calendar sleepTime;

		// For practice surveys the sleep time is the current moment.
		if (surveyInstance.isPracticeSurvey())
		{
			sleepTime = Calendar.getInstance();
		}
		else sleepTime = surveyInstance.getTouchpointsSurveyStartDate();

	    if (sleepTime != null)
	    {
	        sleepTimeString = formatDateTime( sleepTime, false, true);
	    }

	    translatedText = replaceAll( translatedText, "^tpSleepTime()^", sleepTimeString);
        return translatedText;
    }

	private String replaceWakeTime(String translatedText, SurveyInstance surveyInstance)
	{
		String wakeTimeString = "NO_WAKE_TIME";

		Calendar wakeTime = surveyInstance.getEnteredWakeTime();
		if (wakeTime != null)
		{
			wakeTimeString = formatDateTime( wakeTime, false, true);
		}
		
		translatedText = replaceAll( translatedText, "^tpWakeTime()^", wakeTimeString);
        return translatedText;
    }

	private String replaceSleepDate(String translatedText, SurveyInstance surveyInstance)
	{
		String sleepDateString = "NO_SLEEP_DATE";

		Calendar sleepTime;
		if (surveyInstance.isPracticeSurvey())
		{
			sleepTime = Calendar.getInstance();
		}
		else
		{
			sleepTime = surveyInstance.getTouchpointsSurveyStartDate();
		}

		if (sleepTime != null)
		{
			sleepDateString = formatDateTime( sleepTime, true, false);
		}

		translatedText = replaceAll( translatedText, "^tpSleepDate()^", sleepDateString);
		return translatedText;
	}

    private String replaceWakeDate(String translatedText, SurveyInstance surveyInstance) 
	{
		String wakeDateString = "NO_WAKE_DATE";

		Calendar wakeTime = surveyInstance.getEnteredWakeTime();
		if (wakeTime != null)
		{
			wakeDateString = formatDateTime( wakeTime, true, false);
		}
		
		translatedText = replaceAll( translatedText, "^tpWakeDate()^", wakeDateString);
        return translatedText;
    }

    private String replaceHoursSleep(String translatedText, SurveyInstance surveyInstance)
    {
		int minutesSleep = getSleepMinutes( surveyInstance);
		int hoursSleep = minutesSleep / 60;	// We round down to the previous integer

		translatedText = replaceAll( translatedText, "^tpHoursSleep()^", ""+hoursSleep);
        return translatedText;
    }
    
	/**
	 * Uses the device's date and time formats from the application context. With both flags the
	 * result is the date, a space, then the time; with neither it is an empty string.
	 */
	private String formatDateTime(Calendar calendar, boolean includeDate, boolean includeTime)
	{
		String s = "";

		Context context = UMSDK.getApplicationContext();

		if (includeDate)
		{
			s += DateFormat.getDateFormat(context).format(calendar.getTime());

			if (includeTime)
				s += " ";
		}

		if (includeTime)
		{
			s += DateFormat.getTimeFormat(context).format(calendar.getTime());
		}
		
		return s;
	}

	private int getSleepMinutes(SurveyInstance surveyInstance)
	{
		Calendar sleepTime;
		if (surveyInstance.isPracticeSurvey())
		{
			sleepTime = Calendar.getInstance();
		}
		else
		{
			sleepTime = surveyInstance.getTouchpointsSurveyStartDate();
		}

		Calendar wakeTime = surveyInstance.getEnteredWakeTime();

		// Calculate minutes sleep
		int minutesSleepInteger;

		// A missing sleep or wake time gives 0, and so does a wake time earlier than the sleep
		// time. For example, sleep 22:15 and wake 06:40 the next day gives 505 minutes, which
		// replaceHoursSleep shows as 8.
		if (sleepTime == null || wakeTime == null)
		{
			minutesSleepInteger = 0;
		}
		else
		{
			long sleptAmountLong = (wakeTime.getTimeInMillis() - sleepTime.getTimeInMillis()) / (DateUtils.MINUTE_IN_MILLIS);	// We round down to a minute
			minutesSleepInteger = (int)sleptAmountLong;
		}

		if (minutesSleepInteger < 0)
		{
			minutesSleepInteger = 0;
		}

		return minutesSleepInteger;
	}

	/**
	 * Replaces literal occurrences one at a time from the left until none remain. Unlike
	 * String.replaceAll, the marker is not a regular expression, so "^" and "()" match as plain
	 * characters.
	 */
	private String replaceAll(String translatedText, String symbol, String replacementString)
	{
		while (translatedText.contains( symbol))
			{
				int startIndex = translatedText.indexOf(symbol);
				String prefix = translatedText.substring(0, startIndex);
				translatedText = prefix + replacementString + translatedText.substring(startIndex + symbol.length());
			}
		return translatedText;
	}
}
