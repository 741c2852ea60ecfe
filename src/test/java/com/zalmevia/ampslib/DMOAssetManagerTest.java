/*
 * Tests DMOAssetManager against a local AmpsContentServer. The server serves a temporary folder
 * that put fills with asset versions, and the amps.server system property points at it during each
 * test. The tests cover building the catalog from the server list, saving and restoring the local
 * catalog, download checks that keep files inside the asset folder, and the concurrent download
 * limit together with stopping. Downloads report to the delegate, which logs events in a
 * thread-safe list. awaitEvents polls that list because the downloads run on other threads.
 */
package com.zalmevia.ampslib;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.AmpsContentServer;

import static com.evtetec.common.AmpsContent.put;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class DMOAssetManagerTest {
    @Rule
    public TemporaryFolder folders = new TemporaryFolder();
    private File content;
    private File assets;
    private AmpsContentServer server;
    private String defaultServer;
    /**
     * Copy-on-write, so download threads can append while the test reads and iterates.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    /**
     * Opened once, by the last test or by stopServer, and it then lets held downloads go on. Each
     * test instance gets a new latch, so hold cannot be reused within one test after release.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Volatile, so download threads see the value the test thread sets.
     */
    private volatile boolean hold = false;

    /** Records what a download reports; while hold is set, running downloads wait in their first progress update. */
    private final DMOAssetDownloaderDelegateProtocol delegate = new DMOAssetDownloaderDelegateProtocol() {
        public void onAssetDownloadStarted(String assetName) { events.add("started " + assetName); }
        public void onAssetDownloadProgressUpdate(String assetName, float percent) {
            try {
                // Blocks whichever thread reports progress, so a held download stays running until
                // release opens.
                if (hold) release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, so the caller can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
        public void onAssetDownloadTotalProgressUpdate(float percent) { }
        public void onAssetDownloadComplete(String assetName) { events.add("complete " + assetName); }
        public void onAssetDownloadAllFinished() { }
        public void onAssetDownloadCancelled(String assetName) { events.add("cancelled " + assetName); }
        public void onAssetDownloadFailed(String assetName, Exception error) { events.add("failed " + assetName); }
    };

    @Before
    public void startServer() throws Exception {
        // server holds what the catalog lists. device/assets is the manager's asset folder, and
        // its parent lets the tests detect files written outside it.
        content = folders.newFolder("server");
        assets = folders.newFolder("device", "assets");
        server = new AmpsContentServer(content);
        // setProperty returns the previous value, which is kept so stopServer can put it back.
        defaultServer = System.setProperty("amps.server", server.url());
    }

    @After
    public void stopServer() {
        // Opened first, so any download still held in a progress update can finish before the
        // server stops.
        release.countDown();
        server.stop();
        System.setProperty("amps.server", defaultServer);
    }

    private DMOAssetManager loadedManager() throws InterruptedException {
        return fetchedManager(true);
    }

    /** A manager whose catalog fetch has loaded (or, with loads false, failed). */
    private DMOAssetManager fetchedManager(final boolean loads) throws InterruptedException {
        final CountDownLatch loaded = new CountDownLatch(1);
        DMOAssetManager manager = new DMOAssetManager(assets.getPath(), "app", "en", "HQ", "1.0", "android", "0800x0480");
        manager.downloadAssetCatalogFromServerBuildAssetCatalog(true, new DMOAssetManagerDelegateProtocol() {
            // Only the expected callback counts down. The await therefore fails the test if the
            // other callback fires instead, or if nothing comes within 10 seconds.
            public void assetManagerServerListDidFinishLoading() { if (loads) loaded.countDown(); }
            public void assetManagerServerListDidFailWithError(Throwable error) { if (!loads) loaded.countDown(); }
        });
        assertTrue(loaded.await(10, TimeUnit.SECONDS));
        return manager;
    }

    private void awaitEvents(int count) throws InterruptedException {
        // Polls for up to 200 x 50 ms = 10 seconds until count events have arrived. It then waits
        // 200 ms more, so an extra, unexpected event is caught by the exact size check.
        for (int i = 0; i < 200 && events.size() < count; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        // The event list is the message, so a failure shows what did arrive.
        assertEquals(events.toString(), count, events.size());
    }

    @Test
    public void builtCatalogKeepsTheNewestVersionAndSurvivesASaveAndRestore() throws Exception {
        // Listed in name order: 1.0, 10.0, then 2.0, which is older than 10.0.
        put(content, "app", "a", "1.0", "a.txt");
        put(content, "app", "a", "10.0", "a.txt");
        put(content, "app", "a", "2.0", "a.txt");
        // The extra paths after b.zip are its archive contents, which makes b an archive asset.
        put(content, "app", "b", "1.0", "b.zip", "Content/b/1.txt", "Content/b/2.txt");
        DMOAssetManager manager = loadedManager();

        // Four entries: all three versions of a and the one of b. The server catalog keeps every
        // version, while assetNamed gives the newest.
        assertEquals(4, manager.getServerAssetCatalog().size());
        // 10.0 wins over 2.0 although 2.0 is listed later, so the newest version is picked by
        // numeric order, not listing order.
        assertEquals("10.0", manager.assetNamed("a").getAssetVersion());
        assertEquals("10.0", manager.latestVersionForAssetNamed("a"));
        assertTrue(manager.assetNamed("b").isArchive());
        assertFalse(manager.assetNamed("a").isArchive());

        assertFalse(manager.serverHasNewerVersionForAssetNamed("a"));
        // Lowering the local version to 2.0 makes the server's 10.0 newer. Below, an asset missing
        // from the local catalog also counts as newer, but an unknown name does not.
        manager.assetNamed("a").setAssetVersion("2.0");
        assertTrue(manager.serverHasNewerVersionForAssetNamed("a"));
        manager.getCurrentLocalAssetCatalog().remove("b");
        assertTrue(manager.serverHasNewerVersionForAssetNamed("b"));
        assertFalse(manager.serverHasNewerVersionForAssetNamed("unknown"));

        // b was removed above, so the saved local catalog holds only a. Its description is
        // compared as a whole, so what it reports of a, now marked downloaded, must survive the
        // round trip.
        manager.assetNamed("a").setDownloaded(true);
        File saved = new File(folders.getRoot(), "catalog");
        manager.saveLocalAssetCatalogStateToFileAtPath(saved.getPath());
        DMOAssetManager restored = new DMOAssetManager(assets.getPath(), "app", "en", "HQ", "1.0", "android", "0800x0480");
        restored.restoreLocalAssetCatalogStateFromFileAtPath(saved.getPath());
        assertEquals(1, restored.getCurrentLocalAssetCatalog().size());
        assertEquals(manager.assetNamed("a").description(), restored.assetNamed("a").description());

        // Only the newest version of a is queued, and b, now missing from the local catalog, too.
        assertEquals(2, manager.resumeDownloadingAssets(delegate));
        // Two starts plus two completions.
        awaitEvents(4);
        // containsAll, because the two downloads may finish in either order.
        assertTrue(events.containsAll(Arrays.asList("complete a", "complete b")));
    }

    @Test
    public void aCatalogAnswerWithoutABodyFailsTheFetch() throws Exception {
        // A bare JDK server on a free loopback port that answers every path with 204 and no body.
        HttpServer noBody = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        noBody.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        noBody.start();
        // The property is set back by stopServer after this test.
        System.setProperty("amps.server", "http://127.0.0.1:" + noBody.getAddress().getPort() + "/");
        try {
            // fetchedManager(false) asserts that the failure callback fires within 10 seconds.
            fetchedManager(false);
        } finally {
            noBody.stop(0);
        }
    }

    @Test
    public void downloadsAreCheckedAndKeptInsideTheAssetFolder() throws Exception {
        put(content, "app", "plain", "1.0", "plain.txt");
        put(content, "app", "sized", "1.0", "sized.txt");
        put(content, "app", "escape", "1.0", "escape.zip", "../escaped.txt");
        // put returns the served file, so it can be deleted below to make that fetch fail.
        File gone = put(content, "app", "gone", "1.0", "gone.txt");
        DMOAssetManager manager = loadedManager();

        // Queued by itself, outside a batch with a total size.
        manager.downloadAssetNamed("plain", "plain", delegate);
        awaitEvents(2);
        // Index 1 is the second event; the first is the start.
        assertEquals("complete plain", events.get(1));

        // Claims 3 bytes on the server, so the download is expected to fail its size check.
        manager.assetNamed("sized").setFileSizeOnServer(3);
        manager.resumeDownloadingAssets(manager.assetNamed("sized"), delegate);
        awaitEvents(4);
        assertEquals("failed sized", events.get(3));

        // Not found, with no size to check against.
        gone.delete();
        manager.assetNamed("gone").setFileSizeOnServer(0);
        manager.downloadAssetNamed("gone", "gone", delegate);
        awaitEvents(6);
        assertEquals("failed gone", events.get(5));

        // The archive holds an entry that climbs to the parent folder. Extraction must fail
        // without writing it, and the downloaded zip must not be left behind either.
        manager.resumeDownloadingAssets(manager.assetNamed("escape"), delegate);
        awaitEvents(8);
        assertEquals("failed escape", events.get(7));
        assertFalse(new File(assets.getParentFile(), "escaped.txt").exists());
        assertFalse(new File(assets, "escape.zip").exists());

        // Here the asset's own file name climbs out of the folder. Queuing it must throw a
        // RuntimeException rather than report through the delegate.
        manager.addAssetNamed("outside", "../outside.txt", DMOAsset.DMOAssetDeploymentType.AssetTypeOptional, false, false);
        try {
            manager.downloadAssetNamed("outside", "outside", delegate);
            fail("a file name outside the asset folder was queued");
        } catch (RuntimeException expected) {
        }
        File outside = new File(assets.getParentFile(), "outside.txt");
        outside.createNewFile();
        // Removing by the same relative path must leave the file outside the folder untouched.
        manager.removeDownloadedAssetFileNamed("../outside.txt");
        assertTrue(outside.exists());
    }

    @Test
    public void downloadsRunAtMostTheLimitAndStopOnRequest() throws Exception {
        put(content, "app", "a", "1.0", "a.txt");
        put(content, "app", "b", "1.0", "b.txt");
        put(content, "app", "c", "1.0", "c.txt");
        // The queue can be resumed as soon as a manager exists.
        new DMOAssetManager(assets.getPath(), "app", "en", "HQ", "1.0", "android", "0800x0480").resumeDownloadQueue();
        DMOAssetManager manager = loadedManager();
        // A limit of two with three queued: two start and block in their first progress update
        // because hold is set, and one stays pending.
        manager.setMaxConcurrentDownloads(2);
        hold = true;

        assertEquals(3, manager.resumeDownloadingAssets(delegate));
        // Only two starts can arrive while the running downloads are held.
        awaitEvents(2);
        assertEquals(2, manager.getCurrentDownload().size());
        assertEquals(1, manager.pendingDownloads());

        // Stops first and releases after, so the held downloads resume only to find they were
        // stopped. Each started name must then also have a cancelled event.
        manager.stopAllDownloads();
        release.countDown();
        // Four events: two starts and two cancels. The pending third download never starts.
        awaitEvents(4);
        for (String started : events.subList(0, 2)) {
            assertTrue(events.contains(started.replace("started", "cancelled")));
        }
        assertEquals(0, manager.pendingDownloads());
        assertEquals(0, manager.getCurrentDownload().size());
    }
}
