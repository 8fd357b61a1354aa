package com.quavatix.usagemonitorlib.android.ui;

import static com.quavatix.usagemonitor.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

/**
 * Shared steps of the main screens' tests: the screens an activity starts, and finding views by
 * their text.
 */
final class UiTestSupport {
    private UiTestSupport() {
    }

    /** The next activity the given one starts, once it has started one. */
    static Intent awaitStarted(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Opens the screen the intent names. */
    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) throws Exception {
        assertNotNull(intent);
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup().get();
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
