package com.quavatix.usagemonitor.android.utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtualDate {
    private Date virtualTime; // the one the virtual clock came up with
    private Date deviceTime; // the one that the system clock came up with
    private long deviceUptime = -1;
    private long eventCounter;
    private long globalEventCounter = -1;
    private boolean cloned;

    public VirtualDate(Date virtualTime, Date deviceTime, long eventCounter, boolean cloned) {
        this.virtualTime = virtualTime;
        this.deviceTime = deviceTime;
        this.eventCounter = eventCounter;
        this.cloned = cloned;
    }

    public VirtualDate(Date virtualTime,
                       Date deviceTime,
                       long deviceUptime,
                       long eventCounter,
                       long globalEventCounter,
                       boolean cloned) {
        this(virtualTime, deviceTime, eventCounter, cloned);
        this.deviceUptime = deviceUptime;
        this.globalEventCounter = globalEventCounter;
    }

    public Date getVirtualTime() {
        return virtualTime;
    }

    public Date getDeviceTime() {
        return deviceTime;
    }

    public long getDeviceUptime() {
        return deviceUptime;
    }

    public long getEventCounter() {
        return eventCounter;
    }

    public long getGlobalEventCounter() {
        return globalEventCounter;
    }

    public boolean getCloned() {
        return cloned;
    }

    public void appendToJson(JSONObject obj, String key) {
        try {
            String vtStr = DateFormatter.formatTimestamp(virtualTime);
            String dtStr = DateFormatter.formatTimestamp(deviceTime);

            obj.put(key, dtStr);
            JSONObject bundle = new JSONObject();
            bundle.put("vt", vtStr);
            bundle.put("dt", dtStr);
            if (deviceUptime != -1) {
                bundle.put("up", deviceUptime);
            }
            bundle.put("ec", eventCounter);
            if (globalEventCounter != -1) {
                bundle.put("gec", globalEventCounter);
            }
            bundle.put("cloned", cloned);

            obj.put(key + "Bundle", bundle); // this will overwrite any existing one
        } catch (JSONException e) {
            RMLog.logE(e.toString());
        }
    }

    public JSONObject serialiseToJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("vt", virtualTime.getTime());
        obj.put("dt", deviceTime.getTime());
        obj.put("up", deviceUptime);
        obj.put("ec", eventCounter);
        obj.put("gec", globalEventCounter);
        obj.put("cloned", cloned);
        return obj;
    }

    public static VirtualDate createFromJson(JSONObject obj) throws JSONException {
        long vt = obj.getLong("vt");
        long dt = obj.getLong("dt");
        long up = obj.getLong("up");
        long ec = obj.getLong("ec");
        long gec = obj.getLong("gec");
        boolean cloned = obj.getBoolean("cloned");

        return new VirtualDate(new Date(vt), new Date(dt), up, ec, gec, cloned);
    }


}
