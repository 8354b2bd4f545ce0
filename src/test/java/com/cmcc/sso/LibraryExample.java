/*
 * Runs the library from start to end on a Robolectric device and prints what it returns. The SSO
 * base URL points at a local TLS server, and the device gets one SIM on mobile data. The example
 * then asks for the login channel, fills the account cache, reads keys and sequence numbers back,
 * and sends an LT query. The server stays open until the query's result code arrives.
 */
package com.cmcc.sso;

import android.content.Context;
import android.net.ConnectivityManager;

import com.cmcc.sso.auth.AuthCache;
import com.cmcc.sso.auth.KeyHandlerNative;
import com.cmcc.sso.auth.LtQueryRequest;
import com.cmcc.sso.config.UrlRewriter;
import com.cmcc.sso.server.SsoServerStandIn;
import com.cmcc.sso.util.OperatorHelper;
import com.cmcc.sso.util.PrefsStore;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library as an app uses it, on Robolectric's device with a ready mobile SIM on mobile data
 * and the stand-in SSO server: prints what the library returns. Run: mvn test -Dtest=LibraryExample
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
  @Test
  public void run() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // try-with-resources closes the server even when a step throws.
    try (SsoServerStandIn server = new SsoServerStandIn()) {
      // UrlRewriter.getBaseUrl reads this preference, so requests go to the local TLS port under
      // /lt.
      PrefsStore.putString(context, UrlRewriter.BASE_URL_KEY,
          "https://127.0.0.1:" + server.tlsPort() + "/lt");
      DeviceSetup.sims(context, "460001234567890");
      DeviceSetup.network(context, ConnectivityManager.TYPE_MOBILE);

      // The channel is asked for twice because the answer can change after the first call.
      // AuthCacheTest expects "wap" and then "gba" on a mobile SIM when GBA is enabled.
      System.out.println("login channel: " + AuthCache.getAuthType(context));
      System.out.println("login channel after GBA bootstrapping: "
          + AuthCache.getAuthType(context));

      // Two accounts are set up: a master phone account on sim id 0 and a non-master email
      // account. updateUserIds links each passid to its msisdn or email and to an operator.
      AuthCache.updateUserInfo(context, "13800000000", "p1001", true, 0, "gba");
      AuthCache.updateUserIds(context, "p1001", "13800000000", "", "CMCC");
      AuthCache.updateUserInfo(context, "user@example.com", "p1002", false, 0, "up");
      AuthCache.updateUserIds(context, "p1002", "", "user@example.com", "CMCC");
      KeyHandlerNative.putBtid("13800000000", "p1001", "btid-1001");
      KeyHandlerNative.putBtid("user@example.com", "p1002", "btid-1002");
      AuthCache.setLastUsername(context, "user@example.com");
      System.out.println("accounts: " + AuthCache.getUsernameJson(context));
      System.out.println("last user: " + AuthCache.getLastUser(context));
      System.out.println("master user: " + AuthCache.getMasterUser(context));
      System.out.println("passid of 13800000000: " + AuthCache.getPassid(context, "13800000000"));

      // AuthCacheTest shows that the sqn stored here is also what getLastUpdateTime returns for
      // the name.
      AuthCache.saveBtidSqn(context, "13800000000", 42);
      System.out.println("btid of 13800000000: "
          + AuthCache.readBtid(context, "13800000000", null, 0));
      // The sqn is looked up by passid with no name, and it comes back as a string.
      System.out.println("sqn of p1001: " + AuthCache.readSqn(context, null, "p1001", 0));
      System.out.println("operator type: " + new OperatorHelper(context).getOperatorType());

      // The ResultListener completes the future, and get is bounded at 30 seconds so a callback
      // that never arrives fails the run instead of hanging it.
      CompletableFuture<Integer> resultCode = new CompletableFuture<>();
      new LtQueryRequest(context, "p1001", "application/json", 0).send(resultCode::complete);
      System.out.println("LT query of the master account: "
          + resultCode.get(30, TimeUnit.SECONDS));
    }
  }
}
