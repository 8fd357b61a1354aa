/*
 * Holds the app's display strings in a lazily created singleton. They are loaded from the locally
 * stored strings file and refreshed by downloading from the URL in passive settings.
 * checkForUpdates compares that URL with the last one loaded, which is kept in internal settings.
 * It then deletes the stored file, downloads and saves a new one, or does nothing, and after a
 * change it rebuilds the in-memory map through loadStrings. Every public method synchronizes on
 * the instance, so a lookup never runs while the map is being replaced.
 */
package com.quavatix.usagemonitor.android.appstrings;

import android.text.TextUtils;

import com.quavatix.usagemonitor.android.files.AppStringsFileStore;
import com.quavatix.usagemonitor.android.network.ResourceDownloadRequest;
import com.quavatix.usagemonitor.android.network.ResourceDownloadResponse;
import com.quavatix.usagemonitor.android.settings.InternalSettings;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;
import com.quavatix.usagemonitor.android.utils.RMLog;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppStringsManager
{
  private static AppStringsManager instance = null;
  /**
   * Maps each key to its per-locale values. The map is replaced whole, never edited in place, and
   * is empty whenever no valid file is stored.
   */
  private HashMap<String, LocalizedValues> strings;

  private AppStringsManager()
  {
    strings = loadStrings();
  }

  public synchronized static AppStringsManager getInstance()
  {
    if(instance == null)
    {
      instance = new AppStringsManager();
    }

    return instance;
  }

  public synchronized String getLocalizedString(String key)
  {
    String rval = null;
    // Returns null both for an unknown key and for a key with no text matching the device
    // language.
    LocalizedValues lv = strings.get(key);
    if(lv != null)
    {
      rval = lv.getLocalizedValue();
    }
    return rval;
  }

  /**
   * Call this on a background thread
   */
  public synchronized boolean checkForUpdates()
  {
    boolean success = true;
    String urlOfAppStrings = PassiveSettings.getInstance().getString("appStringsUrl");
    String lastAppStringsUrlLoaded =
        InternalSettings.getInstance().getString("lastAppStringsUrlLoaded");
    // The same URL means the stored file is already current. TextUtils.equals treats two nulls as
    // equal, so a URL that was never configured also skips all work.
    if(TextUtils.equals(urlOfAppStrings, lastAppStringsUrlLoaded))
    {
        RMLog.logV("AppStringsManager.checkForUpdatesBlocking: nothing to download");
    }
    else
    {
      // A cleared URL withdraws the strings: the file is deleted, the map is emptied, and the
      // empty URL is recorded so a later check with the same empty value returns early.
      if(TextUtils.isEmpty(urlOfAppStrings))
      {
        RMLog.logV("AppStringsManager.checkForUpdatesBlocking: blank URL; removing old " +
                       "strings file");
        AppStringsFileStore fileStore = new AppStringsFileStore();
        fileStore.deleteAppStrings();
        strings = new HashMap<String, LocalizedValues>();
        SettingsBatchEditor sb = InternalSettings.getInstance().getEditor();
        sb.put("lastAppStringsUrlLoaded", "");
        sb.commit();
      }
      else
      {
        RMLog.logV("AppStringsManager.checkForUpdatesBlocking: downloading from " + urlOfAppStrings);
        ResourceDownloadRequest appStringsRequest = new ResourceDownloadRequest(urlOfAppStrings);

        // This is a blocking network call, which is why the method must run off the main thread.
        // Because the lock is held throughout, getLocalizedString waits until the call returns.
        ResourceDownloadResponse appStringsResponse = appStringsRequest.run();
        if(appStringsResponse.successful())
        {
          RMLog.logV("AppStringsManager.checkForUpdatesBlocking: download succeeded");
          byte[] fileData = appStringsResponse.fileBytes();
          AppStringsFileStore fileStore = new AppStringsFileStore();
          fileStore.saveAppStrings(fileData);
          SettingsBatchEditor sb = InternalSettings.getInstance().getEditor();
          // The URL is recorded only after the file is saved, so a failed download leaves the old
          // URL in place and the next call tries again.
          sb.put("lastAppStringsUrlLoaded", urlOfAppStrings);
          sb.commit();
          // The map is rebuilt from the saved file rather than from the bytes in hand, so memory
          // always matches what is on disk. This includes an empty map if the new file fails
          // validation.
          strings = loadStrings();
        }
        else
        {
          RMLog.logE("AppStringsManager.checkForUpdatesBlocking: download failed");
        }
        // Only a failed download returns false; an unchanged or cleared URL counts as success.
        success = appStringsResponse.successful();
      }
    }
    return success;
  }

  private HashMap<String, LocalizedValues> loadStrings()
  {
    HashMap<String, LocalizedValues> rval = new HashMap<String, LocalizedValues>();

    AppStringsFileStore fileStore = new AppStringsFileStore();
    // With no stored file the map is empty, so every lookup returns null until a download
    // succeeds.
    if(fileStore.appStringsExist())
    {
      try
      {
        JSONObject appStrings = fileStore.loadAppStrings();
        if(AppStringJsonParser.validateHeader(appStrings))
        {
          rval = AppStringJsonParser.parseStrings(appStrings);
        }
        else
        {
          RMLog.logE("AppStringsManager.loadFromJsonFile: invalid JSON header");
        }
      }
      catch(JSONException | ClassCastException e)
      {
        // Parse failures are logged and leave the map empty instead of propagating to the
        // constructor or to checkForUpdates.
        RMLog.logE("AppStringsManager.loadFromJsonFile exception: " + e.getMessage());
      }
    }

    return rval;
  }
}
