package com.cmcc.sso.auth;

import android.content.Context;

import com.cmcc.sso.util.HttpCallback;
import com.cmcc.sso.util.HttpRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * A request to the SSO server: its params, with type, action and Content-Type, go as the headers
 * of an HTTPS GET, and the server's answer comes back in the response headers.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class BaseRequest {
  // Gets the result code of a sent request.
  public interface ResultListener {
    void onResult(int resultCode);
  }

  protected Context context;
  protected Map params = new HashMap();
  private final String type;
  private final String url;
  private final String action;
  private final String contentType;
  // Replaced on each send; with none set, handleResultCode does nothing.
  private ResultListener listener = null;

  public BaseRequest(Context context, String type, String url, String action,
      String contentType) {
    this.context = context;
    this.type = type;
    this.url = url;
    this.action = action;
    this.contentType = contentType;
  }

  protected abstract void fillAuthParams();

  protected abstract boolean onLoginResponse(String result, String optBtid, long sqn,
      String msisdn, long expire, String encryptedPackData, String passkey);

  // Gets the response headers, or an empty map when the request failed or timed out.
  protected abstract void handleResult(Map resultMap);

  protected void handleResultCode(int resultCode) {
    if (listener != null) {
      listener.onResult(resultCode);
    }
  }

  public void send(ResultListener listener) {
    this.listener = listener;
    // Params are filled before the copy below, so what fillAuthParams adds is sent.
    fillAuthParams();
    Map headers = new HashMap(params);
    // These three go in after the params, so they replace any param with the same name; params
    // itself is left unchanged.
    headers.put("type", type);
    headers.put("action", action);
    headers.put("Content-Type", contentType);
    new HttpRequest(url, headers, new HttpCallback() {
      @Override
      public void onResult(Map result) {
        // The null of a failed request becomes an empty map, so handleResult gets no null from
        // here.
        handleResult(result == null ? new HashMap() : result);
      }
    }).requestHttps(null);
  }
}
