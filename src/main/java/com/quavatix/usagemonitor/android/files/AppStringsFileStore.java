/*
 * Stores the downloaded app strings as a single JSON file and reads them back as a JSONObject.
 * Saving writes the given bytes as they are, and loading parses the file's text, so the saved
 * bytes must hold one JSON object.
 */
package com.quavatix.usagemonitor.android.files;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The downloaded app strings file, kept as one JSON file in APP_STRINGS_DIRECTORY.
 */
public class AppStringsFileStore extends InternalFileStore {

    private static final String APP_STRINGS_FILE_NAME = "appStrings.json";

    public boolean appStringsExist() {
        return fileExists(APP_STRINGS_DIRECTORY, APP_STRINGS_FILE_NAME);
    }

    public void saveAppStrings(final byte[] fileData) {
        saveFile(APP_STRINGS_DIRECTORY, APP_STRINGS_FILE_NAME, fileData);
    }

    public void deleteAppStrings() {
        deleteFile(APP_STRINGS_DIRECTORY, APP_STRINGS_FILE_NAME);
    }

    /**
     * An unreadable or empty file, or text that is not JSON, throws JSONException. A top-level
     * value that is not an object throws ClassCastException.
     */
    public JSONObject loadAppStrings() throws JSONException {
        final String text = readFileText(APP_STRINGS_DIRECTORY, APP_STRINGS_FILE_NAME);
        // A null text from readFileText also becomes a JSONException, so callers handle one
        // checked exception type for every load failure.
        if (text == null) {
            throw new JSONException("AppStringsFileStore: no app strings to load");
        }
        return (JSONObject) new JSONTokener(text).nextValue();
    }
}
