package com.quavatix.usagemonitor.android.dgp;

import com.quavatix.usagemonitor.android.diagnostics.TermsAcceptance;
import com.quavatix.usagemonitor.android.settings.InternalSettings;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;
import com.quavatix.usagemonitor.android.utils.RMLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the legal document acceptance (TermsAcceptance) once as a payload in the files cache.
 * resetLegalSent() makes the next collect() send it again. The flag is internal "legalSent".
 */
public class DiagnosticsCollector {
    public static final DiagnosticsCollector instance = new DiagnosticsCollector();

    private DiagnosticsCollector() {
    }

    public void resetLegalSent() {
        SettingsBatchEditor editor = InternalSettings.getInstance().getEditor();
        editor.setBoolean("legalSent", false);
        editor.commitChanges();
    }

    /**
     * Called when a monitoring session starts.
     */
    public void collect() {
        if (InternalSettings.getInstance().getBoolean("legalSent") || !TermsAcceptance.hasAcceptedTerms()) {
            return;
        }

        try {
            DgpGlobalData.savePayload(new JSONObject().put("legal", TermsAcceptance.acceptanceToJson()));

            SettingsBatchEditor editor = InternalSettings.getInstance().getEditor();
            editor.setBoolean("legalSent", true);
            editor.commitChanges();
        } catch (JSONException e) {
            RMLog.logE("DiagnosticsCollector collect exception " + e.getMessage());
        }
    }
}
