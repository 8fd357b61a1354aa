package com.quavatix.usagemonitor.android.appstrings;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One translation of a text: a locale such as "en-GB" or "de", and the text in it. A localised
 * text arrives as a JSON object mapping each locale to its text, e.g. {"en-GB":"Yes","de":"Ja"}.
 */
public class LocalisedText
{
  private final String locale;
  private final String text;

  private LocalisedText(String locale, String text)
  {
    this.locale = locale;
    this.text = text;
  }

  /**
   * One entry per key, in the object's order. A value that is not a string throws JSONException.
   */
  public static LocalisedText[] createArrayFromJson(JSONObject json) throws JSONException
  {
    LocalisedText[] entries = new LocalisedText[json.length()];
    Iterator<String> locales = json.keys();
    for(int i = 0; locales.hasNext(); ++i)
    {
      String locale = locales.next();
      entries[i] = new LocalisedText(locale, json.getString(locale));
    }
    return entries;
  }

  public String getLocale()
  {
    return locale;
  }

  public String getText()
  {
    return text;
  }
}
