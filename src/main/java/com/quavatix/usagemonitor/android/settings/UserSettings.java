/*
 * Keeps a persisted user list in the "UserSettings" store. The list is rebuilt from the
 * "userFamilyMembers" JSON whenever passive settings report that key changed, and each user's
 * active flag follows local "ACTION_USER_CHANGE" broadcasts. Users are stored by position:
 * "numUsers" holds the count, "id0" to "idN-1" hold the ids, and the name, avatar, data-collection
 * and active flags are keyed by a prefix plus the user id. Every write goes through
 * SettingsBatchEditor, whose commit calls postSettingsChangedEvent here.
 */
package com.quavatix.usagemonitor.android.settings;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.monitors.person.User;
import com.quavatix.usagemonitor.android.receivers.SharedModeController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserSettings extends BaseSettings<Object> implements PassiveSettingsObserver
{
	@SuppressLint("StaticFieldLeak")
	private static UserSettings instance;
	
	public static UserSettings getInstance()
	{
		if (instance == null)
		{
			instance = new UserSettings(UMSDK.getApplicationContext());
		}
		
		return instance;
	}
	
	private UserSettings(Context context)
	{
		super(PersistentStore.getInstance(context, "UserSettings"), context);

		PassiveSettings.getInstance().addObserver(this);
		
		// The receiver field's initialiser runs before this constructor body, even though the
		// field is declared below, so the receiver is non-null when it is registered.
		LocalBroadcastManager.getInstance(context).registerReceiver(userChangeReceiver, new IntentFilter("ACTION_USER_CHANGE"));
	}
	
	// We intercept these events from the App so we can immediately update persistent settings with the users current state
	private BroadcastReceiver userChangeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Two intent shapes are handled: a single-user change with id and state extras, or a
			// pair of active and inactive id arrays. An intent matching neither shape changes
			// nothing.
			if (intent.hasExtra("EXTRA_USER_CHANGE_USER_ID") && intent.hasExtra("EXTRA_USER_CHANGE_STATE") && intent.hasExtra("EXTRA_USER_CAN_MONITOR"))
			{
				String id = intent.getStringExtra("EXTRA_USER_CHANGE_USER_ID");
				// A state of 0 means active and any other value means inactive, so a state of 1
				// stores false.
				boolean userActive = (intent.getIntExtra("EXTRA_USER_CHANGE_STATE", 0) == 0);

				int numberOfUsers = store.getInteger("numUsers");

				// An id that is not in the stored list changes nothing, and the scan stops at the
				// first match.
				for (int u=0; u<numberOfUsers; u++)
				{
					String userId = store.getString("id" + u);

					if (userId.equals(id))
					{
						SettingsBatchEditor editor = new SettingsBatchEditor(UserSettings.this, store);
						// The write is skipped when the stored flag already equals userActive.
						// Because only a currentlyActive key changes, the commit sends no
						// list-updated broadcast.
						editor.setBoolean("currentlyActive" + userId, userActive);
						editor.commitChanges();
						break;
					}
				}
			}
			
			else if (intent.hasExtra("EXTRA_USER_ACTIVE_IDS") && intent.hasExtra("EXTRA_USER_INACTIVE_IDS"))
			{
				String[] activeIds = intent.getStringArrayExtra("EXTRA_USER_ACTIVE_IDS");
				String[] inactiveIds = intent.getStringArrayExtra("EXTRA_USER_INACTIVE_IDS");

				List<String> activeList = new ArrayList<>(Arrays.asList(activeIds));
				List<String> inactiveList = new ArrayList<>(Arrays.asList(inactiveIds));

				int numberOfUsers = store.getInteger("numUsers");

				for (int u=0; u<numberOfUsers; u++)
				{
					String userId = store.getString("id" + u);

					// An id that appears in both arrays ends up active, because the active list is
					// checked first. Each matching user gets its own batch, committed separately.
					if (activeList.contains(userId))
					{
						SettingsBatchEditor editor = new SettingsBatchEditor(UserSettings.this, store);
						editor.setBoolean("currentlyActive" + userId, true);
						editor.commitChanges();
					}
					else if (inactiveList.contains(userId))
					{
						SettingsBatchEditor editor = new SettingsBatchEditor(UserSettings.this, store);
						editor.setBoolean("currentlyActive" + userId, false);
						editor.commitChanges();
					}
				}
			}
		}
	};
	
	@Override
	void createDefaults(boolean force)
	{

	}
	
	/**
	 * Keeps users in stored order, each only if its active flag falls in an included category.
	 * Passing false for both flags returns an empty list.
	 */
	public ArrayList<User> getUsers(boolean includeActiveUsers, boolean includeInactiveUsers)
	{
		ArrayList<User> users = new ArrayList<>();

		int numberOfUsers = store.getInteger("numUsers");

		for (int u=0; u<numberOfUsers; u++)
		{
			String userId = store.getString("id" + u);

			User user = new User(userId, store.getString("name" + userId), store.getInteger("avatarId" + userId), store.getBoolean("collectsData" + userId), store.getBoolean("currentlyActive" + userId));

			if (user.isCurrentlyActive() && includeActiveUsers)
			{
				users.add(user);
			}
			else if (!user.isCurrentlyActive() && includeInactiveUsers)
			{
				users.add(user);
			}
		}

		return users;
	}
	
	@Override
	public void onPassiveSettingsModified(Set<String> changedKeys)
	{
		String usersKey = "userFamilyMembers";
		
		if (changedKeys.contains(usersKey))
		{
			String updatedUsersJson = PassiveSettings.getInstance().getString(usersKey);

			// Update the users specified
			updateUsersFromJson(updatedUsersJson);
		}
	}
	
	public int getNumUsers()
	{
	    return store.getInteger("numUsers");
    }
	
	private void updateUsersFromJson(String updatedUsersJson)
	{
		// Null or empty JSON is read as an empty array, which removes every stored user and sets
		// numUsers to 0.
		if (TextUtils.isEmpty(updatedUsersJson))
		{
			updatedUsersJson = "[]";
		}

		try
		{
			JSONArray usersArray = new JSONArray(updatedUsersJson);

			// Remember which of the previous users were active so their active state carries over
			SettingsBatchEditor editor = new SettingsBatchEditor(this, store);
			Set<String> activeUsers = new HashSet<>();

			int previousNumberOfUsers = store.getInteger("numUsers");
			// Every old key is staged for removal first. A removal marks its key as changed in the
			// batch, so a later set of the same key is staged even when the new value equals the
			// stored one.
			editor.removeSetting("numUsers");
			
			for (int u=0; u<previousNumberOfUsers; u++)
			{
				String userId = store.getString("id" + u);

				if (store.getBoolean("currentlyActive" + userId))
				{
					activeUsers.add(userId);
				}
				
				editor.removeSetting("id" + u);
				editor.removeSetting("name" + userId);
				editor.removeSetting("avatarId" + userId);
				editor.removeSetting("collectsData" + userId);
				editor.removeSetting("currentlyActive" + userId);
			}

			editor.setInteger("numUsers", usersArray.length());

			for (int u=0; u<usersArray.length(); u++)
			{
				JSONObject userJson = usersArray.getJSONObject(u);

				String id = userJson.getString("id");
				boolean collectsData = userJson.getBoolean("collectsData");

				editor.setString("id" + u, id);
				editor.setString("name" + id, userJson.getString("name"));
				editor.setInteger("avatarId" + id, userJson.getInt("avatarId"));
				editor.setBoolean("collectsData" + id, collectsData);

				// Make currently active if the user was previously active and the user currently has data collection enabled
				boolean currentlyActive = activeUsers.contains(id) && collectsData;

				editor.setBoolean("currentlyActive" + id, currentlyActive);
			}

			// If parsing fails partway through, control jumps to the catch before this line, so
			// this method commits none of the staged changes.
			editor.commitChanges();
			
			SharedModeController.getInstance().refreshLocalService(context);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    @Override
    public void postSettingsChangedEvent(Set<String> changedKeys)
    {
        for (String key : changedKeys)
        {
            // Only keys outside the currentlyActive prefix count, and one broadcast is sent
            // however many of them changed. For example, {"currentlyActive7"} alone sends nothing,
            // while adding "name7" sends one.
            if (!key.startsWith("currentlyActive"))
            {
				context.sendBroadcast(new Intent("ACTION_USER_LIST_UPDATED"));
                break;
            }
        }
    }
}
