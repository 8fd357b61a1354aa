/*
 * Saves and loads answer histograms through SurveyFileStore. Saving serialises each histogram to
 * JSON text under its id. Loading turns every stored text back into a HistogramInstance and skips
 * any that fail. JSON errors during saving are logged rather than thrown.
 */
package com.quavatix.usagemonitor.android.files;

import com.quavatix.usagemonitor.android.surveys.HistogramInstance;
import com.quavatix.usagemonitor.android.utils.RMLog;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Answer histograms are stored as JSON text files in SURVEY_HISTOGRAM_STORE_DIRECTORY, one file per
 * histogram, named by the histogram id.
 */
public class HistogramFileStore extends SurveyFileStore {

    public void saveHistogram(final HistogramInstance histogram) {
        try {
            // If serialiseToJson throws, saveSurveyObject is never reached, so no file is written
            // and any earlier file for the same id stays as it was.
            saveSurveyObject(SURVEY_HISTOGRAM_STORE_DIRECTORY, histogram.getId(),
                    histogram.serialiseToJson().toString());
        } catch (JSONException e) {
            RMLog.logE("HistogramFileStore saveHistogram exception " + e.getMessage());
        }
    }

    /**
     * Never returns null. The map is keyed by histogram id; files that do not parse are dropped.
     */
    public HashMap<String, HistogramInstance> loadHistograms() {
        List<String> serialisedHistograms = loadSerialisedSurveyObjects(SURVEY_HISTOGRAM_STORE_DIRECTORY);

        final HashMap<String, HistogramInstance> histograms = new HashMap<>(serialisedHistograms.size());
        HistogramInstance histogram;

        for (final String json : serialisedHistograms) {
            histogram = HistogramInstance.createFromJson(json);
            if (histogram != null) {
                // If two texts carry the same id, only the one read later stays in the map.
                histograms.put(histogram.getId(), histogram);
            }
        }

        return histograms;
    }

    /**
     * Removes every stored histogram file.
     */
    public void deleteAllHistograms() {
        deleteAllSurveyObjects(SURVEY_HISTOGRAM_STORE_DIRECTORY);
    }
}
