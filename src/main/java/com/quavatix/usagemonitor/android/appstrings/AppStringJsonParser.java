/*
 * Turns a strings JSON document into a map from each string key to its per-locale values, and
 * checks that the document's header names the android platform. AppStringsManager calls
 * validateHeader first and calls parseStrings only when it passes.
 */
package com.quavatix.usagemonitor.android.appstrings;

import android.text.TextUtils;

import com.quavatix.usagemonitor.android.utils.RMLog;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AppStringJsonParser
{
  static HashMap<String, LocalizedValues> parseStrings(JSONObject jsonObject)
  {
    HashMap<String, LocalizedValues> rval = new HashMap<String, LocalizedValues>();

    try
    {
      JSONArray strings = jsonObject.getJSONArray("strings");
      for(int i = 0; i < strings.length(); ++i)
      {
        JSONObject entry = strings.getJSONObject(i);

        Iterator<String> keys = entry.keys();
        // Only the first key of each array entry is read, and any other keys in that entry are
        // ignored. A key repeated in a later entry overwrites the earlier one in the map.
        String key = keys.next();

        JSONObject values = entry.getJSONObject(key);

        LocalizedValues lvs = LocalizedValues.parse(values);
        rval.put(key, lvs);
      }
    }
    catch(JSONException je)
    {
      RMLog.logE("AppStringJsonParser.parseJson; exception " + je.getMessage());
      // Any malformed entry throws away everything parsed so far, so callers get either the full
      // map or an empty one, never a partial map.
      rval = new HashMap<String, LocalizedValues>();
    }

    return rval;
  }

  static boolean validateHeader(JSONObject jsonObject)
  {
    boolean rval = false;

    try
    {
      JSONObject header = jsonObject.getJSONObject("header");
      final String expectedPlatform = "android";
      String platform = header.getString("platform");
      // A missing header or platform field goes to the catch and leaves the result false.
      rval = TextUtils.equals(platform, expectedPlatform);
    }
    catch(JSONException je)
    {
      RMLog.logE("AppStringJsonParser.validateJsonHeader; exception " + je.getMessage());
    }

    return rval;
  }
}
