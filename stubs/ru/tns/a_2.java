/*
 * Stand-in for the outside Russian audience counter SDK (package ru.tns, not served), with only
 * the members TnsSdkWrapper calls: a() gives the counter, a(Context) starts it, a(Context, id)
 * syncs the panel client id with it. It keeps that state in memory and sends nothing.
 */
package ru.tns;

import android.content.Context;

public class a_2 {
    private static a_2 instance;

    private Context context;
    private String syncedId;

    public static synchronized a_2 a() {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    public synchronized void a(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized void a(Context context, String id) {
        if (this.context == null) {
            a(context);
        }
        this.syncedId = id;
    }
}
