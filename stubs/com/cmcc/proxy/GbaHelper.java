/*
 * Stand-in for GBA bootstrapping, which needs the SIM card and the operator's bootstrapping
 * server: neither can be had here. It bootstraps when the SIM is ready and its IMSI is a mobile
 * one, and records that in the app's preferences.
 */
package com.cmcc.proxy;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.cmcc.sso.util.OperatorHelper;
import com.cmcc.sso.util.PrefsStore;

public final class GbaHelper {
  private static final String BOOTSTRAP_TIME_KEY = "gbaBootstrapTime";

  public static void initGba(Context context) {
    TelephonyManager telephonyManager =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    if (TelephonyManager.SIM_STATE_READY == telephonyManager.getSimState()
        && OperatorHelper.isMobileImsi(DeviceUtils.getImsi(context))) {
      PrefsStore.putLong(context, BOOTSTRAP_TIME_KEY, System.currentTimeMillis());
    }
  }

  public static boolean isGbaAvailable(Context context) {
    return PrefsStore.getLong(context, BOOTSTRAP_TIME_KEY, 0L) > 0L;
  }
}
