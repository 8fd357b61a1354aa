/*
 * Stores downloaded survey images as raw bytes, one file per image id. Callers get the file path
 * and decode the image themselves.
 */
package com.quavatix.usagemonitor.android.files;

/**
 * Answer images downloaded for surveys, kept in SURVEY_IMAGE_STORE_DIRECTORY as one file per
 * image, named by the image id.
 */
public class SurveyImageFileStore extends InternalFileStore {

    public boolean imageExists(final String imageId) {
        return fileExists(SURVEY_IMAGE_STORE_DIRECTORY, imageId);
    }

    public void saveImage(final String imageId, final byte[] imageBytes) {
        // The bytes are written as given, and nothing checks that they form an image.
        saveFile(SURVEY_IMAGE_STORE_DIRECTORY, imageId, imageBytes);
    }

    /**
     * The path of the image file, for decoding; it may not exist yet.
     */
    public String getImagePath(final String imageId) {
        return getFilePath(SURVEY_IMAGE_STORE_DIRECTORY, imageId);
    }
}
