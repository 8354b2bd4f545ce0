/*
 * Stores the local account list, the mapping of passid to msisdn, email and operator, and
 * per-account btid and sqn values in PrefsStore entries, and picks an authentication type from
 * network and SIM state. Account records are a JSON array under "username". Each call parses that
 * array afresh, and each writer rewrites the whole string. Lookups that go through isUserValid
 * delete failing records from storage, so getters such as findUserByName, getMasterUser and
 * getLastUser can shrink the stored list. Btid entries are stored as "btid______sqn" under keys
 * built by btidKey, and readBtid and readSqn split that text at the last separator.
 */
package com.cmcc.sso.auth;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.cmcc.proxy.DeviceUtils;
import com.cmcc.proxy.GbaHelper;
import com.cmcc.sso.util.Logger;
import com.cmcc.sso.util.OperatorHelper;
import com.cmcc.sso.util.PrefsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类使用的缓存：
 * 
 * username: 本地账号列表，JSON数组，每个条目形如
 * {"username":"111","passid":"222","isMasterPhone":true,"simId":0,"logintype":"..."}
 * lastusername: 最近使用的账号的用户名
 * userids: passid、msisdn、email、operator 的对应关系
 * BTID_[passid或username]: 账号对应的btid及sqn
 */
@SuppressWarnings({
  "rawtypes", "unused", "unchecked"})
public final class AuthCache {

  // Read only by getAuthType. While it is false, GBA is skipped even when GbaHelper reports it
  // available.
  private static boolean gbaEnabled = true;

  // Tests the cases in a fixed order. Network type 1 gives "disabled". Next comes GBA, when
  // enabled and available. Then network type 4 with a mobile SIM gives "wap". Otherwise the SIM
  // counts as usable if its state is READY or an IMSI list can be read. A usable SIM with an
  // operator type other than -1 gives "wapInWifi" for a mobile SIM on Wi-Fi, else "datasms".
  // Everything else gives "mannal", the one type isAutoLogin treats as not automatic.
  public static String getAuthType(Context context) {
    if (1 == DeviceUtils.getNetworkType(context)) {
      Logger.logInfo("network disabled.");
      return "disabled";
    } else if (gbaEnabled && GbaHelper.isGbaAvailable(context)) {
      Logger.logInfo("gba type.");
      return "gba";
    } else {
      // GBA init is triggered whenever GBA was not chosen, including while it is disabled, before
      // the fallback types are tried.
      GbaHelper.initGba(context);
      boolean simUsable = false;
      if (isWapNetwork(context)) {
        Logger.logInfo("wap type.");
        return "wap";
      } else {
        TelephonyManager telephonyManager = (TelephonyManager)
            context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telephonyManager.getSimState();
        if (TelephonyManager.SIM_STATE_READY == simState) {
          simUsable = true;
        } else if (!TextUtils.isEmpty(DeviceUtils.getImsiList(context))) {
          simUsable = true;
        } else {
          simUsable = false;
        }
        // An operator type of -1 sends even a READY SIM to the "mannal" result.
        if (simUsable
            && new OperatorHelper(context).getOperatorType() != -1) {
          if (new OperatorHelper(context).isMobileSim() && DeviceUtils.isWifiConnected(context)) {
            Logger.logInfo("wap in wifi type.");
            return "wapInWifi";
          }
          Logger.logInfo("smshttp type.");
          return "datasms";
        } else {
          Logger.logInfo("UP type.");
          return "mannal";
        }
      }
    }
  }

  // Resets every account's sqn to 0 before wiping the list. The order matters because saveBtidSqn
  // looks up passid, simId and the master flag in the list that is emptied below. A parse error
  // stops the reset midway, but the list and the last username are still cleared.
  public static void clearAllUsers(Context context) {
    String usernameJsonStr = getUsernameJson(context);
    // With no stored list the method returns here, so the last username and the native call are
    // left untouched.
    if (TextUtils.isEmpty(usernameJsonStr)) {
      return;
    }
    try {
      JSONArray jsonArray = new JSONArray(usernameJsonStr);
      for (int i = 0; i < jsonArray.length(); ++i) {
        JSONObject jb = jsonArray.getJSONObject(i);
        String username = jb.optString("username");
        saveBtidSqn(context, username, 0);
      }
    } catch (JSONException e) {
      Logger.logWarn(e.getClass().getName());
    }
    setLastUsername(context, "");
    PrefsStore.putString(context, "username", "");
    // 尝试调用SO清除动态密钥
    KeyHandlerNative.a();
  }

  /**
   * 返回最近使用的账号，若该账号没有可用的动态密钥则返回 null
   */
  public static JSONObject getLastUser(Context context) {
    try {
      String usernameJsonStr = getUsernameJson(context);
      if (TextUtils.isEmpty(usernameJsonStr)) {
        // With no stored list, the stale last username is cleared and null is returned.
        setLastUsername(context, "");
      } else {
        String lastusername = PrefsStore.getString(context, "lastusername", null);
        JSONObject jo = null;
        if (!TextUtils.isEmpty(lastusername)) {
          // findUserByName returns only entries that pass isUserValid, so an invalid last user
          // falls back to the first entry.
          jo = findUserByName(context, lastusername);
        }
        if (jo == null) {
          JSONArray jsonArray = new JSONArray(usernameJsonStr);
          // On an empty array getJSONObject(0) throws JSONException, which is caught and gives
          // null. The first entry is validated next; if it fails, isUserValid removes it from
          // storage and null is returned.
          jo = jsonArray.getJSONObject(0);
        }
        if (isUserValid(context, jo)) {
          return jo;
        }
      }
    } catch (JSONException e) {
      Logger.logWarn(e.getClass().getName());
    }
    return null;
  }

  // Removes the entry with this passid, then resets sqn to 0 for the affected name. If the removed
  // name differs from the last username, that removed name is reset and the last username is kept.
  // If nothing was removed, or the removed name is the last username, the last username is cleared
  // and its old value is reset. Example: last "A", passid matching entry "B" resets "B". The entry
  // is already gone, so saveBtidSqn gets simId -1 and finds the passid only through userids. An
  // empty passid removes nothing and resets only the last username.
  public static void cleanLastUser(Context context, String passid) {
    String lastUsername = PrefsStore.getString(context, "lastusername", "");
    String username = lastUsername;
    if (!TextUtils.isEmpty(passid)) {
      username = removeUserByPassid(context, passid);
      if (TextUtils.isEmpty(username) || username.equals(lastUsername)) {
        setLastUsername(context, "");
        username = lastUsername;
      }
    }
    if (!TextUtils.isEmpty(username)) {
      saveBtidSqn(context, username, 0);
      KeyHandlerNative.a(context, username);
    }
  }

  // Returns the text before the last "______" separator, so "abc______42" gives "abc". A missing
  // value, or a separator at index 0 (empty btid), gives null.
  public static String readBtid(Context context, String uname, String pid, int simId) {
    String result = readBtidRaw(context, uname, pid, simId);
    Logger.logDebug("read btid, uname " + uname + ", passid " + pid + ", " + result);
    if (result != null && result.lastIndexOf("______") > 0) {
      return result.substring(0, result.lastIndexOf("______"));
    }
    return null;
  }

  // Resolves a missing passid from the username, reads the passid key, and if that is empty reads
  // the username key. When the passid is empty, btidKey gives the slot's default key instead. With
  // uname null, as in readSqn, the second read also falls back to that default key. A username
  // whose passid cannot be resolved skips lookup and returns null.
  private static String readBtidRaw(Context context, String uname, String pid, int simId) {
    if (TextUtils.isEmpty(pid)) {
      pid = getPassid(context, uname);
    }
    String result = null;
    if (!TextUtils.isEmpty(pid) || TextUtils.isEmpty(uname)) {
      String key = btidKey(pid, simId);
      result = PrefsStore.getString(context, key, null);
      if (TextUtils.isEmpty(result)) {
        key = btidKey(uname, simId);
        result = PrefsStore.getString(context, key, null);
      } else if (TextUtils.isEmpty(result)) {
        if (0 == simId && TextUtils.isEmpty(pid)) {
          String uid = null;
          key = btidKey(uid, -1);
          result = PrefsStore.getString(context, key, null);
          if (TextUtils.isEmpty(result)) {
            key = btidKey(uid, -1);
            result = PrefsStore.getString(context, key, null);
          }
        }
      }
    }
    return result;
  }

  // A non-empty name maps to "BTID_" plus the name and ignores simId, so one account shares a key
  // across slots. An empty name maps to a fixed default key. That key gets the suffix "_simId_N"
  // only when simId is 0 or more, so slot 1 ends in "_simId_1" and simId -1 gets the bare default
  // key.
  private static String btidKey(String username, int simId) {
    if (TextUtils.isEmpty(username)) {
      username = "BTID_" + "auto______login______accout______btid______key";
      if (simId >= 0) {
        username += "_simId_" + simId;
      }
    } else {
      username = "BTID_" + username;
    }
    return username;
  }

  /**
   * 获取SIM卡槽上SIM卡对应账号的btid.sqn，并写入缓存
   */
  public static void saveBtidSqn(Context context, String username, long sqn) {
    // Returns -1 when the name is not in the account list.
    int tempSimId = getSimIdForUser(context, username);
    String btid = KeyHandlerNative.c(context, username);
    Logger.logDebug("native btid for update btidsqn: " + btid);
    // For a master-phone user the nameless slot entry is updated too. If the native call gave
    // nothing, the btid already stored under that slot's default key is reused.
    if (isMasterPhoneUser(context, username)) {
      if (TextUtils.isEmpty(btid)) {
        btid = readBtid(context, null, null, tempSimId);
      }
      updateBtidCache(context, null, null, btid, sqn, tempSimId);
    }
    // A btid found for the master entry carries over to the per-user entry; otherwise the user's
    // own stored btid is reused.
    if (TextUtils.isEmpty(btid)) {
      btid = readBtid(context, username, null, tempSimId);
    }
    updateBtidCache(context, username, null, btid, sqn, tempSimId);

    // The sqn is also stored as a long under the bare passid and the bare username, which
    // getLastUpdateTime reads back.
    String passid = getPassid(context, username);
    PrefsStore.putLong(context, passid, sqn);
    PrefsStore.putLong(context, username, sqn);
  }

  // Writes "btid______sqn" under the passid key and the username key, then decides whether to also
  // write the simId -1 keys. That extra write is skipped when no IMSI list exists or tempSimId is
  // negative. Slot 0 with an IMSI list always writes it. For a higher slot with two IMSIs, both
  // non-mobile, it writes only if the current IMSI equals imsis[tempSimId - 1]. Example: "X,Y",
  // slot 2, current "Y" writes; current "X" skips. Non-empty names map to the same key for -1, so
  // the extra write only matters for empty names.
  public static void updateBtidCache(Context context, String username, String passid,
      String btid, long sqn, int tempSimId) {
    if (TextUtils.isEmpty(passid)) {
      passid = getPassid(context, username);
    }
    Logger.logDebug("update btid sqn : " + btid + "______" + sqn);
    PrefsStore.putString(context, btidKey(passid, tempSimId), btid + "______" + sqn);
    PrefsStore.putString(context, btidKey(username, tempSimId), btid + "______" + sqn);
    boolean writeDefaultKey = true;
    String imsiList = DeviceUtils.getImsiList(context);
    if (!TextUtils.isEmpty(imsiList) && tempSimId >= 0) {
      if (tempSimId != 0) {
        if (imsiList.contains(",")) {
          String[] imsis = imsiList.split(",");
          OperatorHelper operatorHelper = new OperatorHelper(context);
          // 存在两个非移动卡时，仅当前卡写入通用缓存
          if (!operatorHelper.isMobileImsi(imsis[0]) && !operatorHelper.isMobileImsi(imsis[1])) {
            String currentImsi = DeviceUtils.getImsi(context);
            // Slot N is compared with the Nth listed IMSI, so slot 1 checks imsis[0].
            if (TextUtils.isEmpty(currentImsi) || !currentImsi.equals(imsis[tempSimId - 1])) {
              writeDefaultKey = false;
            }
          }
        }
      }
    } else {
      writeDefaultKey = false;
    }
    if (writeDefaultKey) {
      PrefsStore.putString(context, btidKey(username, -1),
          btid + "______" + sqn);
      PrefsStore.putString(context, btidKey(passid, -1),
          btid + "______" + sqn);
    }
  }

  // Chooses between the longs saveBtidSqn stored under the passid and under the username, each 0
  // when absent. The passid value wins when it is positive and either not below the username value
  // or at least 5000 below it. Example: passid 10000 with username 12000 returns 12000, while
  // username 16000 returns 10000.
  public static long getLastUpdateTime(Context context, String username) {
    final String passid = getPassid(context, username);

    final long lastUpdateByPassid = PrefsStore.getLong(context, passid, 0L);
    long lastUpdateByUsername = PrefsStore.getLong(context, username, 0L);
    if (lastUpdateByPassid > 0L && (lastUpdateByUsername <= lastUpdateByPassid
        || lastUpdateByUsername - lastUpdateByPassid >= 5000L)) {
      lastUpdateByUsername = lastUpdateByPassid;
    }
    return lastUpdateByUsername;
  }

  public static void saveLastUpdateKsTime(Context context, String username) {
    // The key is the prefix joined directly to the username, so each account has its own
    // timestamp.
    PrefsStore.putLong(context, "lastUpdateKsTime" + username, System.currentTimeMillis());
  }

  public static long getLastUpdateKsTime(Context context, String username) {
    // Returns -1 when no timestamp was saved for this name.
    return PrefsStore.getLong(context, "lastUpdateKsTime" + username, -1);
  }

  // True when the name itself equals passid or its resolved passid does. An empty name gives
  // false. The parameter username is reused to hold the resolved passid.
  public static boolean isPassidMatch(Context context, String username, String passid) {
    boolean result = false;
    final String cacheUsername = username;
    Logger.logDebug("cacheUsername: " + username);
    Logger.logDebug("passid: " + passid);
    if (!TextUtils.isEmpty(cacheUsername)) {
      if (cacheUsername.equals(passid)) {
        result = true;
      } else {
        username = getPassid(context, cacheUsername);
        Logger.logDebug("cachePassid: " + username);

        if (!TextUtils.isEmpty(username)) {
          result = username.equals(passid);
        }
      }
    }
    return result;
  }

  // Checks the account list first through findUserByName, which may delete invalid entries. It
  // then checks the userids mapping, where the name may match passid, msisdn or email. The first
  // mapping that matches wins, even when its passid is empty, which returns null.
  public static String getPassid(Context context, String username) {
    if (TextUtils.isEmpty(username)) {
      return null;
    }

    { // 优先从userinfo表中查询是否存在有效账号
      JSONObject userInfo = findUserByName(context, username);
      if (userInfo != null) {
        Logger.logDebug("USER INFO: " + userInfo.toString());
        String passid = userInfo.optString("passid");
        if (!TextUtils.isEmpty(passid)) {
          return passid;
        }
      }
    }

    // 从用户信息列表中查询passid
    JSONArray jArray = getUserIds(context);
    for (int i = 0; i < jArray.length(); i++) {
      try {
        JSONObject tmp = (JSONObject) jArray.get(i);
        if (username.equals(tmp.opt("passid")) || username.equals(tmp.opt("msisdn"))
            || username.equals(tmp.opt("email"))) {
          String passid = (String) tmp.opt("passid");
          if (TextUtils.isEmpty(passid)) {
            passid = null;
          }
          return passid;
        }
      } catch (JSONException e) {
        Logger.logWarn(e.getClass().getName());
      }
    }
    return null;
  }

  // Works in two passes, and passid must be non-null because equals is called on it. First,
  // account entries whose username is this msisdn or email but which carry another passid are
  // blanked in place, not removed. Second, the userids entry with this passid receives the new
  // msisdn, email and operator. Other entries lose the same msisdn or email, so each value stays
  // on one passid. A new entry is appended when none matched.
  public static void updateUserIds(Context context, String passid, String msisdn, String email,
      String operator) {
    try {
      String usernameJson = PrefsStore.getString(context, "username", null);
      if (!TextUtils.isEmpty(usernameJson)) {
        JSONArray userArray = new JSONArray(usernameJson);
        for (int i = 0; i < userArray.length(); i++) {
          JSONObject jo = userArray.getJSONObject(i);
          String tmpName = jo.optString("username");
          if (!TextUtils.isEmpty(tmpName) && (tmpName.equals(msisdn) || tmpName.equals(email))
              && !passid.equals(jo.optString("passid"))) {
            Logger.logDebug("cache user info found, cleaning...");
            jo.put("passid", "");
            jo.put("username", "");
            jo.put("isMasterPhone", false);
            jo.put("simId", -1);
          }
        }
        // The account list is rewritten even when no entry was blanked.
        PrefsStore.putString(context, "username", userArray.toString());
      }
    } catch (JSONException e) {
      Logger.logWarn(e.getClass().getName());
    }
    JSONArray jArray = getUserIds(context);
    boolean fresh = true;
    for (int i = 0; i < jArray.length(); i++) {
      try {
        JSONObject tmp = (JSONObject) jArray.get(i);
        if (passid.equals(tmp.getString("passid"))) {
          tmp.put("msisdn", msisdn);
          tmp.put("email", email);
          tmp.put("operator", operator);
          fresh = false;
          Logger.logDebug("userids cache found, updating...");
          // Skips the clearing checks so the matched entry keeps the values just set.
          continue;
        }
        // Putting a null value drops the key in org.json, and getString on a missing key throws.
        // The catch then skips the rest of that entry's checks.
        if (!TextUtils.isEmpty(msisdn) && msisdn.equals(tmp.getString("msisdn"))) {
          Logger.logDebug("cache msisdn found, cleaning...");
          tmp.put("msisdn", "");
        }
        if (!TextUtils.isEmpty(email) && email.equals(tmp.getString("email"))) {
          Logger.logDebug("cache email found, cleaning...");
          tmp.put("email", "");
        }
      } catch (JSONException e) {
        Logger.logWarn(e.getClass().getName());
      }
    }
    if (fresh) {
      Logger.logDebug("userids cache not found, insert a new one");
      JSONObject tmp = new JSONObject();
      try {
        tmp.put("passid", passid);
        tmp.put("msisdn", msisdn);
        tmp.put("email", email);
        tmp.put("operator", operator);
      } catch (JSONException e) {
        Logger.logWarn(e.getClass().getName());
        // Returning here drops the second-pass edits too, since userids is written only at the
        // end.
        return;
      }
      jArray.put(tmp);
    }
    PrefsStore.putString(context, "userids", jArray.toString());
  }

  // Adds or updates the record for username. Presence is tested by searching the JSON for the
  // quoted name anywhere, so a name equal to another quoted value, such as a passid, goes to the
  // update branch. There only entries whose username field equals the name change, which can be
  // none. When isMasterPhone is true, other entries lose the master flag if their name contains
  // "@" or is not 11 characters long.
  public static void updateUserInfo(Context context, String username, String passid,
      boolean isMasterPhone, int simId, String logintype) {
    try {
      String usernameJson = PrefsStore.getString(context, "username", null);
      if (TextUtils.isEmpty(usernameJson)) {
        JSONObject jo = new JSONObject();
        jo.put("username", username);
        jo.put("passid", passid);
        jo.put("isMasterPhone", isMasterPhone);
        jo.put("simId", simId);
        jo.put("logintype", logintype);
        JSONArray jArray = new JSONArray();
        jArray.put(jo);
        Logger.logDebug("AFTER UPDATE USER INFO: " + jArray.toString());
        PrefsStore.putString(context, "username", jArray.toString());
      } else if (usernameJson.indexOf("\"" + username + "\"") == -1) {
        JSONArray jArray = new JSONArray(usernameJson);
        JSONObject jo = new JSONObject();
        jo.put("username", username);
        jo.put("passid", passid);
        jo.put("isMasterPhone", isMasterPhone);
        jo.put("simId", simId);
        jo.put("logintype", logintype);
        jArray.put(jo);
        Logger.logDebug("AFTER UPDATE USER INFO: " + jArray.toString());
        PrefsStore.putString(context, "username", jArray.toString());
      } else {
        JSONArray jArray = new JSONArray(usernameJson);
        Logger.logDebug("BEFORE UPDATE USER INFO: " + jArray.toString());
        for (int i = 0; i < jArray.length(); ++i) {
          JSONObject jb = jArray.getJSONObject(i);
          String temp = jb.optString("username");
          if (username.equals(temp)) {
            jb.put("username", username);
            jb.put("passid", passid);
            jb.put("isMasterPhone", isMasterPhone);
            jb.put("simId", simId);
            jb.put("logintype", logintype);
          }
        }
        Logger.logDebug("AFTER UPDATE USER INFO: " + jArray.toString());
        PrefsStore.putString(context, "username", jArray.toString());
      }
      if (isMasterPhone) {
        // Re-reads the list just written so the master-flag pass sees the new record.
        usernameJson = PrefsStore.getString(context, "username", null);
        JSONArray jArray = null;
        if (!TextUtils.isEmpty(usernameJson)) {
          jArray = new JSONArray(usernameJson);
        }
        if (jArray != null && jArray.length() > 0) {
          for (int i = 0; i < jArray.length(); i++) {
            JSONObject jo = jArray.getJSONObject(i);
            String temp = jo.optString("username");
            if (!username.equals(temp) && (temp.contains("@") || temp.length() != 11)) {
              jo.put("isMasterPhone", false);
            }
          }
        }
        if (jArray == null) {
          jArray = new JSONArray();
        }
        PrefsStore.putString(context, "username", jArray.toString());
      }
    } catch (JSONException e) {
      Logger.logWarn(e.getClass().getName());
    }
  }

  // Scans valid master-phone entries for the default SIM slot; a negative slot lets every entry
  // count. It returns the first entry on the slot whose name is empty, or is 11 characters without
  // "@". Failing that it returns the last other entry on the slot. If no entry is on the slot, it
  // returns the first master entry.
  public static JSONObject getMasterUser(Context context) {
    JSONObject result = null;
    JSONArray jsonArray = getMasterPhoneUsers(context);
    int simId = DeviceUtils.getDefaultSimId(context);
    if (jsonArray != null) {
      for (int i = 0; i < jsonArray.length(); ++i) {
        try {
          JSONObject tmp = jsonArray.getJSONObject(i);
          if (i == 0) {
            result = tmp;
          }
          if (simId >= 0 && tmp.optInt("simId", -1) != simId) {
            continue;
          }
          String tmpName = tmp.optString("username");
          if (TextUtils.isEmpty(tmpName)) {
            return tmp;
          }
          if (!tmpName.contains("@") && tmpName.length() == 11) {
            return tmp;
          }
          result = tmp;
        } catch (JSONException e) {
          Logger.logWarn(e.getClass().getName());
        }
      }
    }
    return result;
  }

  // 查找指定卡槽上的有效账号，优先返回手机号账号
  public static JSONObject getUserBySimId(Context context, int simId) {
    JSONObject result = null;
    try {
      String usernameJson = PrefsStore.getString(context, "username", null);
      if (TextUtils.isEmpty(usernameJson)) {
        return null;
      }
      JSONArray jsonArray = new JSONArray(usernameJson);
      for (int i = 0; i < jsonArray.length(); ++i) {
        JSONObject tmpJo = jsonArray.getJSONObject(i);
        // optInt defaults to 0, so entries without simId match slot 0. Validation may delete
        // failing entries from storage while this loop reads its own parsed copy.
        if (simId == tmpJo.optInt("simId") && isUserValid(context, tmpJo)) {
          String tmpName = tmpJo.optString("username");
          // && binds tighter than ||, so an empty name, or an 11-character name without "@",
          // returns at once. Other matches are kept, and the last one is returned.
          if (TextUtils.isEmpty(tmpName) || !tmpName.contains("@") && tmpName.length() == 11) {
            return tmpJo;
          }
          result = tmpJo;
        }
      }
    } catch (JSONException e) {
      Logger.logWarn(e.getClass().getName());
    }
    return result;
  }

  // Returns the first entry with exactly this username that passes isUserValid. Entries that fail
  // are deleted from storage, and later duplicates are still examined. Returns null when nothing
  // matches or the JSON fails to parse.
  public static JSONObject findUserByName(Context context, String username) {
    JSONObject result = null;
    try {
      final String usernameJson = PrefsStore.getString(context, "username", null);
      if (!TextUtils.isEmpty(usernameJson)) {
        JSONArray jsonArray = new JSONArray(usernameJson);
        for (int i = 0; i < jsonArray.length(); ++i) {
          JSONObject tmpJo = jsonArray.getJSONObject(i);
          if (tmpJo.optString("username").equals(username) && isUserValid(context, tmpJo)) {
            result = tmpJo;
            return result;
          }
        }
      }
    } catch (JSONException e) {
      Logger.logWarn(e.getClass().getName());
      result = null;
    }
    return result;
  }

  // Valid when KeyHandlerNative.b returns non-null for the passid or, failing that, for the
  // username. Otherwise the entry is deleted by passid. An empty passid deletes every entry with
  // an empty passid, including records blanked by updateUserIds.
  private static boolean isUserValid(Context context, JSONObject jo) {
    boolean result = false;
    if (jo != null) {
      String passid = jo.optString("passid");
      String username = jo.optString("username");
      // 验证passid的有效性
      if (!TextUtils.isEmpty(passid) && KeyHandlerNative.b(context, passid) != null) {
        result = true;
      } else if (!TextUtils.isEmpty(username) && KeyHandlerNative.b(context, username) != null) {
        result = true;
      } else {
        removeUserByPassid(context, jo.optString("passid"));
      }
    }
    return result;
  }

  // Matches the name against the username or passid of valid master entries. Building that list
  // can delete invalid entries.
  public static boolean isMasterPhoneUser(Context context, String username) {
    JSONArray jArray = getMasterPhoneUsers(context);
    if (jArray == null || jArray.length() <= 0 || TextUtils.isEmpty(username)) {
      return false;
    }

    for (int i = 0; i < jArray.length(); ++i) {
      try {
        JSONObject jo = jArray.getJSONObject(i);
        if (username.equals(jo.optString("username")) || username.equals(jo.optString("passid"))) {
          return true;
        }
      } catch (JSONException e) {
        Logger.logWarn(e.getClass().getName());
      }
    }
    return false;
  }

  // Returns the first entry matched by name or passid, without validation. A missing simId field
  // gives 0; no match, an empty name or a parse error gives -1.
  public static int getSimIdForUser(Context context, String username) {
    int result = -1;
    if (!TextUtils.isEmpty(username)) {
      try {
        String usernameJson = PrefsStore.getString(context, "username", null);
        if (!TextUtils.isEmpty(usernameJson)) {
          JSONArray jsonArray = new JSONArray(usernameJson);
          for (int i = 0; i < jsonArray.length(); ++i) {
            JSONObject tmpJo = jsonArray.getJSONObject(i);
            String tmpName = tmpJo.optString("username");
            String tmpPassid = tmpJo.optString("passid");
            if (username.equals(tmpName) || username.equals(tmpPassid)) {
              return tmpJo.optInt("simId", 0);
            }
          }
        }
      } catch (JSONException e) {
        Logger.logWarn(e.getClass().getName());
      }
    }
    return result;
  }

  // Looks up by passid through readBtidRaw, falling back to the slot's default key, and returns
  // the text after the last separator. For example, "abc______42" gives "42".
  public static String readSqn(Context context, String username, String passid, int simId) {
    String result = readBtidRaw(context, null, passid, simId);
    Logger.logDebug("read sqn, uname " + null + ", passid " + passid + ", " + result);
    if (result != null && result.lastIndexOf("______") > 0) {
      result = result.substring(result.lastIndexOf("______") + "______".length());
    } else {
      result = null;
    }
    return result;
  }

  public static boolean isAutoLogin(String authType) {
    // Only "mannal" is non-automatic; null or any other text counts as automatic.
    return !"mannal".equals(authType);
  }

  // Sets the flag and triggers GBA init so a later getAuthType can find GBA available.
  public static void enableGba(Context context) {
    Logger.logInfo("enable gba!");
    gbaEnabled = true;
    // 主动触发GBA
    GbaHelper.initGba(context);
  }

  // Only clears the flag; getAuthType then skips GBA until enableGba is called.
  public static void disableGba() {
    Logger.logInfo("disable gba!");
    gbaEnabled = false;
  }

  // Matches the "wap" case of getAuthType: network type 4 with a mobile SIM.
  public static boolean isWapNetwork(Context context) {
    return 4 == DeviceUtils.getNetworkType(context)
        && new OperatorHelper(context).isMobileSim();
  }

  // Overlaps the "wapInWifi" case of getAuthType, which also requires a usable SIM and an operator
  // type other than -1.
  public static boolean isDataSmsEnabled(Context context) {
    return 4 != DeviceUtils.getNetworkType(context)
        && DeviceUtils.isWifiConnected(context) && new OperatorHelper(context).isMobileSim();
  }

  // Returns the text "NULL" for an empty name, for no matching mapping, and for an empty stored
  // operator. Otherwise the first mapping matching passid, msisdn or email decides.
  public static String getOperator(Context context, String uname) {
    if (TextUtils.isEmpty(uname)) {
      return "NULL";
    }

    JSONArray jArray = getUserIds(context);
    for (int i = 0; i < jArray.length(); i++) {
      try {
        JSONObject tmp = (JSONObject) jArray.get(i);
        if (uname.equals(tmp.opt("passid")) || uname.equals(tmp.opt("msisdn"))
            || uname.equals(tmp.opt("email"))) {
          String operator = (String) tmp.opt("operator");
          if (TextUtils.isEmpty(operator)) {
            operator = "NULL";
          }
          return operator;
        }
      } catch (JSONException e) {
        Logger.logWarn(e.getClass().getName());
      }
    }
    return "NULL";
  }

  public static void setLastUsername(Context context, String username) {
    PrefsStore.putString(context, "lastusername", username);
  }

  public static String getUsernameJson(Context context) {
    // Returns null when no list has been stored.
    return PrefsStore.getString(context, "username", null);
  }

  // Skips parsing when the passid text appears nowhere in the JSON. Every entry with that passid
  // is removed, and the username of the last one removed is returned. An emptied list is stored as
  // "" rather than "[]", so the isEmpty checks elsewhere treat it as having no accounts.
  private static String removeUserByPassid(Context context, String passid) {
    String username = null;
    try {
      String usernameJson = PrefsStore.getString(context, "username", null);
      if (!TextUtils.isEmpty(usernameJson)) {
        if (usernameJson.indexOf(passid) != -1) {
          JSONArray tmpArray = new JSONArray();
          JSONArray jArray = new JSONArray(usernameJson);
          for (int i = 0; i < jArray.length(); ++i) {
            JSONObject jb = jArray.getJSONObject(i);
            String tmp = jb.optString("passid");
            String tmpname = jb.optString("username");
            if (passid.equals(tmp)) {
              username = tmpname;
            } else {
              tmpArray.put(jb);
            }
          }
          String result = "";
          if (tmpArray.length() > 0) {
            result = tmpArray.toString();
          }
          PrefsStore.putString(context, "username", result);
          Logger.logInfo(result);
        }
      }
    } catch (JSONException e) {
      Logger.logWarn(e.getClass().getName());
    }
    return username;
  }

  // Returns null when no list is stored and an empty array when none qualify. Checking each master
  // entry can delete failing ones from storage.
  private static JSONArray getMasterPhoneUsers(Context context) {
    JSONArray jsonArray = new JSONArray();
    String usernameJsonStr = getUsernameJson(context);
    if (!TextUtils.isEmpty(usernameJsonStr)) {
      try {
        JSONArray userJsonArray = new JSONArray(usernameJsonStr);
        for (int i = 0; i < userJsonArray.length(); ++i) {
          JSONObject temp = userJsonArray.getJSONObject(i);
          if (temp.optBoolean("isMasterPhone", false) && isUserValid(context, temp)) {
            jsonArray.put(temp);
          }
        }
      } catch (JSONException e) {
        Logger.logWarn(e.getClass().getName());
      }
    } else {
      jsonArray = null;
    }
    return jsonArray;
  }

  // Missing or unparsable data gives an empty array. updateUserIds edits the returned array and
  // writes it back.
  private static JSONArray getUserIds(Context context) {
    JSONArray jArray = new JSONArray();
    String userids = PrefsStore.getString(context, "userids", "");
    Logger.logDebug("USERIDS " + userids);
    if (!TextUtils.isEmpty(userids)) {
      try {
        jArray = new JSONArray(userids);
      } catch (JSONException e) {
        Logger.logWarn(e.getClass().getName());
        jArray = new JSONArray();
      }
    }
    return jArray;
  }
}
