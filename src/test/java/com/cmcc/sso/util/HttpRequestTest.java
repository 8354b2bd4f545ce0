/*
 * Sends GETs with HttpRequest to a local server on its plain and TLS ports. Each test checks which
 * response headers, or null, reach the HttpCallback. get() waits for the callback through a
 * CompletableFuture. The last test also checks that a request thread ends without an uncaught
 * exception after it reports a malformed URL.
 */
package com.cmcc.sso.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cmcc.sso.server.SsoServerStandIn;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
  private SsoServerStandIn server;

  @Before
  public void startServer() throws Exception {
    server = new SsoServerStandIn();
  }

  @After
  public void stopServer() throws Exception {
    server.close();
  }

  /**
   * The values travel as request headers, and the server's answer comes back as the
   * response-header map.
   */
  private static Map get(String url, boolean https) throws Exception {
    Map<String, String> headers = new HashMap<>();
    headers.put("type", "LT");
    headers.put("action", "query");
    headers.put("btid", "b1");
    headers.put("sqn", "5");
    CompletableFuture<Map> result = new CompletableFuture<>();
    HttpRequest request = new HttpRequest(url, headers, result::complete);
    if (https) {
      request.requestHttps(null);
    } else {
      request.requestHttp(null);
    }
    return result.get(30, TimeUnit.SECONDS);
  }

  @Test
  public void httpGetHandsOnTheResponseHeaders() throws Exception {
    assertEquals("103000", get("http://127.0.0.1:" + server.plainPort() + "/", false)
        .get("resultCode"));
  }

  @Test
  public void httpsGetTrustsTheBundledCertificate() throws Exception {
    assertEquals("103000", get("https://127.0.0.1:" + server.tlsPort() + "/", true)
        .get("resultCode"));
    assertEquals("103000", get("http://127.0.0.1:" + server.tlsPort() + "/", true)
        .get("resultCode"));
  }

  @Test
  public void aFailedRequestGivesNull() throws Exception {
    int port;
    // The port is released when try-with-resources closes the socket, so connecting to it fails
    // and the callback gets null.
    try (ServerSocket closed = new ServerSocket(0)) {
      port = closed.getLocalPort();
    }
    assertNull(get("http://127.0.0.1:" + port + "/", false));
  }

  @Test
  public void aMalformedUrlGivesNullAndEndsTheRequestThread() throws Exception {
    for (boolean https : new boolean[] {false, true}) {
      List<Throwable> uncaught = new CopyOnWriteArrayList<>();
      CompletableFuture<Thread> thread = new CompletableFuture<>();
      List<Map> results = new CopyOnWriteArrayList<>();
      HttpRequest request = new HttpRequest("no url", new HashMap(), result -> {
        results.add(result);
        // The handler is set from inside the callback, so it catches only exceptions thrown after
        // the result was delivered.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        thread.complete(Thread.currentThread());
      });
      if (https) {
        request.requestHttps(null);
      } else {
        request.requestHttp(null);
      }
      // join waits until the request thread has ended, so any late exception is recorded before
      // the assertions run.
      thread.get(30, TimeUnit.SECONDS).join();
      assertNull(results.get(0));
      assertTrue(uncaught.toString(), uncaught.isEmpty());
    }
  }
}
