/*
 * Adds a network refresh to a settings group: a request built from the subclass's URL and current
 * revision fetches key/value pairs, which are written in one editor batch, and then the download's
 * virtual time is stored in InternalSettings. A fetch runs either on the caller's thread or queued
 * on a single worker thread.
 */
package com.quavatix.usagemonitor.android.settings;

import android.content.Context;

import com.quavatix.usagemonitor.android.network.ConfigRevisionRequest;
import com.quavatix.usagemonitor.android.network.MapResponse;
import com.quavatix.usagemonitor.android.utils.VirtualClock;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class RemoteSettings<ObserverType> extends BaseSettings<ObserverType> {
    private final ExecutorService updateExecutor;

    RemoteSettings(PersistentStore store, Context context) {
        super(store, context);

        // Core size 0 with an unbounded queue gives at most one worker, so queued updates run one
        // after another; the thread ends after one idle second.
        updateExecutor = new ThreadPoolExecutor(
                0,
                1,
                1,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        String kWorkerName = "UMSettings updater";
                        return new Thread(r, kWorkerName);
                    }
                });
    }

    /**
     * Runs the fetch on the calling thread; any exception becomes false.
     */
    public boolean updateBlocking(final String key) {
        try {
            return new SettingsUpdateTask(key).fetchSettings();
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void update(final String key) {
        // Returns at once; the returned Future is not kept, so the result does not reach the
        // caller.
        updateExecutor.submit(new SettingsUpdateTask(key));
    }

    /**
     * @return The settings revision used to check for updates.
     */
    abstract int getSettingsRevision();

    /**
     * @return The URL to invoke for settings updates.
     */
    abstract String getUrlForSettingsRequest();

    private final class SettingsUpdateTask implements Callable {
        String key;

        @Override
        public Object call() throws Exception {
            return fetchSettings();
        }

        SettingsUpdateTask(final String key) {
            this.key = key;
        }

        public Boolean fetchSettings() {
            // A null or empty key counts as success without sending any request.
            if(key == null || key.length() <= 0) {
                return true;
            }

            final int settingsID = getSettingsRevision();
            final String settingsUrl = getUrlForSettingsRequest();
            final ConfigRevisionRequest settingsRequest = new ConfigRevisionRequest(settingsUrl, key, settingsID);
            final MapResponse response = settingsRequest.run();

            // On failure nothing is written and false is returned.
            if(response.getSuccess()) {
                final SettingsBatchEditor editor = RemoteSettings.this.getEditor();

                for(String setting : response.getData().keySet()) {
                    editor.setString(setting, response.getData().get(setting));
                }

                // All received settings go out in one commit, so observers and the disk write see
                // them together.
                editor.commitChanges();

                final SettingsBatchEditor internalEditor = InternalSettings.getInstance().getEditor();
                // Recorded only after the settings commit, and in a separate settings group.
                internalEditor.setLong("lastSettingsDownloadVirtualTime", VirtualClock.getInstance().getCurrentVirtualTime());
                internalEditor.commitChanges();
            }

            return response.getSuccess();
        }
    }
}
