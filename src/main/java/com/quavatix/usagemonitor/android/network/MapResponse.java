/*
 * Turns an HTTP response whose body is a flat JSON object into a map of string values. The
 * constructor asks parseMap to convert the body. It counts the response as a success only when the
 * status is 200 and conversion produced a map; otherwise the data is null.
 */
package com.quavatix.usagemonitor.android.network;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MapResponse {

    private final boolean success;
    public final boolean getSuccess() { return success; }

    private final Map<String, String> data;
    public final Map<String, String> getData() { return data; }

    MapResponse(HttpResponse response) {
        Map<String, String> map = parseMap(response);
        // Status 200 with an unparsable body, or a non-200 status with valid JSON, both give
        // success false and null data.
        success = (response.getStatusCode() == 200) && (map != null);
        data = success ? map : null;

    }

    private static Map<String, String> parseMap(HttpResponse response) {
        Map<String, String> result = null;
        try {
            JSONObject json = response.parseJson();
            if (json != null) {
                Iterator<String> iter = json.keys();
                // An empty object gives an empty map, not null. Values other than strings,
                // integers (int or long), floats, doubles and booleans (nested objects, arrays,
                // JSON null) are dropped silently.
                result = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // Numbers become their Java toString form, so 3 gives "3" and 2.5 gives "2.5";
                    // booleans give "true" or "false".
                    Object obj = json.get(key);
                    if (obj instanceof String) {
                        result.put(key, (String)json.get(key));
                    } else if (obj instanceof Integer) {
                        result.put(key, ((Integer)obj).toString());
                    } else if (obj instanceof Long) {
                        result.put(key, ((Long)obj).toString());
                    } else if (obj instanceof Float) {
                        result.put(key, ((Float)obj).toString());
                    } else if (obj instanceof Double) {
                        result.put(key, ((Double)obj).toString());
                    } else if (obj instanceof Boolean) {
                        result.put(key, ((Boolean)obj).toString());
                    }
                }
            }
        } catch (JSONException | ClassCastException ex) {
            // A parse failure yields null, which the constructor treats as an unsuccessful
            // response.
            result = null;
        }
        return result;
    }
}
