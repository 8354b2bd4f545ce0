package com.cmcc.sso.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class FileHashUtils {
  /*
   * MD5 hex of the file's bytes, null when it can't be read
   */
  public static String computeHash(File file) {
    try {
      // Reads the whole file into memory; only I/O failures give null.
      return Md5Utils.md5Hex(Files.readAllBytes(file.toPath()));
    } catch (IOException e) {
      Logger.logWarn(e.getClass().getName());
      return null;
    }
  }
}
