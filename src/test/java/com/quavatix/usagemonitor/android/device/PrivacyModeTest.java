/*
 * Checks privacy-mode timing through UMSDK and PrivacyModeManager, with task 2 of TaskScheduler as
 * the job that privacy mode schedules and that ends it. Robolectric's system clock is advanced by
 * hand and the alarm is delivered by calling AlarmReceiver directly, so no real time passes.
 */
package com.quavatix.usagemonitor.android.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.scheduler.AlarmReceiver;
import com.quavatix.usagemonitor.android.scheduler.TaskScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PrivacyModeTest {

    @Test
    public void privacyModeRunsForTheChosenTimeAndScheduledTaskEndsIt() {
        UMSDK.startPrivacyMode(15 * 60 * 1000L);

        assertTrue(PrivacyModeManager.isPrivacyModeEnabled());
        assertEquals(15 * 60 * 1000L, UMSDK.getLastSetDurationForPrivacyMode());
        assertTrue(TaskScheduler.isScheduled(2));

        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        // 15 minutes is 900 000 ms; after 10 of them, 5 × 60 000 = 300 000 ms remain.
        assertEquals(5 * 60 * 1000L, UMSDK.getRemainingDurationInPrivacyMode());

        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        // Delivers task 2 by calling the receiver directly with its TASK_ID extra, at the moment
        // the chosen time is used up.
        new AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent().putExtra("TASK_ID", 2));

        assertEquals(0L, UMSDK.getRemainingDurationInPrivacyMode());
        assertFalse(PrivacyModeManager.isPrivacyModeEnabled());
        assertFalse(TaskScheduler.isScheduled(2));
        // The duration chosen is kept to offer it again.
        assertEquals(15 * 60 * 1000L, UMSDK.getLastSetDurationForPrivacyMode());
    }

    @Test
    public void belowAndroid8TheEndingTaskIsNoLongerScheduledOncePrivacyModeIsStopped() {
        int sdk = Build.VERSION.SDK_INT;
        // Sets the reported SDK level to N_MR1 (API 25) for this test only; the finally block
        // restores it so later tests in the same process see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            UMSDK.startPrivacyMode(15 * 60 * 1000L);
            assertTrue(TaskScheduler.isScheduled(2));

            UMSDK.stopPrivacyMode();
            // Stopping early must also unschedule the ending task on this SDK level.
            assertFalse(TaskScheduler.isScheduled(2));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
