/*
 * Keeps a per-file hash record so callers can tell whether a file's current content was already
 * seen, plus plain helpers for copying, renaming, deleting and hash checking. The record file
 * holds one line: a JSON array of objects whose FILE_HASH is the MD5 hex of the file path, then
 * "___", then the content hash from FileHashUtils. updateHashRecord reads that line through
 * readHashRecord, edits the array and rewrites the file. hasRecordedHash reads the same line and
 * looks for an exact match. Both record paths take an exclusive file lock, retried every 200 ms,
 * to keep other processes out. getStoragePath decides on each call whether the file lives on
 * external storage or in the app files directory.
 */
package com.cmcc.sso.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.cmcc.proxy.DeviceUtils;
import com.cmcc.sso.common.PathEncoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * file cache utilities
 */
public final class FileCache extends BaseFileUtils{
    /*
     * storage path of the hash records: the sdcard if it is writable, otherwise the app files dir
     */
	private static String getStoragePath(Context ctx) {
		String pathResult = "";
		
        // The location is chosen again on every call, and isStorageWritable creates and deletes
        // probe files to decide it. If external storage writability changes between calls, reads
        // and writes can land on different record files.
        if (isStorageWritable()) {
            pathResult = Environment.getExternalStorageDirectory().getPath() + "/sso_file_hash";
        }
        else {
            // if sdcard unavailable, use data/data/files dir for data files
            pathResult = ctx.getFilesDir().getPath() + "/sso_file_hash";
        }

        return pathResult;
    }

    /*
     * bytes copy.
     */
    public static void copyFile(final String src, final String dst) {
        // The destination is opened before the source, so an existing destination is truncated
        // even if opening the source then fails. Any exception is only logged by class name, and
        // the method returns normally.
        FileOutputStream fos = null;
        FileInputStream fis = null;
        int count = 0;
        try {
            File srcf = new File(src);
            File dstf = new File(dst);
            
            // A missing source returns before the destination is opened, so any existing
            // destination stays untouched.
            if (!srcf.exists()) return;

            fos = new FileOutputStream(dstf);
            fis = new FileInputStream(srcf);
            
            byte [] buf = new byte[1024];
            // Copies in 1 KB chunks until read returns -1. For a 2500-byte file the reads give
            // 1024, 1024 and 452, so count ends at 2500.
            while (true) {
                int len = fis.read(buf);
                if (len <= 0) break;
                fos.write(buf, 0, len);
                count += len;
            }
            fos.flush();
            Logger.logDebug("copy from [" + src + "" + dst + "] , total " + count);
        }
        catch (Exception e) {
        	Logger.logWarn(e.getClass().getName());
        }
        finally {
            try {
                if (null != fos)
                    fos.close();

                if (null != fis)
                    fis.close();
            }
            catch (IOException e) {
            	Logger.logWarn(e.getClass().getName());
            }
        }
    }

    /*
     * renaming of file in directory, existed check of newName will be performed here
     */
    public static void renameFileInDir(final String dir, final String oldName, final String newName) {
        // Does nothing when the names match, the old file is missing or the new name is taken, so
        // an existing file is never replaced. The boolean from renameTo is ignored, so a failed
        // rename is silent.
        if (!oldName.equals(newName)) {
            File fileOld = new File(dir + "/" + oldName);
            File fileNew = new File(dir + "/" + newName);

            if (fileOld.exists()) {
                if (fileNew.exists()) {
                	Logger.logDebug(newName +  "exists!");
                } else {
                    fileOld.renameTo(fileNew);
                }
            }
        } else {
        	Logger.logDebug("new name is the same with old...");
        }
    }

    /*
     * delete the specified file
     */
    public static void deleteFile(String path) {      
        File file;
        // Null or empty paths are ignored, and the result of delete is dropped, so a missing or
        // undeletable file gives no signal.
        if (!TextUtils.isEmpty(path)) {
            file = new File(path);
            if (file != null) {
                file.delete();
            }
        }
    }

    /*
     * check if the memory card is writable
     */
    public static boolean isStorageWritable() {
        boolean result = false;
        File dirSdcard = Environment.getExternalStorageDirectory();

        // Both the storage root and the directory that PathEncoder derives from its path must pass
        // isDirWritable. If the root is missing, the result stays false and getStoragePath falls
        // back to the files dir.
        if (!dirSdcard.exists()) {
            Logger.logWarn("sdcard don't exists or EXTERNAL_STORAGE privilidge not granted");
        }
        else {
            boolean writable = FileCache.isDirWritable(dirSdcard);
            writable = writable && FileCache.isDirWritable(new File(PathEncoder.encode(dirSdcard.getPath())));

            result = writable;
        }

        return result;
    }

    /*
     * check if the file hash record exists for the specified file
     */
    public static boolean hasRecordedHash(Context context, final File file) {
        boolean result = false;
        try {
            // The key matches what updateHashRecord writes: the MD5 hex of the UTF-8 path, "___",
            // then the current content hash. A file whose content changed since its last update
            // therefore no longer matches.
            String key = Md5Utils.md5Hex(file.getPath().getBytes("utf-8"));
            String hash = FileHashUtils.computeHash(file);
            key = key + "___" + hash;
            
            // A null record (create, lock or read failure) or an empty record yields false.
            String info = FileCache.readHashRecord(context);
            if (!TextUtils.isEmpty(info)) {
                JSONArray array = new JSONArray(info);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    // getString throws if an entry has no FILE_HASH. That ends the scan in the
                    // catch and returns false, even if a later entry would match.
                    if (key.equals(obj.getString("FILE_HASH"))) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Logger.logWarn(e.getClass().getName());
        }

        return result;
    }

    /*
     * check file writable
     */
    private static boolean isDirWritable(File dirToCheck) {
        boolean result = false;

        // Probes by creating a file named after the current millisecond time, e.g. dir/1234567,
        // then deleting it. A null, missing or non-directory argument gives false.
        if (null != dirToCheck && dirToCheck.exists() && dirToCheck.isDirectory()) {
            long nowt = System.currentTimeMillis();
            File file = new File(dirToCheck.getPath() + "/" + nowt);
            // A leftover file with the same name is removed first. If it can't be removed, the
            // probe can't prove a create, so it returns false.
            if (file.exists()) {
                file.delete();
                if (file.exists()) {
                    return result;
                }
            }
            try {
                file.createNewFile();
            }
            catch (IOException e) {
                return result;
            }
            if (file.exists()) {
                file.delete();
                result = true;
            }
        }

        return result;
    }

    /*
     * compare the source file hash with the dst md5 value
     */
    public static boolean checkFileHash(final File fileSrc, final String md5dst) {
        boolean result = false;

        // Returns false when the expected value is null or empty or the file is missing. Otherwise
        // it compares ignoring case, so "ABC1" matches "abc1".
        if (!TextUtils.isEmpty(md5dst) && fileSrc.exists()) {
            String filehash = FileHashUtils.computeHash(fileSrc);
            Logger.logDebug("file hash: " + filehash);
            Logger.logDebug("dst hash: " + md5dst);

            if (md5dst.equalsIgnoreCase(filehash))
                result = true;
        }

        return result;
    }

    /*
     * read the hash records while holding a lock on the record file, retrying while the file is used by other process;
     * null if they can't be read
     */
    synchronized private static String readHashRecord(Context context) {
        // Callers rely on three outcomes: null when the file can't be created, the lock times out
        // or reading fails; "" for an empty file; otherwise the first line. That line holds the
        // whole array, because updateHashRecord writes the JSON without line breaks.
        File file = new File(FileCache.getStoragePath(context));
        BufferedReader br = null;
        FileLock lock = null;
        FileChannel fc = null;
        RandomAccessFile raf = null;
        
        // The record file is created empty on first use, so the lock below has a file to open.
        if (!file.exists()) {
            try {
                file.createNewFile();
            }
            catch (IOException e) {
            	Logger.logWarn(e.getClass().getName());
                return null;
            }
        }

        if (file.exists()) {
            int count = 0;
            try {
            	raf = new RandomAccessFile(file, "rw");
                fc = raf.getChannel();

                // The lock is tried while count runs from 0 to 20, which is 21 tries with a 200 ms
                // sleep after each miss, about 4.2 s. The 22nd pass gives up and returns null. An
                // exception from tryLock is treated like a busy lock.
                while (true) {
                    try {
                        // if timeout, exit without getting lock
                        if (count > 20) {
                            Logger.logErrorMessage("file is using by other process");
                            DeviceUtils.close(br);
                            DeviceUtils.close(lock);
                            DeviceUtils.close(fc);
                            DeviceUtils.close(raf);
                            return null;
                        }

                        lock = fc.tryLock();
                        if (null != lock) break;
                        Thread.sleep(200L);
                    }
                    catch (Exception e) {
                        try {
                            Thread.sleep(200L);
                        }
                        catch (InterruptedException e2) {
                        	Logger.logWarn(e2.getClass().getName());
                        }
                    }
                    finally {
                        count++;
                    }
                }
            
                br = new BufferedReader(new FileReader(file));
                try {
                    String line = br.readLine();
                    // A null line means an empty file. It is mapped to "" so that updateHashRecord
                    // starts a new array instead of aborting.
                    return null == line ? "" : line;
                }
                catch (Exception ignored) {
                	Logger.logWarn("file lock is released mannally for xml parser");
                    lock.release();
                    return br.readLine();
                }
                finally {
                    br.close();
                }
            }
            catch (Exception e) {
            	Logger.logWarn(e.getClass().getName());
            }
            finally {
                DeviceUtils.close(br);
                DeviceUtils.close(lock);
                DeviceUtils.close(fc);
                DeviceUtils.close(raf);
            }
        }

        return null;
    }

    /*
     * save the file hash, keyed by the md5 of the file path
     */
    public static void storeFileHash(Context context, final File file) {
        // Unlike updateHashRecord, this keeps the hash in PrefsStore under the MD5 hex of the
        // path, so hasRecordedHash never sees it. A missing file or an empty hash stores nothing.
        if (file.exists()) {
            String hash = FileHashUtils.computeHash(file);
            if (!TextUtils.isEmpty(hash)) {
                try {
                    String key = Md5Utils.md5Hex(file.getPath().getBytes("utf-8"));
                    PrefsStore.save(context, key, hash);
                }
                catch (UnsupportedEncodingException e) {
                	Logger.logWarn(e.getClass().getName());
                }
            }
        }
    }

    /*
     * add or update the hash record of the file and write the records back while holding a lock on the record file
     */
    synchronized public static void updateHashRecord(Context context, final File file) {
        // Reading first lets a null result (lock timeout or read failure) stop the update before
        // anything is written. The write below takes its own lock on a new channel.
        String info = FileCache.readHashRecord(context);
        if (null == info) return;

        JSONArray array = null;
        String hash = FileHashUtils.computeHash(file);
        if (!TextUtils.isEmpty(hash)) {
            FileChannel fc = null;
            FileLock lock = null;
            RandomAccessFile raf = null;
            FileOutputStream fos = null;
            try {
                if (TextUtils.isEmpty(info)) {
                    array = new JSONArray();
                }
                else {
                    array = new JSONArray(info);
                }

                String key = Md5Utils.md5Hex(file.getPath().getBytes("utf-8"));
                
                // The raw text is searched for the key first. On a hit, every entry whose
                // FILE_HASH contains the key is rewritten in place, e.g. "k___old" becomes
                // "k___new". Otherwise one entry "k___new" is appended.
                if (info.contains(key)) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        if (object.optString("FILE_HASH").contains(key)) {
                            object.put("FILE_HASH", key + "___" + hash);
                        }
                    }
                } else {
                    JSONObject object = new JSONObject();
                    object.put("FILE_HASH", key + "___" + hash);
                    array.put(object);
                }
                
                // write into records
                File recordFile = new File(FileCache.getStoragePath(context));
                // Locking uses the same 21-try, 200 ms retry as readHashRecord. On timeout the
                // method returns and the file keeps its old content.
                raf = new RandomAccessFile(recordFile, "rw");
                fc = raf.getChannel();
                int count = 0;

                while (true) {
                    try {
                        // if timeout, exit without getting lock
                        if (count > 20) {
                            Logger.logErrorMessage("file is using by other process");
                            DeviceUtils.close(fos);
                            DeviceUtils.close(lock);
                            DeviceUtils.close(fc);
                            DeviceUtils.close(raf);
                            return;
                        }

                        lock = fc.tryLock();
                        if (null != lock) break;
                        Thread.sleep(200L);
                    }
                    catch (Exception e) {
                        try {
                            Thread.sleep(200L);
                        }
                        catch (InterruptedException e2) {
                        	Logger.logWarn(e2.getClass().getName());
                        }
                    }
                    finally {
                        count++;
                    }
                }

                // write after getting lock
                fos = new FileOutputStream(recordFile);
                try {
                    fos.write(array.toString().getBytes("utf-8"));
                }
                catch (Exception ignored) {
                	Logger.logWarn("file lock is released mannally for xml parser");
                    lock.release();
                    fos.write(array.toString().getBytes("utf-8"));
                }
                finally {
                    fos.close();
                }
            }
            catch (Exception e) {
            	// Any failure, including JSON or encoding errors, is only logged, and the caller
            	// gets no sign that the record wasn't written.
            	Logger.logWarn(e.getClass().getName());
            }
            finally {
                DeviceUtils.close(fos);
                DeviceUtils.close(lock);
                DeviceUtils.close(fc);
                DeviceUtils.close(raf);
            }
        }
        else Logger.logDebug("file hash is empty");
    }
}
