/*
 * Stand-in for the SSO server's LT query endpoint, which can't be had here. It listens on free
 * loopback ports, over TLS with the key in stubs/sso-server.p12 (the library's bundled
 * certificate is this key's) and over plain HTTP. For each GET it answers 200 with a resultCode
 * header: 103000 when the headers carry type LT, action query, a btid and an sqn above 0, else
 * 102203. The response is written on the socket, so that the header keeps its name as written.
 */
package com.cmcc.sso.server;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SsoServerStandIn implements Closeable {
  private static final String KEY_STORE = "stubs/sso-server.p12";
  private static final char[] PASSWORD = "stand-in".toCharArray();

  private final ServerSocket plain;
  private final ServerSocket tls;

  public SsoServerStandIn() throws Exception {
    InetAddress loopback = InetAddress.getLoopbackAddress();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(KEY_STORE)) {
      keyStore.load(in, PASSWORD);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, PASSWORD);
    SSLContext sc = SSLContext.getInstance("TLS");
    sc.init(kmf.getKeyManagers(), null, null);
    plain = new ServerSocket(0, 50, loopback);
    tls = sc.getServerSocketFactory().createServerSocket(0, 50, loopback);
    serve(plain);
    serve(tls);
  }

  public int plainPort() {
    return plain.getLocalPort();
  }

  public int tlsPort() {
    return tls.getLocalPort();
  }

  @Override
  public void close() throws IOException {
    plain.close();
    tls.close();
  }

  private static void serve(ServerSocket server) {
    Thread thread = new Thread(() -> {
      while (!server.isClosed()) {
        try (Socket socket = server.accept()) {
          answer(socket);
        } catch (IOException e) {
          // closed, or a client that went away
        }
      }
    });
    thread.setDaemon(true);
    thread.start();
  }

  private static void answer(Socket socket) throws IOException {
    BufferedReader reader = new BufferedReader(
        new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
    Map<String, String> headers = new HashMap<>();
    String line = reader.readLine();
    while ((line = reader.readLine()) != null && !line.isEmpty()) {
      int colon = line.indexOf(':');
      if (colon > 0) {
        headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
            line.substring(colon + 1).trim());
      }
    }
    String resultCode = isLtQuery(headers) ? "103000" : "102203";
    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nresultCode: " + resultCode
        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
        .getBytes(StandardCharsets.ISO_8859_1));
  }

  private static boolean isLtQuery(Map<String, String> headers) {
    String btid = headers.get("btid");
    if (!"LT".equals(headers.get("type")) || !"query".equals(headers.get("action"))
        || btid == null || btid.isEmpty()) {
      return false;
    }
    try {
      return Long.parseLong(headers.get("sqn")) > 0;
    } catch (NumberFormatException e) {
      return false;
    }
  }
}
