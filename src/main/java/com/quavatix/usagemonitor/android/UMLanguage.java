package com.quavatix.usagemonitor.android;

/**
 * A language the user may choose for the app: its name as shown, its language code and an
 * optional country code.
 */
public class UMLanguage {
    private final String displayString;
    private final String language;
    private final String country;

    public UMLanguage(String displayString, String language) {
        this(displayString, language, null);
    }

    public UMLanguage(String displayString, String language, String country) {
        this.displayString = displayString;
        this.language = language;
        this.country = country;
    }

    public String getDisplayString() {
        return displayString;
    }

    public String getLanguage() {
        return language;
    }

    /** Null when the language applies to every country. */
    public String getCountry() {
        return country;
    }
}
