/*
 * Launches MainActivity against the local test server and reports what it shows. It polls for up
 * to about five seconds, 100 rounds of 50 ms with an idle each time, until the activity starts
 * another one. It then prints the visible text of the activity's window, then that of the latest
 * dialog if it is showing, then the class of the next screen. It asserts nothing, so it fails only
 * on an exception.
 */
package com.quavatix.usagemonitorlib.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavatix.usagemonitor.android.TestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as its host would: Robolectric creates the Application from the manifest, the
 * server stand-in runs on a free port, the SDK is pointed at it and the launcher activity opens.
 * Prints what the screen then shows, and the screen it opens next. Run with:
 * mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Rule
    public final TestSupport.Server server = new TestSupport.Server();

    @Test
    public void start() throws Exception {
        server.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The app works in the background for a moment (automatic registration), until it asks
        // for its next screen.
        Intent next = null;
        // Stops at the first started intent or after 100 rounds; next stays null if nothing was
        // started.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            TestSupport.idle();
            next = shadowOf(activity).getNextStartedActivity();
        }

        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }
        if (next != null) {
            System.out.println("== opens " + next.getComponent().getClassName());
        }
    }

    /**
     * Walks the view tree depth first. A hidden view ends the walk for its whole subtree, and only
     * TextViews with text, buttons and edit fields included, are printed.
     */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
