/*
 * Checks that JsonFilter.removeKeys treats a dotted key as a path. "device.id" removes id only
 * inside the device object and leaves user.id and the top-level id. The expected string relies on
 * the object keeping key order.
 */
package com.quavatix.usagemonitor.android.utils;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonFilterTest {

    @Test
    public void dottedKeyIsRemovedUnderItsOwnParentOnly() throws Exception {
        JSONObject payload = new JSONObject("{\"device\":{\"id\":\"d1\",\"model\":\"X\"},\"user\":{\"id\":\"u1\"},\"id\":\"p1\"}");

        JsonFilter.removeKeys(payload, new String[] {"device.id"});

        assertEquals("{\"device\":{\"model\":\"X\"},\"user\":{\"id\":\"u1\"},\"id\":\"p1\"}", payload.toString());
    }
}
