/*
 * Checks FileCache against real files in a JUnit temporary folder: copying, hash checks, renaming,
 * deleting, and the hash records kept in PrefsStore. The last test starts a second JVM that holds
 * a file lock, and checks that updateHashRecord writes nothing while that lock is held.
 */
package com.cmcc.sso.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileCacheTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final Context context = RuntimeEnvironment.getApplication();

  private static File write(File file, String text) throws Exception {
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  @Test
  public void copiesRenamesChecksAndDeletesFiles() throws Exception {
    String dir = folder.getRoot().getPath();
    File src = write(folder.newFile("a"), "hello");
    FileCache.copyFile(src.getPath(), dir + "/b");
    // The test expects checkFileHash to accept this upper-case hex digest for b's contents, and to
    // reject the digest of empty input.
    assertTrue(FileCache.checkFileHash(new File(dir, "b"), "5D41402ABC4B2A76B9719D911017C592"));
    assertFalse(FileCache.checkFileHash(new File(dir, "b"), Md5Utils.md5Hex(new byte[0])));

    FileCache.renameFileInDir(dir, "b", "c");
    assertTrue(new File(dir, "c").exists());
    // c already exists, so the rename leaves a in place.
    FileCache.renameFileInDir(dir, "a", "c");
    assertTrue(src.exists());
    FileCache.deleteFile(src.getPath());
    assertFalse(src.exists());
    assertTrue(FileCache.isStorageWritable());
  }

  @Test
  public void recordsFileHashes() throws Exception {
    File file = write(folder.newFile("f"), "one");
    // A file has no recorded hash until updateHashRecord runs, and changing its contents makes the
    // old record stop matching.
    assertFalse(FileCache.hasRecordedHash(context, file));
    FileCache.updateHashRecord(context, file);
    assertTrue(FileCache.hasRecordedHash(context, file));

    write(file, "two");
    assertFalse(FileCache.hasRecordedHash(context, file));
    FileCache.updateHashRecord(context, file);
    assertTrue(FileCache.hasRecordedHash(context, file));

    FileCache.storeFileHash(context, file);
    // The record's key is the MD5 hex of the file's path, and its value is the MD5 hex of the
    // file's bytes.
    String key = Md5Utils.md5Hex(file.getPath().getBytes(StandardCharsets.UTF_8));
    assertEquals(FileHashUtils.computeHash(file), PrefsStore.getString(context, key, null));
  }

  @Test
  public void leavesTheRecordsAloneWhileAnotherProcessHoldsTheirLock() throws Exception {
    File kept = write(folder.newFile("kept"), "one");
    File later = write(folder.newFile("later"), "two");
    FileCache.updateHashRecord(context, kept);

    // The child program locks the file named by its argument, prints an empty line to say the lock
    // is held, and then sleeps for 60 seconds.
    File source = write(folder.newFile("Lock.java"), "public class Lock { public static void"
        + " main(String[] a) throws Exception { new java.io.RandomAccessFile(a[0], \"rw\")"
        + ".getChannel().lock(); System.out.println(); Thread.sleep(60000); } }");
    // The java launcher compiles and runs the single source file directly. Its argument is the
    // sso_file_hash file in external storage.
    Process other = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        source.getPath(), Environment.getExternalStorageDirectory() + "/sso_file_hash").start();
    try {
      // Blocks until the child's line arrives, so the lock is held before updateHashRecord runs.
      new BufferedReader(new InputStreamReader(other.getInputStream())).readLine();
      FileCache.updateHashRecord(context, later);
    } finally {
      // The child is killed and waited for in finally, so it does not outlive the test or keep
      // holding the lock.
      other.destroy();
      other.waitFor();
    }
    assertTrue(FileCache.hasRecordedHash(context, kept));
    // The record made before the lock survives, and the one attempted under the lock is never
    // written.
    assertFalse(FileCache.hasRecordedHash(context, later));
  }
}
