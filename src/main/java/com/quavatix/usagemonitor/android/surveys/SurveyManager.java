/*
 * Keeps the app's survey state in one lazily created object: definitions, instances and
 * histograms, loaded from disk and held in maps guarded by a static lock. A background sync
 * registers a survey client when no client id is stored, downloads definitions switched on by
 * survey.<id> settings and the images they use, then broadcasts its state. Completed and expired
 * non-practice instances become signed payloads in the survey cache before removal. Observers hear
 * of refreshes, new definitions, completions and expiries. initialise loads stored data before the
 * first sync, so held definitions are not fetched again.
 */
package com.quavatix.usagemonitor.android.surveys;

import android.text.TextUtils;

import com.quavatix.usagemonitor.android.AppBroadcastSender;
import com.quavatix.usagemonitor.android.device.Environment;
import com.quavatix.usagemonitor.android.dgp.PayloadCache;
import com.quavatix.usagemonitor.android.dgp.SignedPayload;
import com.quavatix.usagemonitor.android.files.HistogramFileStore;
import com.quavatix.usagemonitor.android.files.SurveyDefinitionFileStore;
import com.quavatix.usagemonitor.android.files.SurveyImageFileStore;
import com.quavatix.usagemonitor.android.files.SurveyInstanceFileStore;
import com.quavatix.usagemonitor.android.network.ArchiveDownloadRequest;
import com.quavatix.usagemonitor.android.network.ArchiveDownloadResponse;
import com.quavatix.usagemonitor.android.network.DefinitionRequest;
import com.quavatix.usagemonitor.android.network.DefinitionResponse;
import com.quavatix.usagemonitor.android.network.RegistrationRequest;
import com.quavatix.usagemonitor.android.network.RegistrationResponse;
import com.quavatix.usagemonitor.android.settings.BaseSettings;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.PassiveSettingsObserver;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;
import com.quavatix.usagemonitor.android.settings.SurveySettings;
import com.quavatix.usagemonitor.android.settings.SurveySettingsObserver;
import com.quavatix.usagemonitor.android.utils.RMLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages surveys: registers with the survey server, downloads survey definitions
 * and images, and stores and manages survey instances and histograms.
 */
public class SurveyManager implements PassiveSettingsObserver, SurveySettingsObserver {
    /**
     * onRefresh is called while the lock is held. onNewSurveyDefinition is called from the
     * background sync thread.
     */
    public static interface SurveyManagerObserver {
        public void onRefresh();

        public void onNewSurveyDefinition(SurveyDefinition definition);

        public void onSurveyCompleted(SurveyInstance instance);

        public void onSurveyExpired(SurveyInstance instance);
    }

    private static SurveyManager instance;

    /**
     * Guards singleton creation, the three maps and the sync flags. Java monitors are re-entrant,
     * so code holding it can call other methods that take it again.
     */
    private static final Object lock = new Object();

    /**
     * True from the start of a worker thread until its background run finishes; while true, new
     * sync requests are only recorded.
     */
    private boolean syncBusy = false;

    /**
     * Collapses any number of requests made during a run into one further run.
     */
    private boolean syncRetryPending = false;

    /**
     * Set by the first network step of a run and cleared when the run ends.
     */
    private boolean downloadInProgress = false;

    /**
     * Once set, later steps of the same run are skipped; it is reset at the start of each run.
     */
    private boolean downloadFailed = false;

    /**
     * Set when passive registration completes. The next run wipes all survey data first, and the
     * definition and image loops stop early if it becomes set during a run.
     */
    private boolean registrationPending = false;

    /**
     * Passive setting keys whose change starts a sync.
     */
    private final Set<String> watchedSettingKeys = new HashSet<String>(Arrays.asList(
            "userEmailAddress",
            "provId",
            "surveysEnabled"));

    private final Environment dgpFileManager = Environment.getInstance();

    private final HashMap<String, SurveyInstance> instancesById = new HashMap<String, SurveyInstance>();

    private final HashMap<String, SurveyDefinition> definitionsById = new HashMap<String, SurveyDefinition>();

    /**
     * Not final, because loadFromDisk replaces the whole map with the one read from disk.
     */
    private HashMap<String, HistogramInstance> histogramsByKey = new HashMap<String, HistogramInstance>();

    private final SurveySettings surveySettings;

    private final PassiveSettings passiveSettings;

    private List<SurveyManagerObserver> observers;

    private final AppBroadcastSender syncStatusNotifier;

    private SurveyManager() {
        surveySettings = SurveySettings.getInstance();
        passiveSettings = PassiveSettings.getInstance();
        observers = new ArrayList<SurveyManagerObserver>(1);
        syncStatusNotifier = AppBroadcastSender.getInstance();
    }

    /**
     * Creation happens under the lock, so concurrent first calls share a single object.
     */
    public static SurveyManager getInstance() {
        synchronized (lock) {
            if (instance == null) {
                instance = new SurveyManager();
            }
            return instance;
        }
    }

    public void addObserver(SurveyManagerObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(SurveyManagerObserver observer) {
        observers.remove(observer);
    }

    /**
     * Data is loaded before subscribing and syncing, so the first sync already sees the stored
     * definitions and downloads only missing ones. The survey alarm is scheduled last.
     */
    public void initialise() {
        RMLog.logV("SurveyManager initialise");
        loadFromDisk();
        passiveSettings.addObserver(this);
        surveySettings.addObserver(this);
        syncWithServer();
        SurveyAlarmManager.scheduleSurveyAlarm();
    }

    /**
     * Only stops listening to settings; loaded data and a sync already running are left as they
     * are.
     */
    public void uninitialise() {
        RMLog.logV("SurveyManager uninitialise");
        passiveSettings.removeObserver(this);
        surveySettings.removeObserver(this);
    }

    /**
     * If a sync is already running, this request becomes the queued rerun, and that rerun does the
     * clearing.
     */
    public void onPassiveRegistrationComplete() {
        registrationPending = true;
        syncWithServer();
    }

    @Override
    public void onPassiveSettingsModified(Set<String> changedKeys) {
        RMLog.logV("SurveyManager onPassiveSettingsModified");
        if (BaseSettings.setsIntersect(watchedSettingKeys, changedKeys)) {
            syncWithServer();
        }
    }

    @Override
    public void onSurveySettingsModified(Set<String> changedKeys) {
        RMLog.logV("SurveyManager onSurveySettingsModified");
        // Any key with the survey. prefix starts one sync, however many such keys changed.
        for (String key : changedKeys) {
            if (key.startsWith("survey.")) {
                syncWithServer();
                break;
            }
        }
    }

    /**
     * Definitions and instances are put into the existing maps by id, so a stored entry replaces
     * an in-memory one with the same id. The histogram map is replaced wholesale by the store's
     * result.
     */
    private void loadFromDisk() {
        SurveyDefinitionFileStore definitionStore = new SurveyDefinitionFileStore();
        for (SurveyDefinition definition : definitionStore.loadSurveyDefinitions()) {
            RMLog.logV("Loaded survey definition from disk: " + definition.getId());
            definitionsById.put(definition.getId(), definition);
        }
        SurveyInstanceFileStore instanceStore = new SurveyInstanceFileStore();
        for (SurveyInstance instance : instanceStore.loadSurveyInstances()) {
            RMLog.logV("Loaded survey instance from disk: " + instance.getId());
            instancesById.put(instance.getId(), instance);
        }
        HistogramFileStore histogramStore = new HistogramFileStore();
        histogramsByKey = histogramStore.loadHistograms();
    }


    /**
     * Expiry runs before observers are told, so they refresh against the updated instances. Each
     * onRefresh call runs under the lock.
     */
    public void refresh() {
        expireOldSurveys();
        for (SurveyManagerObserver observer : observers) {
            synchronized (lock) {
                observer.onRefresh();
            }
        }
    }

    /**
     * Checks every survey type against the current time. The expired instances are gathered first
     * into a separate list, and setExpired is called on that list outside the lock, so the map may
     * change while instances are expired.
     */
    private void expireOldSurveys() {
        Calendar current = Calendar.getInstance(Locale.US);
        List<SurveyDefinition.SurveyType> allSurveyTypes =
                new ArrayList<SurveyDefinition.SurveyType>(Arrays.asList(SurveyDefinition.SurveyType.values()));
        List<SurveyInstance> expiredInstances = findExpiredInstances(allSurveyTypes, current);
        for (SurveyInstance expiredInstance : expiredInstances) {
            RMLog.logV("removeExpiredSurveys - expired survey " + expiredInstance.getTitle());
            expiredInstance.setExpired();
        }
    }

    /**
     * An instance expires only when its type is listed and the current time is strictly after its
     * expiry date. Instances without an expiry date never expire. Example: with an expiry of
     * 10:00:00.000 and a check at exactly that moment, after returns false and the instance stays.
     */
    List<SurveyInstance> findExpiredInstances(List<SurveyDefinition.SurveyType> types, Calendar current) {
        List<SurveyInstance> expiredInstances = new ArrayList<SurveyInstance>();
        synchronized (lock) {
            for (SurveyInstance instance : instancesById.values()) {
                if (types.contains(instance.getType())) {
                    Calendar expiryDate = instance.getExpiryDate();
                    if (expiryDate != null) {
                        if (current.after(expiryDate)) {
                            expiredInstances.add(instance);
                        }
                    }
                }
            }
        }
        return expiredInstances;
    }


    /**
     * Builds an instance without storing it. For an empty id or a definition that is not held, it
     * logs and returns null. The result is only kept once passed to addSurveyInstance.
     */
    public SurveyInstance makeSurveyInstance(
            String instanceId, String surveyDefinitionId,
            Calendar createdDate, boolean isPracticeSurvey) {
        synchronized (lock) {
            if (TextUtils.isEmpty(surveyDefinitionId)) {
                RMLog.logE("SurveyManager.makeSurveyInstance invalid surveyDefinitionId (null or empty)");
            } else {
                SurveyDefinition definition = getSurveyDefinition(surveyDefinitionId);
                if (definition == null) {
                    RMLog.logE("SurveyManager.makeSurveyInstance failed to find surveyDefinitionId " + surveyDefinitionId);
                } else {
                    return SurveyInstance.createNewInstance(
                            instanceId, definition, createdDate, isPracticeSurvey);
                }
            }
            return null;
        }
    }

    /**
     * Replaces any instance with the same id. Practice instances stay in memory only, so they are
     * neither written to nor deleted from the instance files.
     */
    public void addSurveyInstance(SurveyInstance instance) {
        synchronized (lock) {
            instancesById.put(instance.getId(), instance);
            RMLog.logV("SurveyManager.addSurveyInstance instanceId : " + instance.getId());
            if (!instance.isPracticeSurvey()) {
                SurveyInstanceFileStore fileStore = new SurveyInstanceFileStore();
                fileStore.saveSurveyInstance(instance);
            }
        }
    }

    public SurveyInstance getSurveyInstance(String instanceId) {
        synchronized (lock) {
            return instancesById.get(instanceId);
        }
    }

    public SurveyDefinition getSurveyDefinition(String surveyDefinitionId) {
        synchronized (lock) {
            return definitionsById.get(surveyDefinitionId);
        }
    }

    public boolean hasSurveyDefinition(SurveyDefinition.SurveyType surveyType) {
        synchronized (lock) {
            for (SurveyDefinition definition : definitionsById.values()) {
                if (definition.getType() == surveyType) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Never returns null: an unknown key gets a new empty histogram, which is put in the map but
     * not written to disk here.
     */
    public HistogramInstance getHistogram(String histogramKey) {
        synchronized (lock) {
            if (!histogramsByKey.containsKey(histogramKey)) {
                histogramsByKey.put(histogramKey, new HistogramInstance(histogramKey));
            }
            return histogramsByKey.get(histogramKey);
        }
    }

    /**
     * Obtains a description of the current histograms used by
     * surveys, one histogram per line, for support information.
     */
    public String getHistogramSupportInfo() {
        // Reads the map under the lock, as a clear after re-registration changes it. Returns an
        // empty string when there are no histograms.
        String result = "";
        synchronized (lock) {
            for (String key : histogramsByKey.keySet()) {
                HistogramInstance histogram = histogramsByKey.get(key);
                result += histogram.describe() + "\n";
            }
        }
        return result;
    }

    /**
     * Pending means any stored non-practice instance of the given types, whether read or not.
     * Practice instances never count.
     */
    public boolean isPendingSurvey() {
        List<SurveyDefinition.SurveyType> allSurveyTypes =
                new ArrayList<SurveyDefinition.SurveyType>(Arrays.asList(SurveyDefinition.SurveyType.values()));
        return isPendingSurvey(allSurveyTypes);
    }

    public boolean isPendingSurvey(SurveyDefinition.SurveyType surveyType) {
        return isPendingSurvey(singleTypeList(surveyType));
    }

    public boolean isPendingSurvey(List<SurveyDefinition.SurveyType> surveyTypes) {
        synchronized (lock) {
            for (SurveyInstance instance : instancesById.values()) {
                if (surveyTypes.contains(instance.getType())) {
                    if (!instance.isPracticeSurvey()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public int countPendingSurveys(SurveyDefinition.SurveyType surveyType) {
        return countPendingSurveys(singleTypeList(surveyType));
    }

    public int countPendingSurveys(List<SurveyDefinition.SurveyType> surveyTypes) {
        synchronized (lock) {
            int count = 0;
            for (SurveyInstance instance : instancesById.values()) {
                if (surveyTypes.contains(instance.getType())) {
                    if (!instance.isPracticeSurvey()) {
                        count++;
                    }
                }
            }
            return count;
        }
    }

    public int countUnreadPendingSurveys(SurveyDefinition.SurveyType surveyType) {
        return countUnreadPendingSurveys(singleTypeList(surveyType));
    }

    /**
     * Same count as countPendingSurveys, except that instances already read are skipped.
     */
    public int countUnreadPendingSurveys(List<SurveyDefinition.SurveyType> surveyTypes) {
        synchronized (lock) {
            int count = 0;
            for (SurveyInstance instance : instancesById.values()) {
                if (surveyTypes.contains(instance.getType()) && !instance.hasBeenRead()) {
                    if (!instance.isPracticeSurvey()) {
                        count++;
                    }
                }
            }
            return count;
        }
    }

    public List<SurveyInstance> getPendingSurveys(SurveyDefinition.SurveyType surveyType) {
        return getPendingSurveys(singleTypeList(surveyType));
    }

    /**
     * Matches are copied under the lock and sorted afterwards, oldest creation date first. The
     * list belongs to the caller, so later map changes do not alter it.
     */
    public List<SurveyInstance> getPendingSurveys(List<SurveyDefinition.SurveyType> surveyTypes) {
        List<SurveyInstance> results;
        synchronized (lock) {
            results = new ArrayList<SurveyInstance>(instancesById.size());
            for (SurveyInstance instance : instancesById.values()) {
                if (surveyTypes.contains(instance.getType())) {
                    if (!instance.isPracticeSurvey()) {
                        results.add(instance);
                    }
                }
            }
        }
        Collections.sort(results, new CreatedDateComparator());
        return results;
    }

    /**
     * Compares creation times in epoch milliseconds with Long.compareTo, which avoids the overflow
     * that subtracting and casting to int could cause. Equal times compare as 0, and since
     * Collections.sort is stable, such instances keep their relative order.
     */
    private static class CreatedDateComparator implements Comparator<SurveyInstance> {
        @Override
        public int compare(SurveyInstance instance1, SurveyInstance instance2) {
            return compareCreatedDates(instance1, instance2);
        }

        public int compareCreatedDates(SurveyInstance instance1, SurveyInstance instance2) {
            return Long.valueOf(instance1.getCreatedDate().getTimeInMillis())
                    .compareTo(instance2.getCreatedDate().getTimeInMillis());
        }
    }

    public final boolean disableSurveyAnswerSearch() {
        return surveySettings.getBoolean("surveyDisableSearch");
    }

    public final boolean showSurveyAnswerScrollIndicator() {
        return surveySettings.getBoolean("surveyScrollIndicator");
    }

    /**
     * For a non-practice survey, the payload is written and observers are told while the instance
     * is still held, and only then is it removed. A practice survey is only removed.
     */
    public void onSurveyCompleted(SurveyInstance instance) {
        if (!instance.isPracticeSurvey()) {
            generateDgpFile(instance);
            for (SurveyManagerObserver observer : observers) {
                observer.onSurveyCompleted(instance);
            }
        }
        deleteSurveyInstance(instance);
    }

    /**
     * Here removal comes first and notification after, so observers can no longer find the
     * instance by its id.
     */
    public void onSurveyExpired(SurveyInstance instance) {
        deleteSurveyInstance(instance);
        if (!instance.isPracticeSurvey()) {
            generateDgpFile(instance);
            for (SurveyManagerObserver observer : observers) {
                observer.onSurveyExpired(instance);
            }
        }
    }

    /**
     * Removes the instance from the map and, if it is not a practice survey, from disk. An id that
     * is not held leaves the map unchanged.
     */
    public void deleteSurveyInstance(SurveyInstance instance) {
        synchronized (lock) {
            instancesById.remove(instance.getId());
            if (!instance.isPracticeSurvey()) {
                SurveyInstanceFileStore fileStore = new SurveyInstanceFileStore();
                fileStore.deleteSurveyInstance(instance);
            }
        }
    }


    /**
     * One timestamp is passed to both the serialiser and the cache save, so the payload and its
     * saved entry carry the same value. A JSONException is logged and nothing is saved.
     */
    private void generateDgpFile(SurveyInstance instance) {
        try {
            String timestamp = PayloadCache.timestamp();
            JSONObject json = instance.serialiseToJson(true, timestamp);
            SignedPayload payload = new SignedPayload(json.toString());
            dgpFileManager.getSurveyCache().save(payload.build(), timestamp);
        } catch (JSONException e) {
            RMLog.logE("SurveyManager generateDgpFile exception" + e.getMessage());
        }

    }


    private List<SurveyDefinition.SurveyType> singleTypeList(SurveyDefinition.SurveyType type) {
        return new ArrayList<SurveyDefinition.SurveyType>(Arrays.asList(type));
    }

    /**
     * Does nothing until passive registration is done. Example: three calls made during a running
     * sync set syncRetryPending, and exactly one further run follows. The worker re-enters this
     * method while holding the lock, which re-entrancy allows, and the new run starts on a thread
     * of its own.
     */
    public void syncWithServer() {
        synchronized (lock) {
            if (PassiveSettings.getInstance().isRegistered()) {
                if (syncBusy) {
                    RMLog.logV("SurveyManager - syncWithServer busy, will retry...");
                    syncRetryPending = true;
                } else {
                    RMLog.logV("SurveyManager - syncWithServer started...");
                    syncRetryPending = false;
                    syncBusy = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs without the lock, so network calls do not block other users of
                            // the maps.
                            syncWithServerInBackground();
                            synchronized (lock) {
                                syncBusy = false;
                                if (syncRetryPending) {
                                    syncWithServer();
                                }
                            }
                        }
                    }).start();
                }
            }
        }
    }

    public boolean surveyDownloadInProgress() {
        return downloadInProgress;
    }

    public boolean surveyDownloadFailed() {
        return downloadFailed;
    }

    /**
     * Steps run in order: clear old data if a registration is pending, register a survey client
     * when no client id is stored, fetch missing definitions, then fetch missing images. Once
     * downloadFailed is set, the later steps are skipped. Both flags are reset at the start, so
     * surveyDownloadFailed reflects only the latest run. The final state broadcast goes out
     * whatever the outcome.
     */
    private void syncWithServerInBackground() {

        RMLog.logV("SurveyManager - syncWithServerInBackground");
        if (registrationPending) {
            clearAllSurveyData();
        }
        downloadInProgress = false;
        downloadFailed = false;
        if (passiveSettings.getBoolean("surveysEnabled")) {
            String clientId = surveySettings.getString("surveyClientId");
            if (TextUtils.isEmpty(clientId)) {
                RegistrationRequest request = createRegistrationRequest();
                if (request == null) {
                    downloadFailed = true;
                } else {
                    performSurveyRegistration(request);
                }
                // Called whether or not registration worked, so a pending registration is closed
                // here when surveys are enabled and no client id is stored.
                endRegistrationSequence(!downloadFailed);
            }
            if (!downloadFailed) {
                checkForNewSurveyDefinitions();
            }
            if (!downloadFailed) {
                downloadMissingImages();
            }
        } else {
            // With surveys disabled nothing is downloaded, but a pending registration is still
            // closed.
            endRegistrationSequence(true);
        }
        RMLog.logV("SurveyManager - syncWithServerInBackground: mSurveyDownloadFailed = " + downloadFailed);
        downloadInProgress = false;
        syncStatusNotifier.sendUpdateState();
    }

    /**
     * Acts only while a registration is pending. The result reaches only the log, and the same
     * broadcast is sent for both values.
     */
    private void endRegistrationSequence(boolean result) {
        if (registrationPending) {
            RMLog.logV("SurveyManager - endRegistrationSequence, result = " + result);
            registrationPending = false;
            syncStatusNotifier.sendRegistrationSucceeded();
        }
    }


    /**
     * Because downloadInProgress is reset at the start of each run, only the first network step of
     * a run broadcasts the change.
     */
    private void beginDownload() {
        if (!downloadInProgress) {
            downloadInProgress = true;
            syncStatusNotifier.sendUpdateState();
        }
    }

    /**
     * An email address takes precedence over provId. When both are empty, null is returned and the
     * run counts as failed.
     */
    private RegistrationRequest createRegistrationRequest() {
        String urlRegistration = passiveSettings.getString("urlRegistration");
        String emailAddress = passiveSettings.getString("userEmailAddress");
        String provId = passiveSettings.getString("provId");
        String userKey = "";
        if (!TextUtils.isEmpty(emailAddress)) {
            return new RegistrationRequest(urlRegistration, emailAddress, userKey, null, RegistrationRequest.ClientType.SURVEY, dgpFileManager);
        } else if (!TextUtils.isEmpty(provId)) {
            return new RegistrationRequest(urlRegistration, provId, null, RegistrationRequest.ClientType.SURVEY, dgpFileManager);
        }
        return null;
    }

    /**
     * Success needs both a SUCCESSFUL registration and a blocking update of survey settings for
     * the returned client key. Only then is a non-null key stored, so the next run skips
     * registration. Either failure sets downloadFailed.
     */
    private void performSurveyRegistration(RegistrationRequest request) {
        beginDownload();
        RegistrationResponse response = request.run();
        if (response.result() != RegistrationResponse.RegistrationResult.SUCCESSFUL) {
            RMLog.logW("SurveyManager.performSurveyRegistration - survey registration failed: " + response.result());
            downloadFailed = true;
        }
        if (!downloadFailed) {
            RMLog.logV("SurveyManager.performSurveyRegistration - survey registration successful");
            String clientId = response.clientKey();
            if (surveySettings.updateBlocking(clientId)) {
                RMLog.logV("SurveyManager.performSurveyRegistration - downloaded new survey settings");
                if (clientId != null) {
                    SettingsBatchEditor editor = surveySettings.getEditor();
                    editor.setString("surveyClientId", clientId);
                    editor.commitChanges();

                }
            } else {
                RMLog.logW("SurveyManager - failed to download survey settings");
                downloadFailed = true;
            }
        }
    }

    /**
     * Each survey.<id> setting that is true names a definition, so survey.abc names definition
     * abc. Only ids not already held are fetched, so a held definition is never refreshed here. A
     * failed download does not stop the loop, but a registration becoming pending does, leaving
     * the rerun to start from cleared data.
     */
    private void checkForNewSurveyDefinitions() {
        for (String settingKey : surveySettings.getKeySet()) {
            if (settingKey.startsWith("survey.")) {
                if (surveySettings.getBoolean(settingKey)) {
                    String definitionId = settingKey.substring("survey.".length());
                    if (getSurveyDefinition(definitionId) == null) {
                        RMLog.logV("SurveyManager.checkForNewSurveyDefinitions - downloading definition " + definitionId);
                        downloadSurveyDefinition(definitionId);
                    } else {
                        RMLog.logV("SurveyManager.checkForNewSurveyDefinitions - already have definition " + definitionId);
                    }
                }
            }
            if (registrationPending) {
                break;
            }
        }
    }

    /**
     * A failed response sets downloadFailed, which later skips the image step, but the remaining
     * definitions are still tried.
     */
    private void downloadSurveyDefinition(String definitionId) {
        beginDownload();
        String url = surveySettings.getString("urlGetSurveyDefinition");
        DefinitionRequest request = new DefinitionRequest(url, definitionId);
        DefinitionResponse response = request.run();
        if (response.successful()) {
            String definitionJson = response.definition();
            RMLog.logV("SurveyManager.downloadSurveyDefinition - got valid response for definition " + definitionId);
            storeSurveyDefinition(definitionId, definitionJson);
        } else {
            RMLog.logW("SurveyManager.downloadSurveyDefinition - unsuccessful response for definition " + definitionId);
            downloadFailed = true;
        }
    }

    /**
     * JSON that cannot be parsed is only logged and does not set downloadFailed. The raw JSON is
     * saved before the map is updated. Registration and one-time surveys get an instance at once,
     * with the definition id as its instance id, so storing such a definition again replaces that
     * instance.
     */
    private void storeSurveyDefinition(String definitionId, String definitionJson) {
        SurveyDefinition definition = SurveyDefinition.createFromJson(definitionJson);
        if (definition == null) {
            RMLog.logE("Invalid JSON for survey : " + definitionId);
        } else {
            SurveyDefinitionFileStore fileStore = new SurveyDefinitionFileStore();
            fileStore.saveSurveyDefinition(definitionId, definitionJson);
            synchronized (lock) {
                definitionsById.put(definitionId, definition);
            }
            if (definition.getType() == SurveyDefinition.SurveyType.REGISTRATION ||
                    definition.getType() == SurveyDefinition.SurveyType.ONE_TIME_SURVEY) {
                addSurveyInstance(
                        SurveyInstance.createNewInstance(
                                definitionId, definition,
                                Calendar.getInstance(Locale.US), false));
            }

            for (SurveyManagerObserver observer : observers) {
                observer.onNewSurveyDefinition(definition);
            }
        }
    }

    /**
     * Images used by any held definition are fetched only when missing from the image store. A
     * failure sets downloadFailed without stopping the loop, while a newly pending registration
     * does stop it.
     */
    private void downloadMissingImages() {
        Set<String> imageIds = collectImageIds();
        SurveyImageFileStore store = new SurveyImageFileStore();
        for (String imageId : imageIds) {
            if (!store.imageExists(imageId)) {
                downloadSurveyImage(imageId);
            }
            if (registrationPending) {
                break;
            }
        }
    }

    /**
     * Ids are copied into a set under the lock, which drops duplicates, so the downloads run
     * without holding it.
     */
    private Set<String> collectImageIds() {
        Set<String> imageIds = new HashSet<String>();
        synchronized (lock) {
            for (String definitionId : definitionsById.keySet()) {
                SurveyDefinition definition = definitionsById.get(definitionId);
                imageIds.addAll(definition.getAllImageIds());
            }
        }
        return imageIds;
    }


    private void downloadSurveyImage(String imageId) {
        beginDownload();
        // The image id and .png are appended directly to the configured base, so with base B and
        // id x1 the URL is Bx1.png; any separator has to be part of B.
        String url = surveySettings.getString("urlGetSurveyImage")
                + imageId + ".png";

        ArchiveDownloadRequest request = new ArchiveDownloadRequest(url, imageId);
        ArchiveDownloadResponse response = request.run();
        if (response.successful()) {
            byte[] imageBytes = response.fileBytes();
            RMLog.logV("SurveyManager.downloadSurveyImage - got valid response for image " + imageId);
            SurveyImageFileStore fileStore = new SurveyImageFileStore();
            fileStore.saveImage(imageId, imageBytes);
        } else {
            RMLog.logW("SurveyManager.downloadSurveyImage - unsuccessful response for image " + imageId);
            downloadFailed = true;
        }
    }

    /**
     * Settings, maps and stored files are reset together under the lock, so other methods never
     * see a partly cleared state. The survey payload cache is cleared afterwards, which also
     * discards any saved survey payloads.
     */
    private void clearAllSurveyData() {
        synchronized (lock) {
            surveySettings.resetToDefaults();
            instancesById.clear();
            definitionsById.clear();
            histogramsByKey.clear();
            SurveyDefinitionFileStore definitionStore = new SurveyDefinitionFileStore();
            SurveyInstanceFileStore instanceStore = new SurveyInstanceFileStore();
            HistogramFileStore histogramStore = new HistogramFileStore();
            definitionStore.deleteAllSurveyDefinitions();
            instanceStore.deleteAllSurveyInstances();
            histogramStore.deleteAllHistograms();
            RMLog.logV("SurveyManager.performSurveyRegistration - cleared out all old survey settings and instances");
        }
        dgpFileManager.getSurveyCache().clear();
    }

}
