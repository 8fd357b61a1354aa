/*
 * Walks the user through reminder setup as a series of fragments in one container: an optional
 * intro step, then the wake time step, then the late time step. The single positive button moves
 * forward one step per click and closes the activity after the late step. The tag of the visible
 * step is saved when the activity is recreated and used to show the same step again. Times picked
 * in a TimePickerDialogFragment arrive through onTimeSelected and go to whichever time step is
 * visible.
 */
package com.quavatix.usagemonitorlib.android.ui.surveys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.MainHelpActivity;
import com.quavatix.usagemonitorlib.android.ui.ResourceStrings;
import com.quavatix.usagemonitorlib.android.ui.baseactivities.BaseActionBarActivity;

import java.util.Calendar;

public class ReminderTimesActivity extends BaseActionBarActivity implements View.OnClickListener,
                                        TimePickerDialogFragment.TimePickerListener {

    /**
     * Bundle key that holds the tag of the visible step.
     */
    private static final String STATE_ACTIVE_FRAGMENT = "STATE_ACTIVE_FRAGMENT";
    private static final String INTRO_REMINDER_FRAGMENT = "INTRO_REMINDER_FRAGMENT";
    private static final String WAKE_REMINDER_FRAGMENT = "WAKE_REMINDER_FRAGMENT";
    private static final String LATE_REMINDER_FRAGMENT = "LATE_REMINDER_FRAGMENT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wake_late_reminder_activity);

        Intent intent = getIntent();
        // Callers can pass false to hide the up arrow; if the extra is missing, the arrow is
        // shown.
        boolean displayHomeAsUp = intent.getBooleanExtra("displayHomeAsUp", true);
        if (displayHomeAsUp) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        setTitle(ResourceStrings.getString(R.string.diary_setup_title));

        String startFragmentTag;
        // The intro step is used only when the TouchPoints UK customisations are on; otherwise
        // setup starts at the wake time step.
        if (UMSDK.useTouchPointsUKCustomisations()) {
            startFragmentTag = INTRO_REMINDER_FRAGMENT;
        }
        else {
            startFragmentTag = WAKE_REMINDER_FRAGMENT;
        }

        // Check if a different fragment should be shown (e.g. after rotation).
        if (savedInstanceState != null) {
            // A saved tag overrides the default start step. If the bundle has no tag, the wake
            // step is used.
            startFragmentTag = savedInstanceState.getString(STATE_ACTIVE_FRAGMENT, WAKE_REMINDER_FRAGMENT);
        }

        // The first step is added without a back stack entry, so pressing back from it leaves the
        // activity instead of emptying the container.
        switch (startFragmentTag) {
            case INTRO_REMINDER_FRAGMENT:
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.wakeLateFragmentContainer, new ReminderIntroFragment(),
                                INTRO_REMINDER_FRAGMENT)
                        .commit();
                break;

            case WAKE_REMINDER_FRAGMENT:
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.wakeLateFragmentContainer, new WakeReminderFragment(),
                                WAKE_REMINDER_FRAGMENT)
                        .commit();
                break;

            case LATE_REMINDER_FRAGMENT:
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.wakeLateFragmentContainer, new LateReminderFragment(),
                                LATE_REMINDER_FRAGMENT)
                        .commit();
                break;
        }

        findViewById(R.id.positiveButton).setOnClickListener(this);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Record which fragment we're showing so that we can show it after rotation, for example.
        FragmentManager fm = getSupportFragmentManager();

        // Only the intro and wake steps are checked. Whenever neither is visible, the late step is
        // recorded, including while the container is still empty.
        Fragment introFragment = fm.findFragmentByTag(INTRO_REMINDER_FRAGMENT);
        Fragment wakeFragment = fm.findFragmentByTag(WAKE_REMINDER_FRAGMENT);

        if (introFragment != null && introFragment.isVisible()) {
            outState.putString(STATE_ACTIVE_FRAGMENT, INTRO_REMINDER_FRAGMENT);
        }
        else if (wakeFragment != null && wakeFragment.isVisible()) {
            outState.putString(STATE_ACTIVE_FRAGMENT, WAKE_REMINDER_FRAGMENT);
        }
        else {
            outState.putString(STATE_ACTIVE_FRAGMENT, LATE_REMINDER_FRAGMENT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.help_menu, menu);
        // The help item is always inflated and is hidden when help is disabled.
        if (!UMSDK.helpEnabled()) {
            MenuItem item = menu.findItem(R.id.action_help);
            item.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        else if (item.getItemId() == R.id.action_help) {
            // Help opens with an up arrow and with its support info hidden.
            Intent intent = new Intent(this, MainHelpActivity.class);
            intent.putExtra("displayHomeAsUp", true);
            intent.putExtra("hideSupportInfo", true);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onTimeSelected(Fragment fragment, Calendar time) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment wakeFragment = fm.findFragmentByTag(WAKE_REMINDER_FRAGMENT);
        Fragment lateFragment = fm.findFragmentByTag(LATE_REMINDER_FRAGMENT);

        if (wakeFragment != null && wakeFragment.isVisible()) {
            ((BaseTimeFragment) wakeFragment).setTime(time);
        }

        if (lateFragment != null && lateFragment.isVisible()) {
            ((BaseTimeFragment) lateFragment).setTime(time);
        }
    }

    /**
     * Handle clicks of the positive button, depending on which fragment is being displayed.
     *
     * @param v     The view that was clicked.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.positiveButton) {
            Fragment introFragment = getSupportFragmentManager().findFragmentByTag(INTRO_REMINDER_FRAGMENT);
            // Because commit only schedules the replace, the lookups below still see the fragments
            // as they were before this click, so one click moves forward exactly one step.
            if (introFragment != null && introFragment.isVisible()) {
                // Progress to wake time fragment.
                showFragment(new WakeReminderFragment(), WAKE_REMINDER_FRAGMENT);
            }

            Fragment wakeFragment = getSupportFragmentManager().findFragmentByTag(WAKE_REMINDER_FRAGMENT);
            if (wakeFragment != null && wakeFragment.isVisible()) {
                showFragment(new LateReminderFragment(), LATE_REMINDER_FRAGMENT);
            }

            Fragment lateFragment = getSupportFragmentManager().findFragmentByTag(LATE_REMINDER_FRAGMENT);
            if (lateFragment != null && lateFragment.isVisible()) {
                // The late step is the last one, so a click there ends setup.
                finish();
            }
        }
    }


    /**
     * Each later step is pushed onto the back stack, so the back button returns to the previous
     * step before it leaves the activity.
     */
    private void showFragment(Fragment fragment, String tag) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.wakeLateFragmentContainer, fragment, tag);
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
