package com.quavatix.usagemonitor.android.utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonFilter
{
    public static void removeKeys(JSONObject obj, String[] keys)
    {
        removeKeysRecursive((Object)obj, keys);
    }

    public static void removeKeysRecursive(Object currentObject, String[] keys)
    {
        if(currentObject == null)
            return;

        if(keys == null || keys.length <= 0)
            return;

        try
        {
            String nextKeysArr[];
            nextKeysArr = new String[keys.length];

            // Make a deep copy of the keys array since we are modifying this in the for loop
            // Not doing this causes problems after the first jsonObj is examined
            for(int n = 0; n < keys.length; n++) {
                nextKeysArr[n] = new String(keys[n]);
            }

            for(int n = 0; n < keys.length; n++)
            {
                String currentKey = keys[n];
                int delmPosition = currentKey.indexOf(".");
                if(currentObject instanceof JSONObject)
                {
                    if(delmPosition == -1)
                    {
                        ((JSONObject)currentObject).remove(currentKey);
                        nextKeysArr[n] = "";
                    }
                    else
                    {
                        nextKeysArr[n] = currentKey.substring(delmPosition+1);
                    }
                }
            }

            if (currentObject instanceof JSONObject)
            {
                Iterator<String> iter =  ((JSONObject)currentObject).keys();
                while (iter.hasNext())
                {
                    String currentKey = iter.next();
                    Object tempObj = ((JSONObject)currentObject).get(currentKey);
                    if((tempObj instanceof JSONObject) || (tempObj instanceof JSONArray))
                    {
                        // A dotted key goes on only into the child its prefix names
                        String childKeysArr[] = nextKeysArr.clone();
                        for(int n = 0; n < keys.length; n++) {
                            if(!keys[n].startsWith(currentKey + "."))
                                childKeysArr[n] = "";
                        }
                        removeKeysRecursive(tempObj, childKeysArr);
                    }
                }
            }
            else if(currentObject instanceof JSONArray)
            {
                JSONArray currentJSONArray = (JSONArray)currentObject;

                for(int n = 0; n < currentJSONArray.length(); n++)
                {
                    Object tempObj = currentJSONArray.get(n);
                    if((tempObj instanceof JSONObject) || (tempObj instanceof JSONArray))
                    {
                        removeKeysRecursive(tempObj, nextKeysArr);
                    }
                }
            }
        }
        catch(JSONException e)
        {
            return;
        }
    }
}
