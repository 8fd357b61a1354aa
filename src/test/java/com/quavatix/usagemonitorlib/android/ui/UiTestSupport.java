/*
 * Static helpers shared by the screen tests. awaitStarted takes the next intent from an activity's
 * shadow, and open builds the activity that intent names through setup. find searches depth first
 * among shown views only; findByText and click are built on it. clickCard walks a status card
 * list's adapter and reports the cards it saw when none matches.
 */
package com.quavatix.usagemonitorlib.android.ui;

import static com.quavatix.usagemonitor.android.TestSupport.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavatix.usagemonitorlib.android.ui.status.StatusCard;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Shared steps of the screens' tests: the screens an activity starts, finding views, and the
 * status cards.
 */
public final class UiTestSupport {
    /**
     * Only static members, so no instances.
     */
    private UiTestSupport() {
    }

    /** The next activity the given one starts, once it has started one. */
    static Intent awaitStarted(final Activity activity) throws Exception {
        // A one-element array because the lambda may only capture effectively final variables, yet
        // has to hand back the intent it took.
        final Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is stored in the same call
        // that tests it; a second call would skip it.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Opens the screen the intent names. */
    @SuppressWarnings("unchecked")
    static Activity open(Intent intent) throws Exception {
        assertNotNull(intent);
        // The intent must name an explicit component, because its class name is what gets loaded
        // and built; an unchecked cast is needed since Class.forName is untyped.
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup().get();
    }

    /** The first shown view under root (root included) that passes the test. */
    public static View find(View root, Predicate<View> which) {
        // A view that is not shown is skipped with its whole subtree, because isShown is also
        // false for children of a hidden parent.
        if (!root.isShown()) {
            return null;
        }
        if (which.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            // Children are searched in index order and depth first, so the first match in layout
            // order is returned.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), which);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The shown view under root whose text is the given one. */
    static View findByText(View root, CharSequence text) {
        // contentEquals compares characters, so a Spanned or other CharSequence label matches
        // plain text with the same characters.
        return find(root, view -> view instanceof TextView && text.toString().contentEquals(((TextView) view).getText()));
    }

    static void click(Activity activity, int textId) {
        // The search starts at the decor view, so it covers the whole window, not only the content
        // layout.
        View view = findByText(activity.getWindow().getDecorView(), ResourceStrings.getString(textId));
        // When nothing matches, the failure message is the label that was looked for.
        assertNotNull(activity.getString(textId), view);
        view.performClick();
    }

    /** Clicks the first of the status cards that passes the test. */
    public static void clickCard(ListView cards, Predicate<StatusCard> which) {
        ListAdapter adapter = cards.getAdapter();
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            StatusCard card = (StatusCard) adapter.getItem(i);
            if (which.test(card)) {
                // Clicks the row view the adapter builds for position i, not a view already on
                // screen.
                adapter.getView(i, null, cards).performClick();
                return;
            }
            // Each skipped card is recorded as class name and action, so a failure lists what was
            // offered.
            seen.add(card.getClass().getSimpleName() + "/" + card.getAction());
        }
        fail("no such card among " + seen);
    }
}
