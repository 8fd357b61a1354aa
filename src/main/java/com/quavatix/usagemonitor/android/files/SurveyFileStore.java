/*
 * Saves, loads and deletes survey objects as strings, one file per object in a directory the
 * caller chooses, on top of the byte-level methods of InternalFileStore.
 */
package com.quavatix.usagemonitor.android.files;

import java.util.ArrayList;
import java.util.List;

public class SurveyFileStore extends InternalFileStore {

    public SurveyFileStore(){
    }

    protected void saveSurveyObject(final String directory, final String fileName, final String surveyJson){
        // Slashes become underscores, so a name such as a/b is stored as the file a_b directly in
        // the directory rather than as a nested path; a/b and a_b therefore map to the same file.
        final String sanitisedFileName = toSafeFileName(fileName);
        saveFile(directory, sanitisedFileName, surveyJson.getBytes());
    }

    protected List<String> loadSerialisedSurveyObjects(final String directory) {

        List<byte[]> fileDataList = readAllFiles(directory);

        final List<String> serialisedSurveyObjects = new ArrayList<>(fileDataList.size());

        for (final byte[]data : fileDataList){
            // Each file's bytes become one string in the platform default charset; files that
            // could not be read were already skipped by readAllFiles.
            serialisedSurveyObjects.add(new String(data));
        }

        return serialisedSurveyObjects;
    }

    protected void deleteAllSurveyObjects(final String directory) {
        deleteAllFiles(directory);
    }

    protected void deleteSurveyObject(final String directory, final String fileName) {
        final String sanitisedFileName = toSafeFileName(fileName);
        deleteFile(directory, sanitisedFileName);
    }

    private String toSafeFileName(final String fileName) {
        return fileName.replace('/','_');
    }
}
