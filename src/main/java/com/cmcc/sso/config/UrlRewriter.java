package com.cmcc.sso.config;

import android.content.Context;

import com.cmcc.sso.util.PrefsStore;

public final class UrlRewriter {
  // The SSO server's URL is a setting of the app that hosts the library.
  public static final String BASE_URL_KEY = "baseUrl";

  public static String getBaseUrl(Context context) {
    return PrefsStore.getString(context, BASE_URL_KEY, null);
  }

  // Requests go over TLS, so an http:// URL is turned into https://.
  public static String rewrite(String url) {
    if (url != null && url.startsWith("http://")) {
      return "https://" + url.substring("http://".length());
    }
    return url;
  }
}
