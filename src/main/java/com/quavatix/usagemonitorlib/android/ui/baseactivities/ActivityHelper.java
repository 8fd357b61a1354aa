package com.quavatix.usagemonitorlib.android.ui.baseactivities;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.quavatix.usagemonitor.android.UMLanguage;

import java.util.Locale;

public class ActivityHelper
{
    /**
     * Overrides the app language for this process: the default locale (which the app strings and
     * surveys read) and the configuration of the application's and the activity's resources. The
     * activity is then recreated so its texts are read again in the new language.
     */
    public static void changeLanguage(Activity activity, UMLanguage language)
    {
        String country = language.getCountry();
        Locale locale = new Locale(language.getLanguage(), country != null ? country : "");
        Locale.setDefault(locale);

        updateLocale(activity.getApplicationContext().getResources(), locale);
        updateLocale(activity.getResources(), locale);

        activity.recreate();
    }

    private static void updateLocale(Resources resources, Locale locale)
    {
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
