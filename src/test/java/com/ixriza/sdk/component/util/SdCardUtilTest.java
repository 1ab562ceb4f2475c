/*
 * Tests how SdCardUtil stores small values in the shared Downloads area, on the MediaStore path
 * and on the legacy file path. Private static fields such as migrated, baseDir, legacyDir and
 * downloadsDir are reached by reflection. Setting migrated chooses the path, and file locations
 * are built the same way the class builds them. The tests seed entries as a save leaves them, then
 * check which entry a read picks, that a checked save keeps a still-valid value, that legacy files
 * migrate with their modified time, and that legacy reads are not cut at one kilobyte.
 */
package com.ixriza.sdk.component.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import com.ixriza.testing.SdkTestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class SdCardUtilTest {

    /**
     * Returns an accessible private field of SdCardUtil; every field read here is static, hence
     * get(null).
     */
    private static Field field(String name) throws Exception {
        Field field = SdCardUtil.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** The storage of Android 10 and later, the downloads collection, after the migration. */
    private static Context mediaStore() throws Exception {
        SdkTestEnv.startApp();
        Context context = RuntimeEnvironment.getApplication();
        SdCardUtil.init(context);
        ((AtomicBoolean) field("migrated").get(null)).set(true);
        // Reports external storage as mounted for the class's storage check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return context;
    }

    /** An entry of the downloads collection, as a save leaves it. */
    private static void stored(Context context, String name, long modifiedSeconds, String content) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Downloads.DISPLAY_NAME, name);
        values.put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
        // The relative path is Downloads, then baseDir, then the folder name, where a save puts
        // the entry.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + field("baseDir").get(null) + "ids");
        // DATE_MODIFIED is in seconds, which is why callers divide milliseconds by 1000.
        values.put(MediaStore.Downloads.DATE_MODIFIED, modifiedSeconds);
        Uri uri = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        // The device names the bucket after the entry's folder; the stand-in collection after the top one.
        ContentValues bucket = new ContentValues();
        bucket.put(MediaStore.Downloads.BUCKET_DISPLAY_NAME, "ids");
        context.getContentResolver().update(uri, bucket, null, null);
        // Written to the entry's file directly: closing a stream of the collection fails under this JVM.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            // The DATA column gives the entry's file path; its parent folder is created first
            // because it may not exist yet.
            File file = new File(cursor.getString(0));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void readTakesTheNewestOfTwoEntries() throws Exception {
        Context context = mediaStore();
        long now = System.currentTimeMillis() / 1000;
        // Two entries share a name and the newer is inserted first, so the read must compare
        // modified times rather than take the first row.
        stored(context, "sdid", now, "new");
        stored(context, "sdid", now - 60, "old");

        assertEquals("new", SdCardUtil.readFromSd("ids", "sdid", null));
    }

    @Test
    public void checkedSaveKeepsAValidStoredValue() throws Exception {
        Context context = mediaStore();
        long savedAnHourAgo = System.currentTimeMillis() / 1000 - 3600;
        // A checked value is stored as the id, '#', and the seconds it was saved; at an hour old,
        // it still passes the check.
        stored(context, "sdid", savedAnHourAgo, "id-1#" + savedAnHourAgo);
        // saveToSdForQ is private, so it is invoked by reflection with a null encryptor and the
        // check flag set to true.
        Method save = SdCardUtil.class.getDeclaredMethod("saveToSdForQ", String.class, String.class, String.class, SdCardUtil.Encryptor.class, boolean.class);
        save.setAccessible(true);

        save.invoke(null, "ids", "sdid", "id-2", null, true);
        // Reading back id-1 shows the checked save left the valid value in place instead of
        // writing id-2.
        assertEquals("id-1", SdCardUtil.readFromSdWithCheck("ids", "sdid", null));
    }

    @Test
    public void checkedSaveIsReadBackWithTheCheck() throws Exception {
        Context context = mediaStore();
        // An empty entry stamped with time 0 holds no valid checked value, so the checked save is
        // expected to replace it.
        stored(context, "sdid", 0, "");

        SdCardUtil.saveToSdWithCheck("ids", "sdid", "id-2", null);
        // Polled, because the public save's write is not awaited here.
        SdkTestEnv.idleUntil(() -> "id-2".equals(SdCardUtil.readFromSdWithCheck("ids", "sdid", null)));
    }

    @Test
    public void legacyValuesAreMigratedToTheDownloadsFolder() throws Exception {
        SdkTestEnv.startApp();
        Context context = RuntimeEnvironment.getApplication();
        // The legacy folder is fixed when SdCardUtil is loaded, which may have been in an earlier test.
        File legacyDir = (File) field("legacyDir").get(null);
        ((AtomicBoolean) field("migrated").get(null)).set(false);
        File legacy = new File(legacyDir, "ids/player");
        legacy.getParentFile().mkdirs();
        byte[] stored = {1, 2, 3};
        Files.write(legacy.toPath(), stored);
        // A value saved with the time check is valid only while its file keeps its modified time.
        legacy.setLastModified(1_600_000_000_000L);
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        // Clearing the preferences removes hasMigrated, so together with legacy storage init
        // treats this as an unmigrated install and copies the files.
        context.getSharedPreferences("sdcardutil", Context.MODE_PRIVATE).edit().clear().commit();

        SdCardUtil.init(context);
        // hasMigrated is set once migration completes, so it is the signal to stop waiting.
        SdkTestEnv.idleUntil(() -> context.getSharedPreferences("sdcardutil", Context.MODE_PRIVATE).getBoolean("hasMigrated", false));
        // The copy lands under the Download folder beside legacyDir, in a fixed folder, keeping
        // the ids/player path.
        File migrated = new File(legacyDir.getParentFile(), "Download/ae2232de6c7d4e03f45a595f2c720687/ids/player");
        assertArrayEquals(stored, Files.readAllBytes(migrated.toPath()));
        // Equal times show the copy keeps the original file's modified time.
        assertEquals(1_600_000_000_000L, migrated.lastModified());
    }

    @Test
    public void legacyValuesLongerThanOneKilobyteAreReadWhole() throws Exception {
        SdkTestEnv.startApp();
        SdCardUtil.init(RuntimeEnvironment.getApplication());
        // The legacy path, as before Android 10.
        ((AtomicBoolean) field("migrated").get(null)).set(false);
        // Built from downloadsDir and baseDir, the same way the class forms its legacy path.
        File stored = new File((File) field("downloadsDir").get(null), field("baseDir").get(null) + "ids/profile");
        stored.getParentFile().mkdirs();
        // Three hundred copies of "player" joined by commas come to 300×6 + 299 = 2,099
        // characters, so a read limited to one 1024-byte buffer would cut the value short.
        String value = String.join(",", Collections.nCopies(300, "player"));
        Files.write(stored.toPath(), value.getBytes(StandardCharsets.UTF_8));

        assertEquals(value, SdCardUtil.readFromSd("ids", "profile", null));
    }
}
