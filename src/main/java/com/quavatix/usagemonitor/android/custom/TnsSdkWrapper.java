/*
 * Passes calls through to a third-party library: initialise forwards the context, and performSync
 * forwards it only when a client id is set in passive settings.
 */
package com.quavatix.usagemonitor.android.custom;

import android.content.Context;
import android.text.TextUtils;

import com.quavatix.usagemonitor.android.settings.PassiveSettings;

public class TnsSdkWrapper
{
  public static void initialise(Context context)
  {
    ru.tns.a_2.a().a(context);
  }

  public static void performSync(Context context) {
      String clientId = PassiveSettings.getInstance().getString("clientId");

      if (!TextUtils.isEmpty(clientId)) {
          ru.tns.a_2.a().a(context, clientId);
      }
  }
}
