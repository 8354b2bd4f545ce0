/*
 * Sends LtQueryRequest to a local TLS server and checks the result code that the listener
 * receives. Before each test the base URL preference points at the server's TLS port under /lt,
 * and the server is closed afterwards. query() turns the asynchronous listener into a blocking
 * call.
 */
package com.cmcc.sso.auth;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.cmcc.sso.config.UrlRewriter;
import com.cmcc.sso.server.SsoServerStandIn;
import com.cmcc.sso.util.PrefsStore;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LtQueryRequestTest {
  private final Context context = RuntimeEnvironment.getApplication();
  private SsoServerStandIn server;

  @Before
  public void startServer() throws Exception {
    KeyHandlerNative.a();
    server = new SsoServerStandIn();
    // Every test gets a fresh server, and the URL is stored before any request reads it.
    PrefsStore.putString(context, UrlRewriter.BASE_URL_KEY,
        "https://127.0.0.1:" + server.tlsPort() + "/lt");
  }

  @After
  public void stopServer() throws Exception {
    server.close();
  }

  private int query(String passid) throws Exception {
    CompletableFuture<Integer> resultCode = new CompletableFuture<>();
    new LtQueryRequest(context, passid, "application/json", 0).send(resultCode::complete);
    // Waits at most 30 seconds, so a listener that is never called fails the test instead of
    // hanging it.
    return resultCode.get(30, TimeUnit.SECONDS);
  }

  @Test
  public void queriesTheServerWithTheAccountsBtidAndSqn() throws Exception {
    KeyHandlerNative.putBtid("13800000000", "p1", "b1");
    AuthCache.updateUserInfo(context, "13800000000", "p1", true, 0, "sms");
    AuthCache.updateUserIds(context, "p1", "13800000000", "", "CMCC");
    AuthCache.saveBtidSqn(context, "13800000000", 7);
    assertEquals(103000, query("p1"));
  }

  @Test
  public void anAccountWithoutABtidIsRefused() throws Exception {
    AuthCache.updateUserIds(context, "p2", "13900000000", "", "CMCC");
    assertEquals(102203, query("p2"));
  }

  @Test
  public void noAnswerGives102222() throws Exception {
    try (ServerSocket closed = new ServerSocket(0)) {
      PrefsStore.putString(context, UrlRewriter.BASE_URL_KEY,
          "https://127.0.0.1:" + closed.getLocalPort() + "/lt");
    }
    assertEquals(102222, query("p1"));
  }
}
