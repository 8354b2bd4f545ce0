/*
 * Stand-in for the native key library (a .so) that holds each account's key and btid. It keeps
 * each account's btid in memory, found by username or passid.
 */
package com.cmcc.sso.auth;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class KeyHandlerNative {
  private static final List<String[]> accounts = new ArrayList<>();

  // Gives an account its btid. The login that stores keys is not in this library, so only tests
  // and the example call it.
  public static synchronized void putBtid(String username, String passid, String btid) {
    accounts.add(new String[] {username, passid, btid});
  }

  // the btid of the account, null when it has none
  public static synchronized String b(Context context, String id) {
    for (String[] account : accounts) {
      if (id != null && (id.equals(account[0]) || id.equals(account[1]))) {
        return account[2];
      }
    }
    return null;
  }

  public static String c(Context context, String name) {
    return b(context, name);
  }

  // drops the account's key
  public static synchronized void a(Context context, String name) {
    accounts.removeIf(account -> name.equals(account[0]) || name.equals(account[1]));
  }

  // drops every key
  public static synchronized void a() {
    accounts.clear();
  }
}
