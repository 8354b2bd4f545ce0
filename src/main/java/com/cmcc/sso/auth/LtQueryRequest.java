/*
 * Builds the request through BaseRequest with the base URL from UrlRewriter. fillAuthParams adds
 * btid and sqn for one passid and SIM slot, and handleResult passes the numeric resultCode on to
 * handleResultCode.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.text.TextUtils;

import com.cmcc.sso.config.UrlRewriter;
import com.cmcc.sso.util.Logger;

import java.util.Map;

/**
 * Sends an "LT" "query" request carrying the btid and sqn of one account on one SIM slot.
 */
public final class LtQueryRequest extends BaseRequest {
  private int simId = -1;
  private String passid = null;

  public LtQueryRequest(final Context context, String passid, String contentType, int simId) {
    super(context, "LT", UrlRewriter.getBaseUrl(context), "query", contentType);
    this.passid = passid;
    this.simId = simId;
  }

  @Override
  protected void fillAuthParams() {
    String btid = KeyHandlerNative.c(context, passid);
    Logger.logDebug("native btid for clean sso: " + btid);
    // When no native btid exists, a master-phone passid is cleared, so readBtid uses the slot's
    // default entry. The cleared passid also drives the sqn lookups below.
    if (TextUtils.isEmpty(btid)) {
      // 删除单点登陆账号，不可删除主机位账号
      if (AuthCache.isMasterPhoneUser(context, passid)) {
        passid = null;
      }
      btid = AuthCache.readBtid(context, null, passid, simId);
    }
    params.put("btid", btid);
    long sqn = AuthCache.getLastUpdateTime(context, passid);
    // A non-positive stored time falls back to the sqn text stored with the btid. Text that does
    // not parse leaves -1.
    if (sqn <= 0) {
      final String sqnStr = AuthCache.readSqn(context, null, passid, simId);
      if (!TextUtils.isEmpty(sqnStr)) {
        sqn = -1;
        try {
          sqn = Long.valueOf(sqnStr);
        } catch (Exception e) {
        }
      }
    }
    params.put("sqn", sqn + "");
  }

  @Override
  protected boolean onLoginResponse(String result, String optBtid, long sqn, String msisdn,
      long expire, String encryptedPackData, String passkey) {
    return false;
  }

  @Override
  protected void handleResult(Map resultMap) {
    if (!resultMap.containsKey("resultCode")) {
      // A response without resultCode is reported as 102222.
      handleResultCode(102222);
      return;
    }
    int resultCode = Integer.parseInt((String) resultMap.get("resultCode"));
    Logger.logInfo("resultCode=" + resultCode);
    handleResultCode(resultCode);
  }
}
