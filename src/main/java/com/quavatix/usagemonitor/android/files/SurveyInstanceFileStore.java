/*
 * Persists survey instances through SurveyFileStore as JSON text, one file per instance id, and
 * rebuilds them on load. Saving the same id again overwrites its file. Deleting one instance or
 * all of them removes the matching files.
 */
package com.quavatix.usagemonitor.android.files;

import com.quavatix.usagemonitor.android.surveys.SurveyInstance;
import com.quavatix.usagemonitor.android.utils.RMLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Survey instances are stored as JSON text files in SURVEY_INSTANCE_STORE_DIRECTORY, one file per
 * instance, named by the instance id.
 */
public class SurveyInstanceFileStore extends SurveyFileStore {

    /**
     * Replaces any earlier file of the same instance. A JSON error is only logged.
     */
    public void saveSurveyInstance(final SurveyInstance instance) {
        try {
            // When serialiseToJson throws, saveSurveyObject is skipped, so the file from the last
            // good save stays in place.
            saveSurveyObject(SURVEY_INSTANCE_STORE_DIRECTORY, instance.getId(),
                    instance.serialiseToJson(false, null).toString());
        } catch (JSONException e) {
            RMLog.logE("SurveyInstanceFileStore saveSurveyInstance exception " + e.getMessage());
        }
    }

    /**
     * The definitions must be loaded first, since each instance looks up its definition. A file
     * is dropped when createFromJson returns null for it.
     */
    public List<SurveyInstance> loadSurveyInstances() {
        List<String> serialisedInstances = loadSerialisedSurveyObjects(SURVEY_INSTANCE_STORE_DIRECTORY);

        final List<SurveyInstance> instances = new ArrayList<>(serialisedInstances.size());
        SurveyInstance instance;

        for (final String json : serialisedInstances) {
            // Unlike histograms, instances are collected in a list, so two texts whose JSON
            // carries the same id are both returned.
            instance = SurveyInstance.createFromJson(json);
            if (instance != null) {
                instances.add(instance);
            }
        }

        return instances;
    }

    public void deleteSurveyInstance(final SurveyInstance instance) {
        // Only the instance's id is used to find the file, so any instance object with that id
        // removes it.
        deleteSurveyObject(SURVEY_INSTANCE_STORE_DIRECTORY, instance.getId());
    }

    /**
     * Removes every stored instance file.
     */
    public void deleteAllSurveyInstances() {
        deleteAllSurveyObjects(SURVEY_INSTANCE_STORE_DIRECTORY);
    }
}
