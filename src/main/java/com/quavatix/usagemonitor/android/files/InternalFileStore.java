/*
 * Reads, writes, lists and deletes files in app-private directories obtained through
 * Context.getDir, one directory per kind of data named by the constants below. Every method
 * resolves the directory and file afresh from the application context taken at construction, so an
 * instance holds no other state. I/O failures are logged through RMLog rather than thrown: writes
 * fail without a signal, and reads return null or skip the file. Subclasses build typed stores on
 * top by passing one of the directory constants.
 */
package com.quavatix.usagemonitor.android.files;

import android.content.Context;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.utils.RMLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class InternalFileStore {

    /**
     * Application context from UMSDK, used by every method to resolve its directory through
     * getDir.
     */
    protected final Context mContext;

    /**
     * Values passed as directoryName; each names a separate private directory, so the same file
     * name in two directories refers to two different files.
     */
    public static final String LIGHT_MONITOR_DIRECTORY = "lightMonitor";
    public static final String SURVEY_INSTANCE_STORE_DIRECTORY = "surveyInstances";
    public static final String SURVEY_HISTOGRAM_STORE_DIRECTORY = "surveyHistograms";
    public static final String SURVEY_DEFINITION_STORE_DIRECTORY = "surveyDefs";
    public static final String HTML_FILE_STORE_DIRECTORY = "htmlFiles";
    public static final String AUDIBLE_MAGIC_FINGERPRINT_DIRECTORY = "amFingerprints";
    public static final String APP_STRINGS_DIRECTORY = "appStrings";
    public static final String ACCESSIBILITY_RULES_DIRECTORY = "accessibilityRules";
    public static final String SURVEY_DGP_STORE_DIRECTORY = "surveyDgps";
    public static final String SURVEY_IMAGE_STORE_DIRECTORY = "surveyImages";

    public InternalFileStore(){
        mContext = UMSDK.getApplicationContext();
    }

    public boolean fileExists(final String directoryName, final String fileName){
        // getDir creates the private directory if it is absent, so even a check for existence can
        // leave an empty directory behind.
        final File directory = mContext.getDir(directoryName, Context.MODE_PRIVATE);
        final File file = new File(directory, fileName);
        return file.exists();
    }

    public String getFilePath(final String directoryName, final String fileName){
        final File directory = mContext.getDir(directoryName, Context.MODE_PRIVATE);
        final File file = new File(directory, fileName);

        return file.getPath();
    }

    public void saveFile(final String directoryName, final String fileName, final byte[]fileData){
        final File directory = mContext.getDir(directoryName, Context.MODE_PRIVATE);
        final File file = new File(directory, fileName);
        BufferedOutputStream bos = null;
        try {
            // FileOutputStream without append truncates an existing file, so saving under an
            // existing name replaces its whole contents.
            bos = new BufferedOutputStream(new FileOutputStream(file));
            bos.write(fileData);
            bos.flush();
        } catch (final IOException e) {
            // The exception is only logged; callers get no sign that the save failed.
            RMLog.logE("InternalFileStore saveFile exception " + e.getMessage());
        } finally {
            try{
                if (bos != null){
                    bos.close();
                }
            }catch(final IOException e){
                RMLog.logE("InternalFileStore saveFile exception " + e.getMessage());
            }
        }
    }

    byte[]readFile(final String directoryName, final String fileName){
        final File directory = mContext.getDir(directoryName, Context.MODE_PRIVATE);
        final File file = new File(directory, fileName);
        return readFileBytes(file);
    }

    String readFileText(final String directoryName, final String fileName){
        final byte[]fileBytes = readFile(directoryName, fileName);
        // An empty file and an unreadable file both give null, so callers cannot tell them apart.
        if ((fileBytes != null) && (fileBytes.length > 0)){
            // Decoded with the platform default charset, the same one String.getBytes uses when
            // SurveyFileStore saves text.
            return new String(fileBytes);
        }

        return null;
    }

    List<byte[]>readAllFiles(final String directoryName){
        final File directory = mContext.getDir(directoryName, Context.MODE_PRIVATE);
        final File[] files = directory.listFiles();
        // Files whose read gives null are left out, so the list can be shorter than the directory;
        // its order follows listFiles, which guarantees none.
        final List<byte[]> fileDataList = new ArrayList<>(files.length);
        for (final File file : files) {
            final byte [] fileData = readFileBytes(file);
            if (fileData != null) {
                fileDataList.add(fileData);
            }
        }
        return fileDataList;
    }

    /**
     * Deletes one file; the boolean from File.delete is ignored, so a missing file or a failed
     * delete passes without notice.
     */
    void deleteFile(final String directoryName, final String fileName) {
        final File directory = mContext.getDir(directoryName, Context.MODE_PRIVATE);
        final File file = new File(directory, fileName);
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    public void deleteAllFiles(final String directoryName){
        final File directory = mContext.getDir(directoryName, Context.MODE_PRIVATE);
        final File[] files = directory.listFiles();
        for (final File file : files) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    // Returns null if the file could not be opened, read or closed.
    private byte[]readFileBytes(final File file){
        byte[] data = null;
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            // The buffer is sized from File.length at this moment and filled by one read call; a
            // zero-length file gives an empty array, not null.
            final byte[] buffer = new byte[(int)file.length()];
            //noinspection ResultOfMethodCallIgnored
            bis.read(buffer);
            data = buffer;
        } catch (IOException e) {
            RMLog.logE("InternalFileStore exception " + e.getMessage());
        }
        finally {
            try{
                if (bis != null){
                    bis.close();
                }
            }catch (final IOException e){
                RMLog.logE("InternalFileStore exception " + e.getMessage());
                // A failed close discards the data even when the read succeeded, so callers see
                // the same null as for a failed open.
                data = null;
            }
        }
        return data;
    }
}
