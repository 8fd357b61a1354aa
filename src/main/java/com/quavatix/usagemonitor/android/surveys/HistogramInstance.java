/*
 * Counts how often each answer string has been recorded under one histogram id, and saves the
 * whole histogram through HistogramFileStore after every increment. It round-trips through JSON
 * shaped as {"id": ..., "histogram": [{"answer": ..., "value": n}, ...]}, written by
 * serialiseToJson and read back by createFromJson.
 */
package com.quavatix.usagemonitor.android.surveys;

import com.quavatix.usagemonitor.android.files.HistogramFileStore;
import com.quavatix.usagemonitor.android.utils.RMLog;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HistogramInstance
{
	private static String idKey = "id";
	private static String histogramKey = "histogram";
	private static String answerKey = "answer";
	private static String valueKey = "value";

	private String id;

	// Currently only works with a single level of integer values
	private HashMap<String, Integer> histogram;


	HistogramInstance(String id)
	{
		this.id = id;
		this.histogram = new HashMap<>();
	}

	private HistogramInstance(String id, HashMap<String, Integer> histogram)
	{
		this.id = id;
		this.histogram = histogram;
	}

	public static HistogramInstance createFromJson(String jsonString)
	{
		try
		{
			JSONTokener jsonTokener = new JSONTokener(jsonString);
			// A top-level value that is not a JSON object raises ClassCastException. That is
			// caught below like malformed JSON, so the caller gets null.
			JSONObject json = (JSONObject) jsonTokener.nextValue();

			String id = json.getString(idKey);
			JSONArray histogramJson = json.getJSONArray(histogramKey);

			HashMap<String, Integer> histogram = new HashMap<>(histogramJson.length());

			for (int i=0; i<histogramJson.length(); i++)
			{
				JSONObject histogramEntryJson = histogramJson.getJSONObject(i);

				String answer = histogramEntryJson.getString(answerKey);
				int value = histogramEntryJson.getInt(valueKey);

				// If an answer appears more than once, the value from its last entry is kept.
				histogram.put(answer, value);
			}

			RMLog.logV("HistogramInstance createFromJson "+id+" = " + histogram.toString());

			return new HistogramInstance(id, histogram);
		}
		catch (JSONException | ClassCastException e)
		{
			RMLog.logE("HistogramInstance createFromJson - exception "+e.getMessage());
			return null;
		}
	}

	public JSONObject serialiseToJson() throws JSONException
	{
		JSONArray histogramJson = new JSONArray();

		Set<String> keyRange = histogram.keySet();

		RMLog.logV("HistogramInstance serialiseToJson "+id+" = " + histogram.toString());

		// Entries follow HashMap iteration order, not the order in which answers were first
		// counted.
		for (String key : keyRange)
		{
			JSONObject histogramEntryJson = new JSONObject();

			histogramEntryJson.put(answerKey, key);
			histogramEntryJson.put(valueKey, histogram.get(key).intValue());

			histogramJson.put(histogramEntryJson);
		}

		JSONObject histogramJsonContainer = new JSONObject();

		histogramJsonContainer.put(idKey, id);
		histogramJsonContainer.put(histogramKey, histogramJson);

		return histogramJsonContainer;
	}

	public String getId()
	{
		return id;
	}

	/**
	 * An answer never seen counts as 0, so its first increment stores 1.
	 */
	int getCount(String answer)
	{
		if (histogram.containsKey(answer))
		{
			return histogram.get(answer).intValue();
		}

		return 0;
	}

	void increment(String answer)
	{
		int currentCount = getCount(answer);
		histogram.put(answer, currentCount+1);
		// Every increment rewrites the stored histogram.
		saveToFile();
	}

	String describe()
	{
		return id+" = "+histogram.toString();
	}

	private void saveToFile()
	{
		HistogramFileStore fileStore = new HistogramFileStore();
		fileStore.saveHistogram(this);
	}
}
