package com.quavatix.usagemonitorlib.android.ui.baseactivities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.quavatix.usagemonitor.android.UMLanguage;
import com.quavatix.usagemonitor.android.settings.InternalSettings;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;

import java.util.Locale;

public class ActivityHelper
{
    /**
     * Overrides the app language: the default locale (which the app strings and surveys read) and
     * the configuration of the application's and the activity's resources. The choice is kept
     * (internal "userLanguage") and applied again each time the app starts. The activity is then
     * recreated so its texts are read again in the new language.
     */
    public static void changeLanguage(Activity activity, UMLanguage language)
    {
        String country = language.getCountry();
        Locale locale = new Locale(language.getLanguage(), country != null ? country : "");
        SettingsBatchEditor editor = InternalSettings.getInstance().getEditor();
        editor.setString("userLanguage", locale.toLanguageTag());
        editor.commitChanges();

        applyLanguage(activity.getApplicationContext(), locale);
        updateLocale(activity.getResources(), locale);

        activity.recreate();
    }

    /**
     * Applies the language the user last chose, if any, for this process.
     */
    public static void applyChosenLanguage(Context context)
    {
        String languageTag = InternalSettings.getInstance().getString("userLanguage");
        if (!TextUtils.isEmpty(languageTag))
        {
            applyLanguage(context, Locale.forLanguageTag(languageTag));
        }
    }

    private static void applyLanguage(Context context, Locale locale)
    {
        Locale.setDefault(locale);
        updateLocale(context.getResources(), locale);
    }

    private static void updateLocale(Resources resources, Locale locale)
    {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
