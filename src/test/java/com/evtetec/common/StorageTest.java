/*
 * Checks WMWRenderer's static storage helpers against external storage states set through
 * ShadowEnvironment and block counts from ShadowStatFs. It also checks that getAppDataPath moves
 * .db files from the external files folder into an internal data folder and leaves other files
 * where they are.
 */
package com.evtetec.common;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    @Test
    public void storageIsUsedOnlyWhenMountedReadWrite() {
        File root = Environment.getExternalStorageDirectory();
        // Total, free and available blocks differ, so the assertions can tell that the available
        // count is the one used.
        ShadowStatFs.registerStats(root, 2000000, 1500000, 1000000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(WMWRenderer.isStorageAvailable());
        assertEquals(root.getPath(), WMWRenderer.getRootPath());
        // 1000000 available blocks of 4096 bytes make 4096000000 bytes, which is past the int
        // range, hence the long.
        assertEquals(1000000L * 4096, WMWRenderer.getFreeSpaceSize());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // Read-only storage counts as unavailable, giving an empty root path and zero free space.
        assertFalse(WMWRenderer.isStorageAvailable());
        assertEquals("", WMWRenderer.getRootPath());
        assertEquals(0, WMWRenderer.getFreeSpaceSize());
    }

    @Test
    public void appDataPathMovesDatabasesInside() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        File external = new File(Environment.getExternalStorageDirectory(), "Android/data/" + pkg + "/files");
        external.mkdirs();
        // One .db file and one other file show that only the .db file is moved.
        new File(external, "save.db").createNewFile();
        new File(external, "notes.txt").createNewFile();
        WMWRenderer renderer = new WMWRenderer(RuntimeEnvironment.getApplication(), 1f);

        String internal = renderer.getAppDataPath(pkg);

        // The result is the internal files dir plus data/, ending in a slash.
        assertEquals(RuntimeEnvironment.getApplication().getFilesDir() + "/data/", internal);
        assertTrue(new File(internal, "save.db").exists());
        assertFalse(new File(external, "save.db").exists());
        assertTrue(new File(external, "notes.txt").exists());
        assertFalse(new File(internal, "notes.txt").exists());
    }
}
