package com.cmcc.sso.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class PathEncoder {
  /*
   * URL-encodes (UTF-8) each segment between the '/', so a plain path comes back unchanged
   */
  public static String encode(String path) {
    StringBuilder result = new StringBuilder();
    // The limit -1 keeps empty segments, so leading, trailing and doubled slashes survive: "a b/"
    // gives "a+b/".
    String[] segments = path.split("/", -1);
    try {
      for (int i = 0; i < segments.length; i++) {
        if (i > 0) {
          result.append('/');
        }
        result.append(URLEncoder.encode(segments[i], "UTF-8"));
      }
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
    return result.toString();
  }
}
