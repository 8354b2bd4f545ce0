package com.cmcc.proxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.cmcc.sso.util.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Reads the device's network and SIM state.
 */
public final class DeviceUtils {
  /*
   * 1: no network connected; 2: Wi-Fi; 3: another connected type; 4: mobile data
   */
  public static int getNetworkType(Context context) {
    // A network that exists but is still connecting also counts as none and gives 1.
    NetworkInfo info = connectivity(context).getActiveNetworkInfo();
    if (info == null || !info.isConnected()) {
      return 1;
    } else if (ConnectivityManager.TYPE_WIFI == info.getType()) {
      return 2;
    } else if (ConnectivityManager.TYPE_MOBILE == info.getType()) {
      return 4;
    }
    // Any connected type other than Wi-Fi and mobile gives 3.
    return 3;
  }

  /**
   * Asks about the Wi-Fi network itself, not the active one, so this can be true while
   * getNetworkType reports another type.
   */
  public static boolean isWifiConnected(Context context) {
    NetworkInfo info = connectivity(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    return info != null && info.isConnected();
  }

  /*
   * IMSI of the current SIM, null when it can't be read
   */
  public static String getImsi(Context context) {
    try {
      return telephony(context).getSubscriberId();
    } catch (Exception e) {
      Logger.logWarn(e.getClass().getName());
      return null;
    }
  }

  /*
   * IMSIs of the active SIMs in slot order, joined by ","; throws SecurityException without
   * READ_PHONE_STATE
   */
  public static String getImsis(Context context) {
    List<SubscriptionInfo> subs = activeSubscriptions(context);
    TelephonyManager telephonyManager = telephony(context);
    // With fewer than two active SIMs, the default manager's IMSI is returned alone, with no
    // comma; it can be null.
    if (subs.size() < 2) {
      return telephonyManager.getSubscriberId();
    }
    // Sorting by slot gives the same order whatever order the system lists the SIMs in. The list
    // is a copy, so the sort leaves the system's list alone.
    subs.sort(Comparator.comparingInt(SubscriptionInfo::getSimSlotIndex));
    StringBuilder imsis = new StringBuilder();
    for (SubscriptionInfo info : subs) {
      if (imsis.length() > 0) {
        imsis.append(',');
      }
      // A null IMSI is appended as the text "null".
      imsis.append(telephonyManager.createForSubscriptionId(info.getSubscriptionId())
          .getSubscriberId());
    }
    return imsis.toString();
  }

  /*
   * getImsis, or null when the IMSIs can't be read
   */
  public static String getImsiList(Context context) {
    try {
      return getImsis(context);
    } catch (SecurityException e) {
      Logger.logWarn(e.getClass().getName());
      return null;
    }
  }

  /*
   * slot of the default data SIM as accounts number it: 0 on a one-SIM device, 1 or 2 for the
   * first or second of two, -1 when unknown
   */
  public static int getDefaultSimId(Context context) {
    try {
      List<SubscriptionInfo> subs = activeSubscriptions(context);
      // One SIM or none counts as slot 0, whatever its real index.
      if (subs.size() < 2) {
        return 0;
      }
      int dataSubId = SubscriptionManager.getDefaultDataSubscriptionId();
      for (SubscriptionInfo info : subs) {
        if (info.getSubscriptionId() == dataSubId) {
          // Slot indexes start at 0 and accounts number from 1: slot 0 gives 1, slot 1 gives 2.
          return info.getSimSlotIndex() + 1;
        }
      }
      // The default data subscription is not among the active ones, for example when none is set.
      return -1;
    } catch (SecurityException e) {
      Logger.logWarn(e.getClass().getName());
      return -1;
    }
  }

  /**
   * Null is ignored, and a failure to close is only logged by class name, so this can be called
   * from finally blocks.
   */
  public static void close(AutoCloseable closeable) {
    if (closeable != null) {
      try {
        closeable.close();
      } catch (Exception e) {
        Logger.logWarn(e.getClass().getName());
      }
    }
  }

  private static List<SubscriptionInfo> activeSubscriptions(Context context) {
    List<SubscriptionInfo> subs =
        SubscriptionManager.from(context).getActiveSubscriptionInfoList();
    // Always a fresh, modifiable list, empty when the system gives null, so callers may sort it.
    return subs == null ? new ArrayList<SubscriptionInfo>() : new ArrayList<>(subs);
  }

  private static ConnectivityManager connectivity(Context context) {
    return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
  }

  private static TelephonyManager telephony(Context context) {
    return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
  }
}
