/*
 * Tests AudioCacheService's download path against Host's local HTTP server, and tests
 * AudioCacheMap on its own for least-recently-used eviction and for merging. The download tests
 * send ACTION_DOWNLOAD intents and run the looper until the downloaded or error counts reach a
 * target. They then inspect the cache through isInCache, getFilePath and getItem. The server
 * answers with the request path as its body, so a cached file's contents can be checked against
 * its URL's path.
 */
package com.LorsaNia.zongi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Host host = new Host();
    private AudioCacheService service;
    private List<Intent> downloaded;
    private List<Intent> errors;

    @Before public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = host.start(AudioCacheService.class);
        downloaded = host.listen(AudioCacheService.BROADCAST_DOWNLOADED);
        errors = host.listen(AudioCacheService.BROADCAST_ERROR);
    }

    @After public void tearDown() {
        host.shutDown();
    }

    private Intent download(String url) {
        return new Intent(AudioCacheService.ACTION_DOWNLOAD).setClass(service, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url);
    }

    @Test public void downloadCachesEachFileAndThenAnswersAlreadyInCache() throws Exception {
        host.send(download(host.url("/a.mp3")));
        host.send(download(host.url("/b.mp3")));
        // Both downloads may run concurrently; the wait only needs both to have been broadcast.
        host.runUntil(() -> downloaded.size() == 2);

        for (String path : new String[] {"/a.mp3", "/b.mp3"}) {
            assertTrue(service.isInCache(host.url(path)));
            File file = new File(service.getFilePath(host.url(path)));
            // The server's body is the path itself, so the file for "/a.mp3" holds exactly
            // "/a.mp3".
            assertEquals(path, new String(Files.readAllBytes(file.toPath())));
            assertTrue(file.getPath().startsWith(service.getCacheDirectory()));
            // The cached file name ends with the URL's last segment, for example "a.mp3", but may
            // carry more in front of it.
            assertTrue(file.getName().endsWith(path.substring(1)));
        }
        assertFalse(service.getFilePath(host.url("/a.mp3")).equals(service.getFilePath(host.url("/b.mp3"))));

        List<Intent> already = host.listen(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        // A repeat request for a cached URL answers with already-in-cache, and the downloaded
        // count stays at 2.
        host.send(download(host.url("/a.mp3")));
        host.runUntil(() -> already.size() == 1);
        assertEquals(2, downloaded.size());
        // Nothing is downloading, so the download notification is not left behind.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test public void errorAnswersCacheNothing() {
        host.send(download(host.url("/missing.ogg")));
        host.send(download(host.url("/page.html")));
        host.runUntil(() -> errors.size() == 2);
        // The 404 status appears in the error's file extra.
        assertTrue(errors.get(0).getStringExtra(AudioCacheService.EXTRA_FILE).contains("404"));
        // A 200 answer is still refused when its content type is text/html.
        assertTrue(errors.get(1).getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
        for (String path : new String[] {"/missing.ogg", "/page.html"}) {
            assertFalse(service.isInCache(host.url(path)));
            // A failed URL stays in the map in state ERROR rather than being dropped, and
            // getFilePath still gives a path, but no file exists there.
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(host.url(path)).state);
            assertFalse(new File(service.getFilePath(host.url(path))).exists());
        }
        assertTrue(downloaded.isEmpty());
    }

    @Test public void deleteRemovesCachedFile() {
        host.send(download(host.url("/a.mp3")));
        host.runUntil(() -> downloaded.size() == 1);
        File file = new File(service.getFilePath(host.url("/a.mp3")));

        List<Intent> deleted = host.listen(AudioCacheService.BROADCAST_DELETED);
        // Delete takes the same URI extra as download.
        host.send(new Intent(AudioCacheService.ACTION_DELETE).setClass(service, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, host.url("/a.mp3")));
        host.runUntil(() -> deleted.size() == 1);
        assertFalse(file.exists());
        assertFalse(service.isInCache(host.url("/a.mp3")));
    }

    @Test public void autoplaySendsItsIntentOnceDownloaded() {
        // An immutable broadcast PendingIntent; the service is expected to send it once the file
        // is cached.
        PendingIntent autoplay = PendingIntent.getBroadcast(service, 0,
                new Intent("com.LorsaNia.zongi.test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.send(download(host.url("/a.mp3")).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));
        host.runUntil(() -> downloaded.size() == 1);
        // These are app-wide broadcasts, not local ones, so Host.listen would not see them; the
        // autoplay intent must be the latest one sent.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.LorsaNia.zongi.test.AUTOPLAY", sent.get(sent.size() - 1).getAction());
    }

    @Test public void boundCallerHearsStateChanges() {
        List<CacheItem.CacheState> heard = new ArrayList<>();
        // onBind hands back a ServiceBinder whose getService gives the service instance itself.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent());
        ((AudioCacheService) binder.getService()).setStatusListener((key, state) -> heard.add(state));
        // Called directly, not through an intent, so the listener sees the whole sequence from
        // queueing onwards.
        service.downloadFile(host.url("/a.mp3"));
        host.runUntil(() -> downloaded.size() == 1);
        assertEquals(List.of(CacheItem.CacheState.QUEUED, CacheItem.CacheState.DOWNLOADING,
                CacheItem.CacheState.DOWNLOADED), heard);
    }

    @Test public void cacheMapPastItsMaximumDeletesLeastRecentlyUsedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each evicted key together with the result it reports.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
        File old = File.createTempFile("old", ".mp3");
        map.setPath("old", old.getPath());
        map.setDownloaded("old", true);
        map.setState("used", CacheItem.CacheState.READY);
        // A lookup counts as a use, which makes "used" more recent than "old".
        map.isDownloaded("used");
        // A third entry goes past capacity 2, so "old", the least recently used, is evicted, its
        // file is deleted and the listener gets "old true".
        map.setState("new", CacheItem.CacheState.QUEUED);
        assertFalse(old.exists());
        assertEquals(List.of("old true"), deleted);
        assertTrue(map.contains("used") && map.contains("new") && !map.contains("old"));

        // The one used least recently goes first, not the one added first.
        map.isDownloaded("used");
        // Order before this line is new, then used (touched again just above); adding "newer"
        // evicts "new".
        map.setState("newer", CacheItem.CacheState.QUEUED);
        assertTrue(map.contains("used") && !map.contains("new"));
    }

    @Test public void mergeTakesMissingAndNewlyDownloadedEntries() {
        AudioCacheMap mine = new AudioCacheMap(10, null);
        mine.setPath("kept", "/mine/kept");
        mine.setDownloaded("kept", true);
        mine.setPath("pending", "/mine/pending");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("kept", "/other/kept");
        other.setDownloaded("kept", true);
        other.setPath("pending", "/other/pending");
        other.setDownloaded("pending", true);
        other.setPath("extra", "/other/extra");

        mine.mergeFrom(other);
        // Downloaded in both maps, so mine keeps its own path.
        assertEquals("/mine/kept", mine.getPath("kept"));
        // Not downloaded in mine but downloaded in other, so other's path replaces it.
        assertEquals("/other/pending", mine.getPath("pending"));
        assertEquals("/other/extra", mine.getPath("extra"));
        // The reverse lookup from path to key covers entries taken in by the merge.
        assertEquals("extra", mine.getFileName("/other/extra"));
    }
}
