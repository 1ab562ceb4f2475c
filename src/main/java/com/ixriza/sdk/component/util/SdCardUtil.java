/*
 * Stores small text values as files in a folder under the shared Downloads directory and reads
 * them back, optionally passing every byte through a pluggable Encryptor. Each call picks one of
 * two routes: on Android Q and later, once the migrated flag is set, it goes through MediaStore
 * Downloads rows; otherwise it uses plain java.io files under downloadsDir/baseDir. init must run
 * first, because it stores the Context and baseDir and starts the one-time copy out of the legacy
 * hidden folder. The "WithCheck" variants append a "#" plus timestamp to the value and, on read,
 * accept it only while that stamp stays within a tolerance of the file's modification time.
 */
package com.ixriza.sdk.component.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.ixriza.sdk.core.util.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Utility class for writing/reading files to/from SD card.
 */
@SuppressWarnings("WeakerAccess")
public class SdCardUtil {

    /**
     * Relative folder name with a trailing separator, set by init; null until init runs, so the
     * file paths built before then are wrong.
     */
    private static String baseDir;

    /**
     * Legacy hidden directory under the external storage root.
     */
    private static final String HIDDEN_DIR_NAME = ".ae2232de6c7d4e03f45a595f2c720687";
    /**
     * Folder name used under Downloads; the legacy name above is this name with a leading dot.
     */
    private static final String DIR_NAME = "ae2232de6c7d4e03f45a595f2c720687";

    private static final String MIGRATED_KEY="hasMigrated";
    /**
     * Chooses the route for every read, write and delete on Q and later: while false, even Q
     * devices use the java.io route. It is set from SharedPreferences in migrate and again from
     * the background migration thread.
     */
    private static AtomicBoolean migrated=new AtomicBoolean(false);

    /**
     * Resolved once, when the class loads; every java.io path in this class is built under it.
     */
    private static final File downloadsDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS);
    /**
     * Source folder for migrateLegacyFiles, directly under the external storage root.
     */
    private static final File legacyDir=new File(Environment.getExternalStorageDirectory(),HIDDEN_DIR_NAME);

    /**
     * Held statically and needed by every MediaStore call and by the permission check; set only by
     * init.
     */
    private static Context context;

    /**
     * Separates the value from its timestamp in checked content, as in "value#12000"; a value that
     * itself contains "#" splits into more than two parts and is then rejected on read.
     */
    private static final String TIME_SEPARATOR="#";
    /**
     * Read chunk size; its square, 1048576 bytes, is also the largest MediaStore entry
     * readFromSdForQ will load.
     */
    private static final int BUFFER_SIZE = 1024;
    /**
     * Largest gap, exclusive, between the embedded stamp and the file's modification time that
     * extractValidValue accepts.
     */
    private static final long TIME_TOLERANCE_MS=3*1000;

    /**
     * Must be called before any other method. It overwrites any earlier Context and runs migrate
     * on every call, which is a no-op apart from logging once the preference flag is stored.
     */
    public static void init(Context context) {
        SdCardUtil.context = context;
        baseDir = DIR_NAME + File.separator;

        // Runs last so that context and baseDir are already set.
        migrate();
    }

    @TargetApi(Build.VERSION_CODES.Q)
    private static void migrate(){
        SharedPrefUtil sharedPrefUtil=new SharedPrefUtil(context,"sdcardutil");
        migrated.set(sharedPrefUtil.getBoolean(MIGRATED_KEY,false));
        LogUtil.e("migrateToAndroidQ");
        LogUtil.e("start migrate");
        // Before Q the java.io route is always used, so migration is always allowed; on Q and
        // later it is allowed only while the legacy folder is still in legacy external storage
        // mode.
        boolean canMigrate=Build.VERSION.SDK_INT<Build.VERSION_CODES.Q;
        if (!canMigrate){
            try{
                // Any exception leaves canMigrate false, and the else branch below then marks
                // migration as done.
                canMigrate=Environment.isExternalStorageLegacy(legacyDir);
            }catch(Exception e){
                LogUtil.e("isExternalStorageLegacy fail:"+ Log.getStackTraceString(e));
            }
        }
        LogUtil.e("canMigrate:"+canMigrate+","+ migrated.get());
        // The copy runs off the calling thread, so calls made before it finishes still see
        // migrated as false and use the java.io route.
        if (canMigrate&&!migrated.get()){
            ThreadPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Creates the target folder Download/<DIR_NAME> under the external storage
                        // root before any file is copied into it.
                        File newDir=new File(Environment.getExternalStorageDirectory(),Environment.DIRECTORY_DOWNLOADS+File.separator+DIR_NAME);
                        if (!newDir.exists()){
                            LogUtil.e("make new dir:"+newDir.mkdirs());
                        }
                        // Only a true result stores the flag; after a failure the flag stays false
                        // and the next init retries the whole copy.
                        if (migrateLegacyFiles(legacyDir)){
                            LogUtil.e("migrate old complete");
                            sharedPrefUtil.putBoolean(MIGRATED_KEY,true);
                            migrated.set(true);
                        }
                    } catch (Exception e) {
                        LogUtil.e("migrate old failed");
                        LogUtil.e(Log.getStackTraceString(e));
                    }
                }
            });
        }else{
            // Reached both when migration is not possible and when it already happened, so either
            // way the MediaStore route is used from now on on Q and later.
            sharedPrefUtil.putBoolean(MIGRATED_KEY,true);
            migrated.set(true);
            LogUtil.e("migrate complete: isExternalStorageLegacy false");
        }
    }

    /**
     * Walks the legacy tree depth first and copies every file to the same relative place under
     * Download/<DIR_NAME>, keeping each file's modification time so that checked values still
     * validate afterwards. Existing target files are overwritten.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private static boolean migrateLegacyFiles(File oldFile) {
        try {
            File[] files = oldFile.listFiles();
            File newFile = null;
            if (files != null) {
                for (File file : files) {
                    LogUtil.e("migrating from:" + file.getAbsolutePath());
                    //directory
                    if (file.isDirectory()) {
                        // Maps a path by swapping the hidden folder name, leading dot included:
                        // <root>/.<name>/a becomes <root>/Download/<name>/a.
                        newFile = new File(file.getAbsolutePath().replace(HIDDEN_DIR_NAME, Environment.DIRECTORY_DOWNLOADS + File.separator + DIR_NAME));
                        if (!newFile.exists()) {
                            newFile.mkdirs();
                        }
                        // Recursion happens after the target folder exists, so the files inside it
                        // have a parent to be created in.
                        migrateLegacyFiles(file);
                    } else {
                        //does not support multiple processes here
                        synchronized (SdCardUtil.class) {
                            //files
                            String newPath = file.getAbsolutePath().replace(HIDDEN_DIR_NAME, Environment.DIRECTORY_DOWNLOADS + File.separator + DIR_NAME);
                            LogUtil.e("newPath:" + newPath);
                            newFile = new File(newPath);
                            // createNewFile returns false when the file already exists, so the
                            // exists check comes first to still copy over an existing target.
                            if (newFile.exists() || newFile.createNewFile()) {
                                FileUtil.copy(file, newFile);
                                //do not forget to set old modify time to new file, after the copy that writes it
                                if (!newFile.setLastModified(file.lastModified())) {
                                    LogUtil.e("set last modified fail:" + newFile.getAbsolutePath());
                                }
                            }
                        }
                    }
                }
            }
            // Reached after the whole tree has been walked; a null listing, as for a missing
            // legacy folder, also counts as success.
            return true;
        } catch (Exception e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Copies the files under the given directory into the MediaStore downloads collection.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private static void migrateToMediaStore(File dir) throws Exception {
        // Recurses into subfolders and inserts one Downloads row per file, then streams the bytes
        // into that row's output stream.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                LogUtil.e("migrating from:" + file.getAbsolutePath());
                if (file.isDirectory()) {
                    migrateToMediaStore(file);
                } else {
                    ContentResolver contentResolver = context.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Downloads.DISPLAY_NAME, file.getName());
                    // Turns the parent folder into a path relative to the storage root, e.g.
                    // <root>/x/a becomes x/a, which then becomes RELATIVE_PATH Download/x/a/.
                    String parentPath = file.getParentFile() == null ? ""
                            : file.getParentFile().getAbsolutePath()
                            .replace(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator, "");
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                            Environment.DIRECTORY_DOWNLOADS + File.separator + parentPath + File.separator);
                    LogUtil.e("migrating to:" + values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
                    // A null Uri means the insert failed, and that file is skipped without an
                    // error.
                    Uri uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (uri != null) {
                        synchronized (SdCardUtil.class) {
                            InputStream inputStream = null;
                            OutputStream outputStream = null;
                            try {
                                byte[] readBytes = new byte[4096];
                                inputStream = new FileInputStream(file);
                                outputStream = contentResolver.openOutputStream(uri);
                                int length;
                                while ((length = inputStream.read(readBytes)) != -1) {
                                    outputStream.write(readBytes, 0, length);
                                }
                            } finally {
                                FileUtil.closeQuietly(inputStream);
                                FileUtil.closeQuietly(outputStream);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Splits checked content into value and stamp and returns the value only if the stamp lies
     * within TIME_TOLERANCE_MS of originalModifiedTime; returns null for empty input, a wrong part
     * count or a stamp out of range.
     */
    private static String extractValidValue(String content,long originalModifiedTime){
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        // Content such as "v#10000" gives the two parts "v" and "10000"; "v" alone gives one part
        // and is rejected.
        String[] values=content.split(TIME_SEPARATOR);
        if (values!=null&&values.length==2){
            String value=values[0];
            // An unparsable stamp stays 0, so it is accepted only if originalModifiedTime is also
            // below the tolerance.
            long modifyTime=0;
            try{
                modifyTime= Long.parseLong(values[1]);
            }catch(Exception e){
                LogUtil.e(Log.getStackTraceString(e));
            }
            LogUtil.d("checkModificationTime:" + (Math.abs(modifyTime - originalModifiedTime) < TIME_TOLERANCE_MS));
            // Example: stamp 10000 and modified time 12000 differ by 2000, so "v" is returned; at
            // 13000 the difference is 3000, which is not below the tolerance, so the result is
            // null.
            if (Math.abs(modifyTime - originalModifiedTime) < TIME_TOLERANCE_MS) {
                return value;
            }
        }
        return null;
    }

    /**
     * Delete file on external storage.
     * <p>
     * Do NOT perform disk I/O in the main thread.
     */
    public static void deleteFromSd(final String directoryName,final String filename) {
        // Both names are required; an empty one makes the call a silent no-op.
        if (TextUtils.isEmpty(filename)||TextUtils.isEmpty(directoryName)) {
            return;
        }

        try {
            // Same routing rule as the read and save methods, so a delete targets the store that
            // the matching save wrote to.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q&&migrated.get()){
                ContentResolver contentResolver = context.getContentResolver();
                // Matches the bucket, which is the entry's immediate parent folder name, and the
                // display name exactly, without LIKE wildcards.
                contentResolver.delete(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        MediaStore.Downloads.BUCKET_DISPLAY_NAME + " = ? AND " + MediaStore.Downloads.DISPLAY_NAME + " = ?",
                        new String[]{directoryName,filename});
            }else{
                // baseDir already ends with a separator, so the path contains a doubled separator,
                // which File collapses.
                File file = new File(downloadsDir, baseDir + File.separator + directoryName + File.separator + filename);
                LogUtil.d("delete:" + file.delete());
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Deletes by file name alone, directly under the base folder.
     */
    public static void deleteFromSd(final String filename) {
        if (TextUtils.isEmpty(filename)) {
            return;
        }

        try {
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q&&migrated.get()){
                ContentResolver contentResolver = context.getContentResolver();
                // Matches on display name only, so every Downloads row visible to the app with
                // this name is deleted, whatever its folder.
                contentResolver.delete(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        MediaStore.Downloads.DISPLAY_NAME + " = ?",
                        new String[]{filename});
            }else{
                // Looks directly under the base folder, without a subfolder.
                File file = new File(downloadsDir, baseDir + File.separator + filename);
                if (!file.delete()) {
                    LogUtil.e("delete fail:"+file.getAbsolutePath());
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Returns the names of all files in the given directory, or null on failure.
     */
    public static Set<String> getAllFileNamesFromSd(String directoryPath) {
        // Returns an empty set when nothing is found; null only when an exception escapes the
        // outer try.
        Set<String> fileNames = new HashSet<>();
        try {
            // On the MediaStore route directoryPath is compared exactly with the bucket name,
            // unlike the LIKE match used for reads and saves.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q&&migrated.get()){
                // The sort order does not matter here, because the names go into a HashSet.
                Cursor cursor = context.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null,
                        MediaStore.Downloads.BUCKET_DISPLAY_NAME + " = ?", new String[]{directoryPath},
                        MediaStore.Downloads.DATE_MODIFIED + " desc");
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            fileNames.add(cursor.getString(cursor.getColumnIndex(MediaStore.Downloads.DISPLAY_NAME)));
                        }
                    } catch (Exception e) {
                        LogUtil.e(Log.getStackTraceString(e));
                    } finally {
                        FileUtil.closeQuietly(cursor);
                    }
                }
            }else{
                // A missing path or a non-directory yields an empty set, not null.
                File dir = new File(downloadsDir, baseDir + File.separator + directoryPath);
                if (dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            fileNames.add(file.getName());
                        }
                    }
                }
            }
            return fileNames;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Queries downloads whose name (and bucket, if given) contain the given values, newest first.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private static Cursor queryDownloads(ContentResolver contentResolver, String directoryPath, String filename) {
        // Shared lookup for saveToSdForQ. Both names are wrapped in "%" wildcards, so "a.txt" also
        // matches "data.txt"; the caller uses the first row, which is the newest by DATE_MODIFIED.
        if (TextUtils.isEmpty(directoryPath)) {
            return contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null,
                    MediaStore.Downloads.DISPLAY_NAME + " LIKE ?", new String[]{"%" + filename + "%"}, MediaStore.Downloads.DATE_MODIFIED + " desc");
        }
        // With a folder given, the bucket is also matched as a substring.
        return contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null,
                MediaStore.Downloads.BUCKET_DISPLAY_NAME + " LIKE ? AND "+ MediaStore.Downloads.DISPLAY_NAME + " LIKE ?",
                new String[]{"%" + directoryPath + "%", "%" + filename + "%"}, MediaStore.Downloads.DATE_MODIFIED + " desc");
    }

    /**
     * Read data from external storage.
     * <p>
     * Do NOT perform disk I/O in the main thread.
     */
    @SuppressLint("Recycle")
    @TargetApi(Build.VERSION_CODES.Q)
    private static String readFromSdForQ(final String directoryPath,final String filename, final Encryptor encryptor, boolean checkModificationTime) {
        // Loads the newest Downloads entry whose name contains filename, decrypts it chunk by
        // chunk and decodes it as UTF-8. Entries larger than 1048576 bytes leave content null.
        // When checking, the embedded stamp is compared with the row's DATE_MODIFIED.
        LogUtil.d("readFromSDForQ:" + filename);
        String content = null;

        // Returns an empty string here, while the other failures return null, and both count as
        // empty for the callers that check with TextUtils.isEmpty.
        if (TextUtils.isEmpty(filename)) {
            return "";
        }
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // Same queries as queryDownloads.
            if (TextUtils.isEmpty(directoryPath)) {
                cursor = contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null,
                        MediaStore.Downloads.DISPLAY_NAME + " LIKE ?", new String[]{"%" + filename + "%"}, MediaStore.Downloads.DATE_MODIFIED + " desc");
            }else{
                cursor = contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null,
                        MediaStore.Downloads.BUCKET_DISPLAY_NAME + " LIKE ? AND "+ MediaStore.Downloads.DISPLAY_NAME + " LIKE ?",
                        new String[]{"%" + directoryPath + "%", "%" + filename + "%"}, MediaStore.Downloads.DATE_MODIFIED + " desc");
            }
            long lastModifiedTime = 0;

            if (cursor != null) {
                //the newest entry, the one a save updates
                if (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID));
                    LogUtil.e("id:"+id);
                    lastModifiedTime = cursor.getLong(cursor
                            .getColumnIndex(MediaStore.Downloads.DATE_MODIFIED));
                    LogUtil.e("readFromSDForQ: " + lastModifiedTime);
                    long size = cursor.getLong(cursor
                            .getColumnIndex(MediaStore.Downloads.SIZE));
                    // BUFFER_SIZE * BUFFER_SIZE is 1048576; bigger entries are skipped but still
                    // reach the check below with null content.
                    if (size <= BUFFER_SIZE * BUFFER_SIZE) {
                        Uri uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id);
                        InputStream inputStream = contentResolver.openInputStream(uri);
                        byte[] readBytes = new byte[BUFFER_SIZE];
                        ByteArrayOutputStream builder = new ByteArrayOutputStream();
                        int length;
                        // Decrypting each chunk in place before appending works because the
                        // Encryptor transforms each byte on its own.
                        while ((length = inputStream.read(readBytes)) != -1) {
                            if (encryptor != null) {
                                encryptor.decrypt(readBytes, 0, length);
                            }
                            builder.write(readBytes, 0, length);
                        }
                        FileUtil.closeQuietly(inputStream);
                        // Decoding happens once, after all chunks are in, so a multi-byte UTF-8
                        // character split across two chunks still decodes correctly.
                        content = builder.toString("utf-8");
                    }
                }
            }

            // With no matching row, lastModifiedTime stays 0 and content null, and
            // extractValidValue returns null.
            if (checkModificationTime) {
                return extractValidValue(content, lastModifiedTime);
            }
            return content;
        } catch (Exception e) {
            LogUtil.e(Log.getStackTraceString(e));
        } finally {
            FileUtil.closeQuietly(cursor);
        }
        return null;
    }

    /**
     * Read data from external storage.
     *
     * <p>
     * Do NOT perform disk I/O in the main thread.
     */
    private static String readFromSdOld(final String directoryPath,final String filename, final Encryptor encryptor, boolean checkModificationTime) {
        try {
            LogUtil.d("readFromSDOld");
            // Builds the same doubled-separator path as the delete methods; directoryPath and
            // filename are not checked for emptiness here.
            File file = new File(downloadsDir, baseDir + File.separator + directoryPath+ File.separator + filename);
            if (!file.exists()) {
                return null;
            }

            FileInputStream fis = null;
            FileChannel channel = null;
            try {
                fis = new FileInputStream(file);
                channel = fis.getChannel();

                ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
                // Sized from the channel's length at open time; the loop below fills it in
                // BUFFER_SIZE pieces.
                byte[] readBytes = new byte[(int) channel.size()];
                int length;
                int offset = 0;
                // Each pass reads up to 1024 bytes into buffer, then flips it and copies them to
                // readBytes at offset.
                while ((length = channel.read(buffer)) > 0) {
                    buffer.flip();
                    buffer.get(readBytes, offset, length);
                    offset += length;
                    //to prepare for next read()
                    buffer.clear();
                }
                // Only the offset bytes actually read are decrypted and decoded.
                if (encryptor != null) {
                    encryptor.decrypt(readBytes, 0, offset);
                }
                String data = new String(readBytes, 0, offset, "utf-8");
                if (checkModificationTime) {
                    // On this route the reference time is the file's modification time, which
                    // saveToSdOld sets to the same stamp it embeds.
                    return extractValidValue(data, file.lastModified());
                }
                return data;
            } catch (FileNotFoundException e) {
                LogUtil.e(Log.getStackTraceString(e));
            } catch (IOException e) {
                LogUtil.e(Log.getStackTraceString(e));
            } finally {
                FileUtil.closeQuietly(fis);
                FileUtil.closeQuietly(channel);
            }
        } catch (Exception e) {
            LogUtil.e(Log.getStackTraceString(e));
        }

        return null;
    }

    /**
     * Read data from external storage.
     * <p>
     * Do NOT perform disk I/O in the main thread.
     */
    public static String readFromSd(final String directoryPath,final String filename, final Encryptor encryptor) {
        // Returns the raw content, including any "#stamp" suffix that a checked save wrote.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q&&migrated.get()){
            return readFromSdForQ(directoryPath,filename,encryptor,false);
        }else{
            return readFromSdOld(directoryPath,filename,encryptor,false);
        }
    }

    /**
     * Read data from external storage with modification time check to prevent manual file
     * modification.
     * <p>
     * Do NOT perform disk I/O in the main thread.
     */
    public static String readFromSdWithCheck(final String directoryPath,final String filename, final Encryptor encryptor) {
        // Returns only the value part, and null when the stamp does not match the modification
        // time.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q&&migrated.get()){
            return readFromSdForQ(directoryPath,filename,encryptor,true);
        }else{
            return readFromSdOld(directoryPath,filename,encryptor,true);
        }
    }

    /**
     * Finds the newest matching Downloads entry and updates its row, or inserts a new one, then
     * writes the possibly stamped and encrypted bytes to it. On the checked path, a value that
     * still validates is left in place and nothing is written. Runs on the thread pool through
     * saveToSd and saveToSdWithCheck.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private static void saveToSdForQ(final String directoryPath,final String filename, final String content, final Encryptor encryptor, boolean writeWithCheck){
        LogUtil.d("saveToSdForQ:" + filename);
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        // Seconds since the epoch, the unit MediaStore uses for DATE_MODIFIED.
        values.put(MediaStore.Downloads.BUCKET_DISPLAY_NAME,directoryPath);
        values.put(MediaStore.Downloads.DISPLAY_NAME,filename);
        values.put(MediaStore.Downloads.DATE_MODIFIED,System.currentTimeMillis() / 1000);
        // baseDir ends with a separator, giving Download/<DIR_NAME>/<directoryPath>.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS+File.separator +baseDir+directoryPath);

        Uri uri = null;
        String existingName = "";

        //update the existing entry if found, otherwise insert a new one
        Cursor cursor=queryDownloads(contentResolver,directoryPath,filename);
        // A null cursor skips to the insert below.
        if (cursor!=null){
            try{
                if (cursor.moveToNext()) {
                    uri= ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI,cursor.getLong(cursor.getColumnIndex(MediaStore.Downloads._ID)));
                    String name = filename;
                    existingName=cursor.getString(cursor.getColumnIndex(MediaStore.Downloads.DISPLAY_NAME));
                    //use old name if existed
                    if (!TextUtils.isEmpty(existingName)){
                        name=existingName;
                    }
                    // The stored display name wins over the requested one, so a LIKE match on a
                    // longer name keeps that longer name.
                    existingName = name;
                    //keep a valid existing value, checked before the update stamps a new modified time
                    if (writeWithCheck&&!TextUtils.isEmpty(readFromSdForQ(directoryPath, existingName, encryptor, true))) {
                        return;
                    }
                    // This check runs before the update, because the update writes a new
                    // DATE_MODIFIED that would no longer match the stamp already in the file.
                    values.put(MediaStore.Downloads.DISPLAY_NAME,name);
                    // Exceptions here are swallowed, but uri is already set, so the write below
                    // still goes to the existing row.
                    contentResolver.update(uri,values,null,null);
                }
            }catch (Exception ignore) {
            }finally {
                FileUtil.closeQuietly(cursor);
            }
        }
        // Reached when no row matched or the cursor was null.
        if (uri==null){
            uri= contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI,values);
        }
        if (uri!=null){
            synchronized (SdCardUtil.class) {
                // Seconds, matching DATE_MODIFIED; the stamp is taken only now, after the update
                // or insert.
                long time = System.currentTimeMillis() / 1000;
                String data = content;
                if (writeWithCheck) {
                    // A value with "#" in it will later fail the two-part split in
                    // extractValidValue.
                    data = content + TIME_SEPARATOR + time;
                }
                OutputStream outputStream = null;
                byte[] bytes;
                try {
                    outputStream = contentResolver.openOutputStream(uri);
                    // Encryption runs on the encoded bytes, so the matching read decrypts before
                    // decoding.
                    bytes = data.getBytes("utf-8");
                    if (encryptor != null) {
                        encryptor.encrypt(bytes, 0, bytes.length);
                    }
                    outputStream.write(bytes, 0, bytes.length);
                } catch (FileNotFoundException e) {
                    LogUtil.e(Log.getStackTraceString(e));
                } catch (Exception e) {
                    LogUtil.e(Log.getStackTraceString(e));
                } finally {
                    FileUtil.closeQuietly(outputStream);
                }
            }
        }
    }

    /**
     * Save data to external storage.
     *
     * <p>
     * Do NOT perform disk I/O in the main thread.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    private static void saveToSdOld(final String directoryPath, final String filename, final String content, final Encryptor encryptor, final boolean writeWithCheck) {
        // Without storage permission, or without mounted storage below, the call returns silently.
        if (!PermissionUtil.hasStoragePermission(context)) {
            return;
        }

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return;
        }

        // Folder and file are created on the caller's thread; only the write is handed to the
        // thread pool.
        File dir = new File(downloadsDir, baseDir + File.separator + directoryPath);
        if (!dir.exists()) {
            if (writeWithCheck) {
                dir.mkdirs();
            } else {
                LogUtil.d("dir:" + dir.mkdirs());
                LogUtil.d("dir:" + dir.getAbsolutePath());
            }
        }
        final File file = new File(dir, filename);
        if (!writeWithCheck) {
            LogUtil.d("file:" + file.getAbsolutePath());
        }
        // Creation failures are only logged; the background task then finds no file and gives up.
        if (!file.exists()) {
            try {
                if (writeWithCheck) {
                    if (!file.createNewFile()) {
                        LogUtil.e("create new file fail:" + file.getAbsolutePath());
                    }
                } else {
                    LogUtil.d("file:" + file.createNewFile());
                }
            } catch (IOException e) {
                LogUtil.e(Log.getStackTraceString(e));
            }
        }

        // The call returns before the data is written.
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Stops here if the file could not be created above.
                if (!file.exists()) {
                    return;
                }
                //keep a valid existing value
                if (writeWithCheck && !TextUtils.isEmpty(readFromSdOld(directoryPath, filename, encryptor, true))) {
                    return;
                }
                //does not support multiple processes here
                synchronized (SdCardUtil.class) {
                    FileOutputStream fos = null;
                    FileChannel channel = null;

                    // Milliseconds, matching File.lastModified, so the stamp and the modification
                    // time set below agree.
                    long time = System.currentTimeMillis();
                    String data = writeWithCheck ? content + TIME_SEPARATOR + time : content;
                    try {
                        //overwrite the content to prevent content to be residual
                        fos = new FileOutputStream(file, false);
                        channel = fos.getChannel();
                        byte[] bytes = data.getBytes("utf-8");

                        if (encryptor != null) {
                            encryptor.encrypt(bytes, 0, bytes.length);
                        }
                        // wrap already holds the bytes, and putting them again writes the same
                        // bytes over themselves; flip then rewinds the position to 0 with the
                        // limit at the full length.
                        ByteBuffer buffer = ByteBuffer.wrap(bytes);
                        buffer.put(bytes);
                        //to prepare for write()
                        buffer.flip();
                        while (buffer.hasRemaining()) {
                            channel.write(buffer);
                        }
                    } catch (FileNotFoundException e) {
                        LogUtil.e(Log.getStackTraceString(e));
                    } catch (IOException e) {
                        LogUtil.e(Log.getStackTraceString(e));
                    } finally {
                        // Runs even after a failed write, giving the file the same time that was
                        // embedded in data.
                        if (!file.setLastModified(time)) {
                            LogUtil.e("set last modified fail:" + file.getAbsolutePath());
                        }

                        FileUtil.closeQuietly(fos);
                        FileUtil.closeQuietly(channel);
                    }
                }
            }
        });
    }

    /**
     * Save data to external storage.
     * <p>
     * Do NOT perform disk I/O in the main thread.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static void saveToSd(final String directoryPath,final String filename, final String content, final Encryptor encryptor) {
        // Empty content is never written, so an existing value cannot be blanked through this
        // call.
        if (TextUtils.isEmpty(content)){
            return;
        }

        // Same routing rule as readFromSd, so what one writes the other reads.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q&&migrated.get()){
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return;
            }
            // The whole MediaStore save runs on the thread pool; exceptions are only logged.
            ThreadPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        saveToSdForQ(directoryPath,filename,content,encryptor,false);
                    } catch (Exception e) {
                        LogUtil.e(Log.getStackTraceString(e));
                    }
                }
            });
        }else{
            saveToSdOld(directoryPath,filename,content,encryptor,false);
        }
    }

    /**
     * Save data to external storage with current time to prevent manual file modification.
     * <p>
     * Do NOT perform disk I/O in the main thread.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static void saveToSdWithCheck(final String directoryPath,final String filename, final String content, final Encryptor encryptor) {
        // Same flow as saveToSd, but with the timestamp appended and any still-valid existing
        // value kept.
        if (TextUtils.isEmpty(content)){
            return;
        }

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q&&migrated.get()){
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                return;
            }
            ThreadPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        saveToSdForQ(directoryPath,filename,content,encryptor,true);
                    } catch (Exception e) {
                        LogUtil.e(Log.getStackTraceString(e));
                    }
                }
            });
        }else{
            saveToSdOld(directoryPath,filename,content,encryptor,true);
        }
    }

    /**
     * compatible with devices which do not support scoped storage
     */
    public static void saveToSdWithCheckBeforeAndroid10(final String directoryPath,final String filename, final String content, final Encryptor encryptor) {
        // On Q and later this does nothing at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            saveToSdWithCheck(directoryPath,filename,content,encryptor);
        }
    }

    /**
     * Interface for implementing a custom encryption/decryption algorithm.
     */
    public interface Encryptor {
        /**
         * Must transform the given range in place; the callers here always pass offset 0 and the
         * full length.
         */
        void encrypt(byte[] bytes, int offset, int length);

        /**
         * Must undo encrypt in place; readFromSdForQ calls it once per chunk of up to BUFFER_SIZE
         * bytes, so each output byte may depend only on its own input byte.
         */
        void decrypt(byte[] bytes, int offset, int length);
    }

    /**
     * Negates each byte; applying it twice restores the input.
     */
    public static final class DefaultEncryptor implements Encryptor {
        @Override
        public void encrypt(byte[] bytes, int offset, int length) {
            if (bytes != null) {
                for (int i = offset; i < length; i++) {
                    // (~b)+1 is two's complement negation, so 5 becomes -5 and back to 5, while 0
                    // and -128 map to themselves.
                    bytes[i] = (byte) ((~bytes[i]) + 1);
                }
            }
        }

        @Override
        public void decrypt(byte[] bytes, int offset, int length) {
            if (bytes != null) {
                for (int i = offset; i < length; i++) {
                    bytes[i] = (byte) ((~bytes[i]) + 1);
                }
            }
        }
    }

}
