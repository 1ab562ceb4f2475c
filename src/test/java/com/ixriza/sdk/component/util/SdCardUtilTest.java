package com.ixriza.sdk.component.util;

import static org.junit.Assert.assertArrayEquals;

import android.content.Context;
import android.os.Environment;

import com.ixriza.testing.SdkTestEnv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SdCardUtilTest {

    @Test
    public void legacyValuesAreMigratedToTheDownloadsFolder() throws Exception {
        SdkTestEnv.startApp();
        Context context = RuntimeEnvironment.getApplication();
        File root = Environment.getExternalStorageDirectory();
        File legacy = new File(root, ".ae2232de6c7d4e03f45a595f2c720687/ids/player");
        legacy.getParentFile().mkdirs();
        byte[] stored = {1, 2, 3};
        Files.write(legacy.toPath(), stored);
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        context.getSharedPreferences("sdcardutil", Context.MODE_PRIVATE).edit().clear().commit();

        SdCardUtil.init(context);
        SdkTestEnv.idleUntil(() -> context.getSharedPreferences("sdcardutil", Context.MODE_PRIVATE).getBoolean("hasMigrated", false));
        File migrated = new File(root, Environment.DIRECTORY_DOWNLOADS + "/ae2232de6c7d4e03f45a595f2c720687/ids/player");
        assertArrayEquals(stored, Files.readAllBytes(migrated.toPath()));
    }
}
