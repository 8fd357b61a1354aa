/*
 * Collects account names broadcast by a companion app and exposes them as AccountRecord entries.
 * start clears earlier names and registers a receiver for the names. Given a positive period, it
 * also uses a Timer to start the companion's service repeatedly, but only while the companion's
 * permission is held. stop unregisters the receiver and cancels the timer. Received names pile up
 * until resetAccounts runs.
 */
package com.quavatix.usagemonitor.android.custom;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.quavatix.usagemonitor.android.UMSDK;
import com.quavatix.usagemonitor.android.monitors.person.AccountRecord;
import com.quavatix.usagemonitor.android.utils.PermissionChecker;
import com.quavatix.usagemonitor.android.utils.RMLog;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class HeadlessAppWrapper
{
  /**
   * resetAccounts replaces this list rather than clearing it, so a list returned earlier by
   * getAccounts keeps its contents. storeAccounts appends to whichever list is current.
   */
  private ArrayList<AccountRecord> accounts = new ArrayList<AccountRecord>();
  private Timer timer = null;
  private BroadcastReceiver headlessReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if(intent.hasExtra("Names"))
      {
        RMLog.logV("HeadlessAppWrapper received broadcast.");

        String [] names = intent.getStringArrayExtra("Names");
        storeAccounts(names);
      }
    }
  };

  private class HeadlessServiceTask extends TimerTask
  {
    @Override
    public void run()
    {
      // Each tick is skipped silently while the permission is missing, so the timer keeps running
      // but does nothing.
      if(PermissionChecker.instance.hasPermission(UMSDK.getApplicationContext(),
                                                  "jp.co.intage.analyzeme.headless"))
      {
        try
        {
          RMLog.logV("HeadlessAppWrapper calling headless service");
          Intent i = new Intent();
          i.setComponent(new ComponentName("jp.co.intage.analyzeme.plus",
                        "com.quavatix.intage.headless.HeadlessService"));

          UMSDK.getApplicationContext().startService(i);
        }
        catch (Exception e)
        {
          RMLog.logE("HeadlessAppWrapper exception " + e.getMessage());
        }
      }
    }
  }

  public synchronized void start(int headlessAppTimerSeconds)
  {
    resetAccounts();
    // Only a sender holding the companion's permission is heard.
    UMSDK.getApplicationContext().registerReceiver(headlessReceiver,
        new IntentFilter("UsageMonitorHeadless"), "jp.co.intage.analyzeme.headless", null);

    if(headlessAppTimerSeconds > 0)
    {
      timer = new Timer("HeadlessAppWrapper timer");
      // The period is given in seconds and converted to milliseconds, with the first run
      // immediate; for example, 300 runs the task every 300000 ms. A period of zero or less leaves
      // no timer, while the receiver stays registered.
      timer.schedule(new HeadlessServiceTask(), 0, headlessAppTimerSeconds * 1000);
    }
  }

  public synchronized void stop()
  {
    UMSDK.getApplicationContext().unregisterReceiver(headlessReceiver);

    if(timer != null)
    {
      timer.cancel();
    }
  }

  public synchronized ArrayList<AccountRecord> getAccounts()
  {
    return accounts;
  }

  public synchronized void resetAccounts()
  {
    accounts = new ArrayList<AccountRecord>();
  }

  private synchronized void storeAccounts(String[] names)
  {
    for(String name : names)
    {
      RMLog.logV("HeadlessAppWrapper received account name " + name);
      // Every name gets the fixed account type "google". Names repeated across broadcasts are
      // added again, not merged.
      AccountRecord account = new AccountRecord(name, "google");
      accounts.add(account);
    }
  }
}
