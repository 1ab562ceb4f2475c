package com.ixriza.sdk.component.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import com.ixriza.testing.SdkTestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class SdCardUtilTest {

    private static Field field(String name) throws Exception {
        Field field = SdCardUtil.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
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
        context.getSharedPreferences("sdcardutil", Context.MODE_PRIVATE).edit().clear().commit();

        SdCardUtil.init(context);
        SdkTestEnv.idleUntil(() -> context.getSharedPreferences("sdcardutil", Context.MODE_PRIVATE).getBoolean("hasMigrated", false));
        File migrated = new File(legacyDir.getParentFile(), "Download/ae2232de6c7d4e03f45a595f2c720687/ids/player");
        assertArrayEquals(stored, Files.readAllBytes(migrated.toPath()));
        assertEquals(1_600_000_000_000L, migrated.lastModified());
    }

    @Test
    public void legacyValuesLongerThanOneKilobyteAreReadWhole() throws Exception {
        SdkTestEnv.startApp();
        SdCardUtil.init(RuntimeEnvironment.getApplication());
        // The legacy path, as before Android 10.
        ((AtomicBoolean) field("migrated").get(null)).set(false);
        File stored = new File((File) field("downloadsDir").get(null), field("baseDir").get(null) + "ids/profile");
        stored.getParentFile().mkdirs();
        String value = String.join(",", Collections.nCopies(300, "player"));
        Files.write(stored.toPath(), value.getBytes(StandardCharsets.UTF_8));

        assertEquals(value, SdCardUtil.readFromSd("ids", "profile", null));
    }
}
