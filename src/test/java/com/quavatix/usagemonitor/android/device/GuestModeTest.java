package com.quavatix.usagemonitor.android.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.settings.PassiveSettings;
import com.quavatix.usagemonitor.android.settings.SettingsBatchEditor;
import com.quavatix.usagemonitor.androidui.R;
import com.quavatix.usagemonitorlib.android.ui.SelectUserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuestModeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void choosingAUserWhoCollectsNoDataRestartsMonitoringInGuestModeUntilOneWhoDoesIsChosen() {
        SettingsBatchEditor editor = PassiveSettings.getInstance().getEditor();
        editor.setString("clientId", "client-1");
        editor.setBoolean("eulaVersionAccepted", true);
        editor.setString("userFamilyMembers", "[{\"id\":\"u1\",\"name\":\"Dana\",\"avatarId\":1,\"collectsData\":true},"
                + "{\"id\":\"u2\",\"name\":\"Guest\",\"avatarId\":2,\"collectsData\":false}]");
        editor.commitChanges();

        chooseUser(1);
        assertTrue(UMSDK.isGuestModeActive());
        assertEquals("Guest", UMSDK.getSingleActiveUser().getUsername());
        assertForcedRestart("startGuestMode");

        chooseUser(0);
        assertFalse(UMSDK.isGuestModeActive());
        assertForcedRestart("endGuestMode");
    }

    private void chooseUser(int position) {
        shadowOf(app).clearStartedServices();
        ListView users = Robolectric.buildActivity(SelectUserActivity.class).setup().get().findViewById(R.id.userListView);
        users.performItemClick(users.getAdapter().getView(position, null, users), position, position);
    }

    private void assertForcedRestart(String reason) {
        Intent restart = shadowOf(app).getNextStartedService();
        assertTrue(restart.getBooleanExtra("com.quavatix.usagemonitor.ForceRestart", false));
        assertEquals(reason, restart.getStringExtra("com.quavatix.usagemonitor.DgpStartReason"));
    }
}
