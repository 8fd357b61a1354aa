/*
 * Helpers used by the Robolectric tests. waitFor polls a condition while draining the main looper,
 * broadcasts collects local broadcasts into a live list, and register chains the two around a
 * registration call. The service helpers feed recorded startService intents to a LocalService
 * controller. Server is a JUnit rule built on TemporaryFolder that runs PanelServer with that
 * folder as its storage and points the SDK at it.
 */
package com.quavatix.usagemonitor.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.quavatix.usagemonitor.android.localservice.LocalService;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Stream;

import server.PanelServer;

/**
 * Shared steps of the tests: waiting for the SDK's background work, catching its broadcasts,
 * running LocalService's commands, and the server stand-in (rule Server).
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static void idle() {
        // Runs every task already queued on the main looper, where local broadcasts and posted
        // results are delivered.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 15000 ms in total, polled every 20 ms, so roughly 750 checks at most; the looper is
        // drained before each check so posted results are seen.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            // Fails as a test assertion rather than a timeout exception.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The local broadcasts of the given actions from now on. */
    public static List<Intent> broadcasts(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // The receiver is never unregistered; the list keeps filling until the
        // LocalBroadcastManager instance is reset between tests.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Registers through the given call, then waits for the registration's broadcast and
     * acknowledges it, as the sign-in screen does, so that no later screen takes it as its own.
     */
    public static void register(Runnable registration) throws Exception {
        List<Intent> registered = broadcasts("ACTION_REGISTRATION_SUCCEEDED");
        registration.run();
        waitFor(() -> !registered.isEmpty());
        UMSDK.acknowledgeBroadcast(registered.get(0));
    }

    /** The last service started so far that passes the test; fails when there is none. */
    public static Intent startedService(Predicate<Intent> which) {
        Intent found = null;
        // Reads the full history without consuming it, unlike getNextStartedService, so other
        // helpers still see the same intents.
        for (Intent started : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (which.test(started)) {
                found = started;
            }
        }
        assertNotNull(found);
        return found;
    }

    /** Creates LocalService with the first command sent to it, then runs the others. */
    public static ServiceController<LocalService> startService() {
        ServiceController<LocalService> service = Robolectric.buildService(LocalService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
        service.startCommand(0, 1);
        runServiceCommands(service);
        return service;
    }

    public static void runServiceCommands(ServiceController<LocalService> service) {
        idle();
        Intent intent;
        // Each command may start further ones, so the loop drains the queue until
        // getNextStartedService returns null, idling after each so their posted work runs first.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 1);
            idle();
        }
    }

    /** The "dgp" part of a signed payload. */
    public static JSONObject dgpOf(String signed) throws JSONException {
        // The payload field holds a JSON string inside the signed object, so it is parsed a second
        // time before dgp is taken out.
        return new JSONObject(new JSONObject(signed).getString("payload")).getJSONObject("dgp");
    }

    /**
     * A temporary folder that keeps what the server stand-in receives; start() starts the server
     * on a free localhost port and points the SDK at it, and it stops after the test.
     */
    public static class Server extends TemporaryFolder {
        private PanelServer server;

        /** Starts with the panel data of stubs/server/data. */
        public PanelServer start() throws IOException {
            return start(new File("stubs/server/data"));
        }

        public PanelServer start(File data) throws IOException {
            // The actual port is read back from the server, so the SDK's URL matches whatever port
            // was chosen.
            server = PanelServer.start(0, data, getRoot());
            UMSDK.updateUrls("localhost:" + server.getPort());
            return server;
        }

        /**
         * A copy of the panel data whose default passive settings also carry the given extra
         * settings (a JSON fragment such as "\"licenceUrl\": \"...\"", or null for none).
         */
        public File copyData(String extraPassiveSettings) throws IOException {
            Path data = newFolder("data").toPath();
            Path source = new File("stubs/server/data").toPath();
            try (Stream<Path> paths = Files.walk(source)) {
                // Files.walk yields parents before children, so folders are created before the
                // files copied into them; the source root is skipped because the target folder
                // already exists.
                for (Path path : (Iterable<Path>) paths::iterator) {
                    if (!path.equals(source)) {
                        Files.copy(path, data.resolve(source.relativize(path).toString()));
                    }
                }
            }
            if (extraPassiveSettings != null) {
                Path passive = data.resolve("settings/passive-default.json");
                String json = new String(Files.readAllBytes(passive), StandardCharsets.UTF_8).trim();
                // Drops the closing brace and appends the fragment before a new one. For example,
                // a trimmed file {"a": 1} becomes {"a": 1, "licenceUrl": "x"}, so the file must be
                // a non-empty JSON object.
                json = json.substring(0, json.length() - 1) + ", " + extraPassiveSettings + "}";
                Files.write(passive, json.getBytes(StandardCharsets.UTF_8));
            }
            return data.toFile();
        }

        /** The "dgp" parts of the payloads the server received from this client. */
        public List<JSONObject> uploads() throws Exception {
            List<JSONObject> dgps = new ArrayList<>();
            // Files are read from uploads/ followed by the passive client key, in the order
            // listFiles returns them, which is not guaranteed to be upload order.
            for (File upload : new File(getRoot(), "uploads/" + UMSDK.getPassiveClientKey()).listFiles()) {
                dgps.add(dgpOf(new String(Files.readAllBytes(upload.toPath()), StandardCharsets.UTF_8)));
            }
            return dgps;
        }

        @Override
        protected void after() {
            // server is null when start() was never called, so the rule also works without a
            // server; super.after() then deletes the folder.
            if (server != null) {
                server.stop();
            }
            super.after();
        }
    }
}
