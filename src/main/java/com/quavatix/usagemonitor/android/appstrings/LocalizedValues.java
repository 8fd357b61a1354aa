/*
 * Holds one string key's translations as locale-tagged texts and picks the text that best matches
 * the device's default locale.
 */
package com.quavatix.usagemonitor.android.appstrings;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class LocalizedValues
{
  private final LocalisedText entries[];

  private LocalizedValues(LocalisedText[] entries)
  {
    super();
    this.entries = entries;
  }

  public static LocalizedValues parse(JSONObject json) throws JSONException
  {
    LocalisedText[] entries = LocalisedText.createArrayFromJson(json);
    return new LocalizedValues(entries);
  }

  public String getLocalizedValue()
  {
    String country = Locale.getDefault().getCountry();
    String language = Locale.getDefault().getLanguage();

    // try for the device's locale, default to language, default to default
    String test = language + "-" + country;
    String value = null;

    // An exact language-country match wins at once; otherwise the last entry whose tag starts with
    // the language is kept. For example, device en-GB with entries "en" and "en-US" returns the
    // en-US text. With no match at all the result is null.
    for(LocalisedText lt : entries)
    {
      if(lt.getLocale().equals(test))
      {
        value = lt.getText();
        break;
      }

      if(lt.getLocale().startsWith(language))
      {
        value = lt.getText();
      }
    }

    return value;
  }
}
