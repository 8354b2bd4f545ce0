/*
 * Shapes Robolectric's shadow services so that DeviceUtils reads a chosen network and a chosen set
 * of SIMs. network() controls both the Wi-Fi entry and the active network, and sims() controls the
 * subscriber ids, the subscription list and the default data subscription. The two calls are
 * independent and can be made in either order.
 */
package com.cmcc.sso;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** Sets the Robolectric device's network and SIMs, as the tests and the example need them. */
public final class DeviceSetup {
  /** Connects a network of this ConnectivityManager type; -1 leaves none connected. */
  public static void network(Context context, int type) {
    ShadowConnectivityManager connectivity =
        shadowOf(context.getSystemService(ConnectivityManager.class));
    // The Wi-Fi entry is connected only when Wi-Fi is the chosen type, so isWifiConnected agrees
    // with the active network.
    boolean wifi = type == ConnectivityManager.TYPE_WIFI;
    connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
        wifi ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, wifi));
    // A null active network makes DeviceUtils.getNetworkType return 1.
    connectivity.setActiveNetworkInfo(type < 0 ? null
        : ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, 0, true, true));
  }

  /** A ready SIM a slot with these IMSIs; the first one is the current SIM, with mobile data. */
  public static void sims(Context context, String... imsis) {
    TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
    shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
    // The default manager answers getImsi, and also getImsis when there is only one SIM.
    shadowOf(telephony).setSubscriberId(imsis[0]);
    SubscriptionInfo[] infos = new SubscriptionInfo[imsis.length];
    for (int i = 0; i < imsis.length; i++) {
      // Subscription ids start at 1 and slots start at 0, so two IMSIs give id 1 in slot 0 and id
      // 2 in slot 1.
      infos[i] = SubscriptionInfoBuilder.newBuilder().setId(i + 1).setSimSlotIndex(i)
          .buildSubscriptionInfo();
      TelephonyManager slot = Shadow.newInstanceOf(TelephonyManager.class);
      shadowOf(slot).setSubscriberId(imsis[i]);
      // getImsis resolves each subscription through createForSubscriptionId, so this per-id
      // manager supplies that SIM's IMSI.
      shadowOf(telephony).setTelephonyManagerForSubscriptionId(i + 1, slot);
    }
    shadowOf(context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(infos);
    // Subscription 1 sits in slot 0, so with two SIMs getDefaultSimId returns 0 + 1 = 1.
    ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
  }
}
