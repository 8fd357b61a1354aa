/*
 * Stores survey definitions as JSON text in the survey-definition directory and turns them back
 * into SurveyDefinition objects, using SurveyFileStore for file-name handling and
 * InternalFileStore for the files themselves.
 */
package com.quavatix.usagemonitor.android.files;

import com.quavatix.usagemonitor.android.surveys.SurveyDefinition;

import java.util.ArrayList;
import java.util.List;

public class SurveyDefinitionFileStore extends SurveyFileStore {

    public void saveSurveyDefinition(final String fileName, final String surveyJson){
        saveSurveyObject(SURVEY_DEFINITION_STORE_DIRECTORY, fileName, surveyJson);
    }

    public List<SurveyDefinition> loadSurveyDefinitions() {
        List<String> serialisedSurveyDefs = loadSerialisedSurveyObjects(SURVEY_DEFINITION_STORE_DIRECTORY);

        final List<SurveyDefinition> surveyDefs = new ArrayList<>(serialisedSurveyDefs.size());
        SurveyDefinition surveyDef;

        for (final String json : serialisedSurveyDefs) {
            // Entries for which createFromJson returns null are dropped, so one file that cannot
            // be parsed does not stop the rest from loading.
            surveyDef = SurveyDefinition.createFromJson(json);
            if (surveyDef != null){
                surveyDefs.add(surveyDef);
            }
        }

        return surveyDefs;
    }

    public void deleteAllSurveyDefinitions() {
        deleteAllSurveyObjects(SURVEY_DEFINITION_STORE_DIRECTORY);
    }
}
