/*
 * Checks the observers on the settings stores: which key changes turn into ACTION_UPDATE_STATE
 * broadcasts, and how a new userFamilyMembers list is merged with the stored users. Each change is
 * committed, and then idle runs the main looper, where observer work and broadcasts are delivered,
 * before anything is asserted.
 */
package com.quavatix.usagemonitor.android.settings;

import static com.quavatix.usagemonitor.android.TestSupport.broadcasts;
import static com.quavatix.usagemonitor.android.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.monitors.person.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsObserversTest {

    @Test
    public void onlyWatchedKeyChangesReachTheUiAsUpdateState() {
        // The list fills as broadcasts arrive, so its size counts the changes that reached the UI.
        List<Intent> received = broadcasts("ACTION_UPDATE_STATE");

        setPassive("browserLauncherUrl", "http://example.invalid/");
        // browserLauncherUrl is a passive setting that is not watched.
        assertTrue(received.isEmpty());

        setPassive("displayName", "Ann");
        assertEquals(1, received.size());

        SettingsBatchEditor editor = InternalSettings.getInstance().getEditor();
        // A key in InternalSettings is watched too, not only passive ones.
        editor.setLong("lastDgpUploadVirtualTime", 1000L);
        editor.commitChanges();
        idle();
        assertEquals(2, received.size());
    }

    @Test
    public void updatingTheUserListKeepsUnchangedUsersAndTheActiveOne() {
        setPassive("userFamilyMembers", "[" + user("A", "Ann", true) + "," + user("B", "Bob", true) + "]");
        assertEquals(2, UMSDK.getUsers(true, true).size());
        // Adding users does not pick an active one.
        assertNull(UMSDK.getSingleActiveUser());

        UMSDK.setSingleActiveUser(UMSDK.getUsers(true, true).get(0));
        assertEquals("Ann", UMSDK.getSingleActiveUser().getUsername());

        // Bob is renamed, Ann is unchanged; a third user joins.
        setPassive("userFamilyMembers", "[" + user("A", "Ann", true) + "," + user("B", "Bobby", true) + ","
                + user("C", "Cat", true) + "]");

        // The merge keeps the order of the new list, updates the renamed entry and adds the new
        // one, and the active user stays A.
        List<User> users = UMSDK.getUsers(true, true);
        assertEquals(3, UserSettings.getInstance().getNumUsers());
        assertEquals("Ann", users.get(0).getUsername());
        assertEquals("Bobby", users.get(1).getUsername());
        assertEquals("Cat", users.get(2).getUsername());
        assertEquals("A", UMSDK.getSingleActiveUser().getId());

        // A user who stops collecting data is no longer active.
        setPassive("userFamilyMembers", "[" + user("A", "Ann", false) + "]");
        // getUsers(false, true) still lists the one user, while getUsers(true, true) reports it as
        // no longer active.
        assertEquals(1, UMSDK.getUsers(false, true).size());
        assertFalse(UMSDK.getUsers(true, true).get(0).isCurrentlyActive());
    }

    /**
     * Builds one member entry in the JSON shape userFamilyMembers uses; every user gets avatarId
     * 1.
     */
    private static String user(String id, String name, boolean collectsData) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"avatarId\":1,\"collectsData\":" + collectsData + "}";
    }

    private static void setPassive(String key, String value) {
        SettingsBatchEditor editor = PassiveSettings.getInstance().getEditor();
        editor.setString(key, value);
        editor.commitChanges();
        // Without idle the observers would not have run by the time the caller asserts.
        idle();
    }
}
