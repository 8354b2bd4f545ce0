/*
 * Turns a byte array into its MD5 digest, written as a 32-character lower-case hex string.
 */
package com.cmcc.sso.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Utils {
  /*
   * lower-case hex MD5 of the bytes
   */
  public static String md5Hex(byte[] data) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
        // The mask widens the signed byte to 0..255, so %02x always writes two digits: byte -1
        // becomes 255, giving "ff", and byte 10 gives "0a".
        hex.append(String.format("%02x", b & 0xff));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide MD5, so this checked exception is wrapped as an unchecked
      // one instead of being passed to callers.
      throw new IllegalStateException(e);
    }
  }
}
