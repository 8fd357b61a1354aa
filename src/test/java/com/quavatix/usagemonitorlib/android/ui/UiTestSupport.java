package com.quavatix.usagemonitorlib.android.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavatix.usagemonitor.android.UMSDK;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import server.PanelServer;

/**
 * Shared steps of the main screens' tests: the server stand-in on a free port with the panel data
 * of stubs/server/data, waiting for the SDK's background work, and finding views by their text.
 */
final class UiTestSupport {
    private UiTestSupport() {
    }

    /**
     * Starts the server with the panel data, or with a copy of it whose default passive settings
     * also carry the given extra settings (a JSON fragment such as "\"licenceUrl\": \"...\""), and
     * points the SDK at it.
     */
    static PanelServer startServer(File folder, String extraPassiveSettings) throws IOException {
        if (extraPassiveSettings == null) {
            PanelServer server = PanelServer.start(0, new File("stubs/server/data"), folder);
            UMSDK.updateUrls("localhost:" + server.getPort());
            return server;
        }
        Path data = folder.toPath().resolve("data");
        Path source = new File("stubs/server/data").toPath();
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = data.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
        Path passive = data.resolve("settings/passive-default.json");
        String json = new String(Files.readAllBytes(passive), StandardCharsets.UTF_8).trim();
        json = json.substring(0, json.length() - 1) + ", " + extraPassiveSettings + "}";
        Files.write(passive, json.getBytes(StandardCharsets.UTF_8));

        PanelServer server = PanelServer.start(0, data.toFile(), folder.toPath().resolve("store").toFile());
        UMSDK.updateUrls("localhost:" + server.getPort());
        return server;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The next activity the given one starts, once it has started one. */
    static Intent awaitStarted(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The shown view under root whose text is the given one. */
    static View findByText(View root, CharSequence text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.toString().contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(Activity activity, int textId) {
        View view = findByText(activity.getWindow().getDecorView(), ResourceStrings.getString(textId));
        assertNotNull(activity.getString(textId), view);
        view.performClick();
    }
}
