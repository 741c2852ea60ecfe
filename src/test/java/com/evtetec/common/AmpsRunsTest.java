/*
 * Drives the launcher's DOOF and level-of-the-week AMPS managers against an AmpsContentServer
 * rooted in a temporary folder. It checks the files they write under the app's external data
 * folder and the calls they make to Engine. Each test seeds server content with put and sets free
 * space through ShadowStatFs before it builds LauncherActivity, because the activity's setup
 * already starts a run. Downloads finish on other threads, so the tests await Engine calls rather
 * than checking at once. startServer points the amps.server system property at the server and
 * clears recorded calls, and stopServer restores the property.
 */
package com.evtetec.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.evtetec.ZeDetective.LauncherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import standin.AmpsContentServer;
import standin.Engine;

import static com.evtetec.common.AmpsContent.await;
import static com.evtetec.common.AmpsContent.count;
import static com.evtetec.common.AmpsContent.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AmpsRunsTest {
    /**
     * These are the server-side app folders that put fills for the DOOF and the level-of-the-week
     * content.
     */
    private static final String DOOF = "wmm-halfempty-venice-iap";
    private static final String LOTW = "wmm-lotw-domestic";

    @Rule
    public TemporaryFolder content = new TemporaryFolder();
    private AmpsContentServer server;
    private String defaultServer;
    private String doofDir;
    private String lotwDir;

    @Before
    public void startServer() throws Exception {
        server = new AmpsContentServer(content.getRoot());
        // setProperty returns the earlier value, which is kept so stopServer can put it back.
        defaultServer = System.setProperty("amps.server", server.url());
        // Downloads land in amps/doof/ and amps/lotw/ under the app's external data folder. Both
        // paths end in a slash, so file names can be appended directly.
        String appDir = Environment.getExternalStorageDirectory() + "/Android/data/" + RuntimeEnvironment.getApplication().getPackageName();
        doofDir = appDir + "/amps/doof/";
        lotwDir = appDir + "/amps/lotw/";
        // Engine.calls is static and outlives a test, so it is cleared for each one.
        Engine.calls.clear();
    }

    @After
    public void stopServer() {
        server.stop();
        System.setProperty("amps.server", defaultServer);
    }

    private static void freeSpace(int blocks) {
        // The same count is registered as total, free and available blocks. With 0 the runs report
        // that memory is needed, and 100000 leaves room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void iapRunDownloadsNewAndNewerContentOnce() throws Exception {
        put(content.getRoot(), DOOF, "pack1", "1.0", "pack1.zip", "Content/pack1/a.txt");
        File extra = put(content.getRoot(), DOOF, "extra", "1.0", "extra.dat");
        freeSpace(100000);
        // The activity's setup starts the first DOOF run, so content and free space must already
        // be in place.
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        DoofAssetAMPSManager doof = activity.mDoofAssetAMPSManager;

        // The run is finished once, when both downloads are.
        await("notifyAMPSDoofDownloadFinished()", 1);
        // The single availability notice carries the byte length of the plain file extra.dat.
        assertEquals(1, count("notifyAMPSDoofDownloadAvailable(" + extra.length() + ")"));
        assertEquals("Content/pack1/a.txt 1.0\n", read(doofDir + "Content/pack1/a.txt"));
        // The zip is unpacked into Content/ and is not left behind.
        assertFalse(new File(doofDir + "pack1.zip").exists());
        assertEquals("extra 1.0\n", read(doofDir + "extra.dat"));
        assertEquals(1, count("notifyAddFilePathToFileManager(" + doofDir + "Content)"));
        assertEquals(1, count("notifyAMPSDoofInitFileSystem(" + doofDir + ", true)"));
        assertEquals(1, count("notifyAMPSDoofDownloadFinished()"));
        String catalog = read(doofDir + "localDoofAmpsCatalog.catalog");
        // split gives one more piece than there are matches, so subtracting one counts the assets
        // marked downloaded: pack1 and extra give 2.
        assertEquals(2, catalog.split("isDownloaded=true").length - 1);

        Engine.calls.clear();
        doof.initializeAMPS();
        // With nothing new to fetch, the run ends in two finished calls that have an empty asset
        // argument and no availability notice.
        await("notifyLoWAMPSDownloadFinished(" + doofDir + ", , true)", 2);
        assertTrue(Engine.named("notifyAMPSDoofDownloadAvailable").isEmpty());

        // The server now lists both versions of pack1.
        put(content.getRoot(), DOOF, "pack1", "2.0", "pack1.zip", "Content/pack1/a.txt");
        Engine.calls.clear();
        doof.initializeAMPS();
        await("notifyAMPSDoofDownloadFinished()", 1);
        assertEquals("Content/pack1/a.txt 2.0\n", read(doofDir + "Content/pack1/a.txt"));
        // Only pack1 2.0 is new, so there is exactly one availability notice.
        assertEquals(1, Engine.named("notifyAMPSDoofDownloadAvailable").size());
        assertTrue(read(doofDir + "localDoofAmpsCatalog.catalog").contains("asset=pack1, ver=2.0,"));

        // Offline, one asset still to download holds back the finished notifications, whichever
        // asset the catalog lists last, and is reported as available.
        File catalogFile = new File(doofDir + "localDoofAmpsCatalog.catalog");
        List<String> lines = Files.readAllLines(catalogFile.toPath());
        // Editing the saved catalog makes extra count as not downloaded without any change on the
        // server.
        lines.replaceAll(line -> line.contains("asset=extra,") ? line.replace("isDownloaded=true", "isDownloaded=false") : line);
        Files.write(catalogFile.toPath(), lines);
        Engine.calls.clear();
        doof.setDownloadedAssetFolderMapping();
        doof.requestAMPSDownloadAvailable();
        // The exact list proves that no finished call is made while an asset is still pending.
        assertEquals(Arrays.asList("notifyAMPSDoofDownloadAvailable(" + extra.length() + ")", "notifyAMPSAvailability(true)"), Engine.calls);
    }

    @Test
    public void tooLittleSpaceQueuesNothingUntilTheRunIsCancelledAndStartedAgain() throws Exception {
        put(content.getRoot(), DOOF, "pack1", "1.0", "pack1.zip", "Content/pack1/a.txt");
        put(content.getRoot(), LOTW, "week12", "1.0", "lotw_week12.zip", "Content/week12/b.txt");
        // With no free space the expected result is a memory notice and a level-of-the-week
        // failure, with nothing queued and no catalog written.
        freeSpace(0);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        DoofAssetAMPSManager doof = activity.mDoofAssetAMPSManager;

        await("notifyAMPSMemoryNeeded()", 1);
        await("notifyLoWAMPSDownloadFailed()", 1);
        // The pause gives a download that was wrongly queued time to show up before the negative
        // checks.
        Thread.sleep(300);
        assertTrue(Engine.named("notifyAMPSDoofDownloadAvailable").isEmpty());
        assertFalse(new File(doofDir + "localDoofAmpsCatalog.catalog").exists());

        freeSpace(100000);
        // cancelDownloading comes before initializeAMPS, so the stalled run is ended before the
        // next one begins.
        doof.cancelDownloading();
        doof.initializeAMPS();
        // The level-of-the-week manager is restarted on its own, and its finished call names
        // lotwDir and the asset week12.
        activity.mLevelOfWeekAssetManager.initializeAMPS();
        await("notifyAMPSDoofDownloadFinished()", 1);
        assertTrue(new File(doofDir + "Content/pack1/a.txt").exists());
        await("notifyLoWAMPSDownloadFinished(" + lotwDir + ", week12, true)", 1);
    }

    @Test
    public void iapRunRetriesOnResumeAfterAnErrorThenMapsOfflineAndResets() throws Exception {
        put(content.getRoot(), DOOF, "pack1", "1.0", "pack1.zip", "Content/pack1/a.txt");
        freeSpace(100000);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Removing wifi before setup holds the first run back, and the 300 ms sleep then confirms
        // that it has not finished.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        DoofAssetAMPSManager doof = controller.get().mDoofAssetAMPSManager;
        Thread.sleep(300);
        assertTrue(Engine.named("notifyAMPSDoofDownloadFinished").isEmpty());

        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // With wifi back, the test pauses and resumes the activity to start the retry.
        controller.pause().resume();
        await("notifyAMPSDoofDownloadFinished()", 1);

        // With the server stopped, fetching the catalog fails.
        server.stop();
        // A catalog that cannot be fetched fails the run, and resuming starts another.
        doof.initializeAMPS();
        await("notifyAMPSDoofDownloadFailed(true)", 1);
        controller.pause().resume();
        // The second failure comes from the resume, so each resume after an error starts another
        // run.
        await("notifyAMPSDoofDownloadFailed(true)", 2);

        Engine.calls.clear();
        // Offline, mapping from the saved catalog still reports the downloaded content as finished
        // and gives no availability notice.
        doof.setDownloadedAssetFolderMapping();
        assertEquals(1, count("notifyLoWAMPSDownloadFinished(" + doofDir + ", , true)"));
        assertEquals(1, count("notifyAMPSDoofDownloadFinished()"));
        assertTrue(Engine.named("notifyAMPSDoofDownloadAvailable").isEmpty());

        // reset deletes the local catalog, after which mapping tells the engine nothing.
        doof.reset();
        assertFalse(new File(doofDir + "localDoofAmpsCatalog.catalog").exists());
        Engine.calls.clear();
        doof.setDownloadedAssetFolderMapping();
        assertTrue(Engine.calls.isEmpty());
    }

    @Test
    public void levelOfTheWeekRunReportsTheWeekFolder() throws Exception {
        put(content.getRoot(), LOTW, "week12", "1.0", "lotw_week12.zip", "Content/week12/b.txt");
        freeSpace(100000);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        LevelOfWeekAssetManager lotw = activity.mLevelOfWeekAssetManager;

        // A level-of-the-week finish names the folder and the week asset, unlike the DOOF finish
        // with its empty asset.
        String finished = "notifyLoWAMPSDownloadFinished(" + lotwDir + ", week12, true)";
        await(finished, 1);
        assertEquals(1, count("notifyLoWAMPSInitFileSystem(" + lotwDir + "Content)"));
        assertEquals("Content/week12/b.txt 1.0\n", read(lotwDir + "Content/week12/b.txt"));

        // A refresh with no network ends at once, so the next one runs; so does one with nothing new.
        Thread.sleep(300);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Mobile is removed for one refresh and restored at once. The offline and online refreshes
        // together must bring the finished count to 2.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        lotw.initializeAMPS();
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        lotw.initializeAMPS();
        await(finished, 2);
        // A further refresh with nothing new still reports finished, which makes the count 3.
        lotw.initializeAMPS();
        await(finished, 3);

        server.stop();
        Engine.calls.clear();
        // With the server stopped, mapping from the saved catalog gives exactly one finished call.
        lotw.setDownloadedAssetFolderMapping();
        assertEquals(1, count(finished));

        lotw.reset();
        assertFalse(new File(lotwDir + "localLOTWAmpsCatalog.catalog").exists());
    }
}
