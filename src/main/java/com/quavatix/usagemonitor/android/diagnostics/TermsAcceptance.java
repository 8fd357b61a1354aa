/*
 * Records the user's acceptance of the terms and the privacy policy in SettingsDefaults and
 * reports it as JSON. The save methods store each document's URL, hash and embedded version.
 * stampAcceptanceTimes then sets a virtual-clock time for each document whose URL was saved. A
 * positive time is what hasAcceptedTerms and acceptanceToJson treat as acceptance, while
 * ensureAcceptanceTimes fills in missing times and drops the stored details for those documents.
 */
package com.quavatix.usagemonitor.android.diagnostics;

import android.text.TextUtils;

import com.quavatix.usagemonitor.android.dgp.DiagnosticsCollector;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;
import com.quavatix.usagemonitor.android.settings.SettingsDefaults;
import com.quavatix.usagemonitor.android.utils.HashUtils;
import com.quavatix.usagemonitor.android.utils.RMLog;
import com.quavatix.usagemonitor.android.utils.VirtualClock;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TermsAcceptance
{

  public static void saveTermsAcceptance(String sUrl, String sTerms)
  {
    // The hash ties the acceptance to the exact text accepted, so a changed document at the same
    // URL gives a different value.
    String sHash = HashUtils.hash(sTerms);
    String sVersion = extractDocumentVersion(sTerms);

    SettingsBatchEditor sb = SettingsDefaults.getInstance().getEditor();
    sb.put("acceptedTermsUrl", sUrl);
    sb.put("acceptedTermsHash", sHash);
    sb.put("acceptedTermsVersion", sVersion);
    sb.commit();

  }

  public static void savePrivacyAcceptance(String sUrl, String sPrivacyPolicy)
  {
    String sHash = HashUtils.hash(sPrivacyPolicy);
    String sVersion = extractDocumentVersion(sPrivacyPolicy);

    SettingsBatchEditor sb = SettingsDefaults.getInstance().getEditor();
    sb.put("acceptedPrivacyPolicyUrl", sUrl);
    sb.put("acceptedPrivacyHash", sHash);
    sb.put("acceptedPrivacyVersion", sVersion);
    sb.commit();

  }

  public static void stampAcceptanceTimes()
  {
    long ts = VirtualClock.getInstance().getCurrentVirtualTime();
    SettingsDefaults sd = SettingsDefaults.getInstance();
    SettingsBatchEditor sb = sd.getEditor();

    // Only documents saved beforehand get a time. Both share one timestamp, so they record the
    // same moment.
    if(!TextUtils.isEmpty(sd.getString("acceptedTermsUrl")))
    {
      sb.put("acceptedTermsVirtualTime", ts);
    }

    if(!TextUtils.isEmpty(sd.getString("acceptedPrivacyPolicyUrl")))
    {
      sb.put("acceptedPrivacyVirtualTime", ts);
    }

    sb.commit();
  }

  public static void ensureAcceptanceTimes()
  {
    SettingsDefaults sd = SettingsDefaults.getInstance();
    SettingsBatchEditor sb = sd.getEditor();

    long termsAcceptanceTime = sd.getLong("acceptedTermsVirtualTime");
    long privacyAcceptanceTime = sd.getLong("acceptedPrivacyVirtualTime");

    long ts = VirtualClock.getInstance().getCurrentVirtualTime();

    // A time of zero or less is set to now and the URL, hash and version are removed. Acceptance
    // is then recorded without details of any document.
    if(termsAcceptanceTime <= 0)
    {
      sb.put("acceptedTermsVirtualTime", ts);
      sb.remove("acceptedTermsUrl");
      sb.remove("acceptedTermsHash");
      sb.remove("acceptedTermsVersion");
    }

    if(privacyAcceptanceTime <= 0)
    {
      sb.put("acceptedPrivacyVirtualTime", ts);
      sb.remove("acceptedPrivacyPolicyUrl");
      sb.remove("acceptedPrivacyHash");
      sb.remove("acceptedPrivacyVersion");
    }

    sb.commit();
    DiagnosticsCollector.instance.resetLegalSent();
  }

  /**
   * @return true if the user has accepted the terms and conditions or privacy policy
   */
  public static boolean hasAcceptedTerms()
  {
    SettingsDefaults sd = SettingsDefaults.getInstance();
    long termsAcceptanceTime = sd.getLong("acceptedTermsVirtualTime");
    long privacyAcceptanceTime = sd.getLong("acceptedPrivacyVirtualTime");

    // Either document alone counts, so accepting only the privacy policy returns true.
    return    termsAcceptanceTime > 0
           || privacyAcceptanceTime > 0;

  }

  public static JSONObject acceptanceToJson() throws JSONException
  {
    SettingsDefaults sd = SettingsDefaults.getInstance();
    JSONObject rval = new JSONObject();

    long termsAcceptanceTime = sd.getLong("acceptedTermsVirtualTime");
    long privacyAcceptanceTime = sd.getLong("acceptedPrivacyVirtualTime");

    // Each document's fields appear only when its time is positive, so with neither time set the
    // returned object is empty.
    if(termsAcceptanceTime > 0)
    {
      appendTimestamp(rval, "acceptedTermsTime", termsAcceptanceTime, 530);
      rval.put("acceptedTermsUrl",sd.getString("acceptedTermsUrl"));
      rval.put("acceptedTermsHash", sd.getString("acceptedTermsHash"));
      rval.put("acceptedTermsVersion", sd.getString("acceptedTermsVersion"));
    }

    if(privacyAcceptanceTime > 0)
    {
      appendTimestamp(rval, "acceptedPrivacyTime", privacyAcceptanceTime, 531);
      rval.put("acceptedPrivacyUrl", sd.getString("acceptedPrivacyPolicyUrl"));
      rval.put("acceptedPrivacyHash", sd.getString("acceptedPrivacyHash"));
      rval.put("acceptedPrivacyVersion", sd.getString("acceptedPrivacyVersion"));
    }

    return rval;
  }

  private static void appendTimestamp(JSONObject jsonObject, String key, long ts, int nType)
  {
    // The stored long is wrapped as a Date, which the virtual clock turns into a timestamp object
    // that writes itself under the given key.
    Date eventTime = new Date(ts);
    VirtualClock.getInstance().createQueriedEventTimestampFromVirtualTime(eventTime, nType)
        .appendToJson(jsonObject, key);
  }

  /**
   * The version is read from JSON placed after the closing html tag inside an HTML comment.
   * Everything after "</html>" has the comment markers stripped and is parsed, so
   * "...</html><!--{"documentVersion":3}-->" yields "3". With no tag, or a failed parse, the
   * result stays "Not found".
   */
  private static String extractDocumentVersion(String sHtmlData)
  {
    String rval = "Not found";
    final String HTML_TAG = "</html>";
    int nOffset = sHtmlData.indexOf(HTML_TAG);
    if(nOffset != -1)
    {
        nOffset += HTML_TAG.length();
        sHtmlData = sHtmlData.substring(nOffset);
        sHtmlData = sHtmlData.replace("<!--", "");
        sHtmlData = sHtmlData.replace("-->", "");
        try
        {
          rval = parseDocumentVersion(sHtmlData);
        }
        catch(JSONException je)
        {
          RMLog.logE("Error parsing licence JSON: " + je.getMessage());
        }
    }

    return rval;
  }

  private static String parseDocumentVersion(String sJson) throws JSONException
  {
    String rval = null;
    JSONTokener jt = new JSONTokener(sJson);
    // nextValue reads only the first JSON value, so any text after the object is ignored, and a
    // value that is not an object leads to the exception below.
    Object jtVal = jt.nextValue();
    if(jtVal != null
       && (jtVal instanceof JSONObject))
    {
      JSONObject rootObject = (JSONObject)jtVal;

      if(rootObject.has("documentVersion"))
      {
        if(rootObject.isNull("documentVersion"))
        {
          // An explicit JSON null is recorded as the text "null", unlike a missing key, which
          // throws.
          rval = "null";
        }
        else
        {
          // getInt accepts a numeric string or truncates a double, so 2.7 becomes "2"; non-numeric
          // values throw.
          rval = "" + rootObject.getInt("documentVersion");
        }
      }
    }
    if(rval == null)
    {
      throw new JSONException("Document version not found");
    }

    return rval;
  }
}
