package com.quavatix.usagemonitor.android.settings;

import java.util.HashSet;
import java.util.Set;

/**
 * Batches writes to one store. A set call that matches the current value is skipped, unless the
 * key already has a change staged in this batch, so a commit writes and notifies only when at
 * least one key really differs.
 */
public class SettingsBatchEditor
{
	private final BaseSettings settings;
	private final SettingsWriteBatch editor;
	
	private Set<String> changedKeys;
	
	public SettingsBatchEditor(BaseSettings settings, PersistentStore preferences)
	{
		changedKeys = new HashSet<String>();
		this.settings = settings;
		
		editor = new SettingsWriteBatch(preferences);
	}

	public void setBoolean(String key, Boolean value)
	{
		if (changedKeys.contains(key) || !(settings.getBoolean(key).equals(value)))
		{
			changedKeys.add(key);
			editor.putBoolean(key, value);
		}
	}

	public void setInteger(String key, Integer value)
	{
		if (changedKeys.contains(key) || !(settings.getInteger(key).equals(value)))
		{
			changedKeys.add(key);
			editor.putInteger(key, value);
		}
	}

	public void setLong(String key, Long value)
	{
		if (changedKeys.contains(key) || !(settings.getLong(key).equals(value)))
		{
			changedKeys.add(key);
			editor.putLong(key, value);
		}
	}

	public void setString(String key, String value)
	{
		String currentValue = settings.getString(key);

		// A missing current value always counts as a change, even when the new value is also null.
		if ((currentValue == null) || changedKeys.contains(key) || (!currentValue.equals(value)))
		{
			changedKeys.add(key);
			editor.putString(key, value);
		}
	}
	
	public void removeSetting(String key)
	{
		if (settings.exists(key))
		{
			changedKeys.add(key);
			editor.remove(key);
		}
	}
	
	public void commitChanges()
	{
		if (changedKeys.size() > 0)
		{
			editor.commit();
			settings.postSettingsChangedEvent(changedKeys);
		}
	}

	public void put(String key, String value)
	{
		setString(key, value);
	}

	public void put(String key, long value)
	{
		setLong(key, value);
	}

	public void remove(String key)
	{
		removeSetting(key);
	}

	public void commit()
	{
		commitChanges();
	}
}
