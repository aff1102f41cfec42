/*
 * Tests how AudioCacheService saves its cache map to named files in app storage and loads them
 * back, all driven through Host. Commands go in as intents, the main looper runs until a watched
 * local broadcast list (errors, saved, loaded) reaches a count, and then the service's lookups are
 * checked. A file name is the EXTRA_FILENAME string, and getFileStreamPath resolves it. One test
 * replaces both `host` and `service` partway through, so tearDown shuts down whichever host is
 * current at the end.
 */
package com.LorsaNia.zongi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFileTest {
    /**
     * Not final, because endOfDownloadsSavesCurrentFileWhichNewServiceLoads swaps in a second Host
     * after shutting down the first.
     */
    private Host host = new Host();
    private AudioCacheService service;
    /**
     * Filled from setUp onwards; loadNewFile counts on this list to know when a load has failed.
     */
    private List<Intent> errors;

    @Before public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = host.start(AudioCacheService.class);
        errors = host.listen(AudioCacheService.BROADCAST_ERROR);
    }

    @After public void tearDown() {
        host.shutDown();
    }

    private Intent command(String action) {
        return new Intent(action).setClass(service, AudioCacheService.class);
    }

    private void download(String path) {
        host.send(command(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, host.url(path)));
    }

    // A cache file that does not exist yet: loading it fails, and it becomes the file to save to.
    private void loadNewFile(String fileName) {
        // Takes a snapshot of the count so the wait ends on exactly one new error, even when
        // earlier tests steps already produced some; with 0 recorded it waits for 1.
        int before = errors.size();
        host.send(command(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, fileName));
        host.runUntil(() -> errors.size() == before + 1);
    }

    @Test public void endOfDownloadsSavesCurrentFileWhichNewServiceLoads() {
        loadNewFile("first");
        List<Intent> saved = host.listen(AudioCacheService.BROADCAST_SAVED);
        download("/a.mp3");
        download("/b.mp3");
        // Two downloads are sent, but the wait is for the first save broadcast only, and it must
        // name the file loaded before the downloads.
        host.runUntil(() -> saved.size() == 1);
        assertEquals("first", saved.get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        String urlA = host.url("/a.mp3");
        String urlB = host.url("/b.mp3");
        // Paths are read before shutdown so the reloaded map can be compared against them.
        String pathA = service.getFilePath(urlA);
        String pathB = service.getFilePath(urlB);
        host.shutDown();
        // Clears the map kept statically under this name, which outlives the destroyed service, so
        // the next load cannot simply reuse it in memory.
        AudioCacheService.putCacheMap("first", null);

        // A fresh Host is needed because shutDown destroyed every service the old one held.
        host = new Host();
        service = host.start(AudioCacheService.class);
        List<Intent> loaded = host.listen(AudioCacheService.BROADCAST_LOADED);
        host.send(command(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "first"));
        host.runUntil(() -> loaded.size() == 1);
        assertTrue(service.isInCache(urlA) && service.isInCache(urlB));
        assertEquals(pathA, service.getFilePath(urlA));
        assertEquals(pathB, service.getFilePath(urlB));
    }

    @Test public void saveCacheWritesNamedFileWhichLoadAskedMeanwhileWaitsFor() throws Exception {
        List<Intent> saved = host.listen(AudioCacheService.BROADCAST_SAVED);
        List<Intent> loaded = host.listen(AudioCacheService.BROADCAST_LOADED);
        // Marks the key downloaded directly, so the map has an entry to save without any network.
        service.setCacheFlag("k", true);
        host.send(command(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "named"));
        host.send(command(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "named"));
        // Right after both intents are sent, the load has not switched the current file yet; it
        // completes later, when the looper runs.
        assertEquals("", service.currentFileName);
        host.runUntil(() -> loaded.size() == 1);
        // By the time the load broadcast arrives, the save has already happened, so the load
        // waited for the file being written.
        assertEquals(1, saved.size());
        // Reads the written file straight from disk, independent of the service's copy.
        assertTrue(AudioCacheMap.load(service.getFileStreamPath("named")).isDownloaded("k"));
        assertEquals("named", service.currentFileName);
        assertTrue(service.isInCache("k"));
    }

    @Test public void loadingMissingFileBroadcastsError() {
        loadNewFile("missing");
        // A load of a file that does not exist still makes it the current file, even though it
        // broadcasts an error.
        assertEquals("missing", service.currentFileName);
    }

    @Test public void mergeAndDeleteTakesOtherFileIntoCurrentCache() throws Exception {
        // Capacity 10 with no deletion listener, so nothing here is evicted.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPath("x", "/cache/x");
        old.setDownloaded("x", true);
        File oldFile = service.getFileStreamPath("old");
        old.save(oldFile);
        loadNewFile("current");
        service.setCacheFlag("y", true);

        List<Intent> loaded = host.listen(AudioCacheService.BROADCAST_LOADED);
        // Sent to AudioCacheLoader rather than the cache service; Host.send creates that service
        // on first use. The merge flag's key is written out literally.
        host.send(new Intent(service, AudioCacheLoader.class).putExtra(AudioCacheService.EXTRA_FILENAME, "old")
                .putExtra("com.LorsaNia.zongi.extra.MERGE_AND_DELETE", true));
        // Waits both for the load broadcast and for the merged file to be removed.
        host.runUntil(() -> loaded.size() == 1 && !oldFile.exists());
        assertTrue(service.isInCache("x") && service.isInCache("y"));
        assertEquals("/cache/x", service.getFilePath("x"));
        // The static map kept under "current" holds the merged entry, not just the service's own
        // view.
        assertTrue(AudioCacheService.getCacheMap("current").isDownloaded("x"));
    }

    @Test public void downloadEndingAfterSwitchIsRecordedInItsOwnFile() throws Exception {
        loadNewFile("first");
        download("/a.mp3");
        // Switches files while the download of a.mp3 may still be running; loadNewFile waits only
        // for the error, not for the download.
        loadNewFile("second");
        File first = service.getFileStreamPath("first");
        // The download ends asynchronously, so this polls until the first file is written.
        host.runUntil(() -> first.exists());
        AudioCacheMap recorded = AudioCacheMap.load(first);
        assertTrue(recorded.isDownloaded(host.url("/a.mp3")));
        assertEquals(service.getFilePath(host.url("/a.mp3")), recorded.getPath(host.url("/a.mp3")));
    }
}
