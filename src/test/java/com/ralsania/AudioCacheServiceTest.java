/*
 * Tests AudioCacheService under Robolectric against a local HTTP server, with Device running the
 * started services and the background threads each time settle is called. Every local broadcast
 * the receiver catches is recorded by its action minus the package prefix, and the assertions
 * check those actions alongside the cache's state, the files on disk and the foreground
 * notification. The cases cover downloading, failed and cancelled downloads, deleting, saving,
 * loading and merging cache files, switching maps while a download is pending, eviction past
 * capacity, and unreadable cache files.
 */
package com.ralsania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The content is all zero except index 77, which setUp sets to 7. That makes the download
     * comparable by its bytes rather than only its length.
     */
    private static final byte[] AUDIO = new byte[100_000];
    private final Device device = new Device();
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        AUDIO[77] = 7;
        // Port 0 lets the system pick a free port, which uri reads back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A path containing "missing" gets a 404 with no body, since a length of -1 means no
            // response body. A path containing "page" gets a 200 with the full body but an HTML
            // content type, yet its download still ends in ERROR.
            boolean found = !path.contains("missing");
            exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? AUDIO.length : -1);
            if (found) {
                exchange.getResponseBody().write(AUDIO);
            }
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR" }) {
            filter.addAction("com.ralsania.FileDownloader.broadcast." + action);
        }
        for (String action : new String[] { "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "LOADED", "SAVED", "ERROR" }) {
            filter.addAction("com.ralsania.AudioCache.broadcast." + action);
        }
        // A filter matches an intent only when it lists every category that intent carries, so
        // this lets broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().replace("com.ralsania.", ""));
            }
        }, filter);
        // Binding makes the service reachable through bindService and returns the same instance
        // that the tests call directly.
        service = device.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String uri(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/" + name;
    }

    /**
     * Sends the request as a start command rather than a method call, then settles so that the
     * service has handled it before the test checks the result.
     */
    private void start(String action, String fromUri) {
        device.app.startService(new Intent("com.ralsania.AudioCache.action." + action, null, device.app, AudioCacheService.class)
            .putExtra("com.ralsania.extra.FROM_URI", fromUri));
        device.settle();
    }

    private AudioCacheMap savedMap(String filename) throws Exception {
        return AudioCacheMap.load(device.app.getFileStreamPath(filename), 10);
    }

    @Test
    public void downloadFetchesTheFileIntoTheCacheInTheForeground() throws Exception {
        // Calling through AudioCacheApi checks that the interface exposes what a bound client
        // uses.
        AudioCacheApi cache = service;
        // download answers at once: the item is QUEUED and the foreground notification is already
        // up before any byte arrives.
        assertTrue(cache.download(uri("song.mp3"), false, false, null));
        assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(uri("song.mp3")).status);
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        device.settle();
        assertTrue(broadcasts.containsAll(List.of("FileDownloader.broadcast.DOWNLOADING",
            "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.DOWNLOADED", "AudioCache.broadcast.DOWNLOADED")));
        assertTrue(cache.isCached(uri("song.mp3")));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(uri("song.mp3"))).toPath()));
        // Once the only download has ended, nothing is open, so the service leaves the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asking again for a file that is already cached is answered with ALREADY_IN_CACHE, and
        // the service does not go back into the foreground.
        start("DOWNLOAD", uri("song.mp3"));
        assertTrue(broadcasts.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());
        // The answer leaves no operation open, so the next download to complete ends the foreground.
        assertTrue(cache.download(uri("next.mp3"), false, false, null));
        assertFalse(shadowOf(service).isForegroundStopped());
        device.settle();
        assertTrue(cache.isCached(uri("next.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadEndsInErrorForAMissingFileOrAPageAndFailsWithoutNetwork() {
        // Both requests run in a single settle each. A 404 and a wrong content type end alike in
        // ERROR, and the page is not cached even though its body arrived.
        start("DOWNLOAD", uri("missing.mp3"));
        start("DOWNLOAD", uri("page.mp3"));
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri("missing.mp3")).status);
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri("page.mp3")).status);
        assertFalse(service.isCached(uri("page.mp3")));

        // With no active network, download refuses at once and returns false, and no foreground is
        // left running.
        shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(uri("song.mp3"), false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelWhileTheDownloadWaitsEndsCancelled() {
        service.download(uri("song.mp3"), false, false, null);
        // The cancel arrives while the download is still queued, because settle has not yet let it
        // run, so the item ends CANCELLED and no file is written.
        service.cancelDownload(uri("song.mp3"));
        device.settle();
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(uri("song.mp3")).status);
        assertFalse(new File(service.getFilePath(uri("song.mp3"))).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        start("DOWNLOAD", uri("song.mp3"));
        File file = new File(service.getFilePath(uri("song.mp3")));
        assertTrue(file.exists());

        start("DELETE", uri("song.mp3"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri("song.mp3")));
        assertTrue(broadcasts.contains("AudioCache.broadcast.DELETED"));
        // deleteItem returns false for a location that was never in the cache.
        assertFalse(service.deleteItem(uri("other.mp3")));
    }

    @Test
    public void savedCacheIsLoadedByANewServiceAndMergedCacheFileIsDeleted() throws Exception {
        service.switchMap("first.json");
        device.settle();
        // Marking the entry available and DOWNLOADED by hand stands in for a finished download,
        // without any network traffic.
        service.setAvailable(uri("song.mp3"), true);
        service.setCacheStatus(uri("song.mp3"), CacheItem.Status.DOWNLOADED);
        device.app.startService(new Intent("com.ralsania.AudioCache.action.SAVE_CACHE", null, device.app, AudioCacheService.class));
        device.settle();
        assertTrue(broadcasts.contains("AudioCache.broadcast.SAVED"));
        // The saved file is read back independently of the service, so this checks what reached
        // the disk.
        assertTrue(savedMap("first.json").isCached(uri("song.mp3")));

        // A new process: the registered maps are gone with the old one.
        device.destroy(AudioCacheService.class);
        AudioCacheService.registerCacheMap("first.json", null);
        // A new service instance has only the file to go on, so it must load first.json from disk,
        // which it signals with LOADED.
        AudioCacheService second = device.bind(AudioCacheService.class);
        second.switchMap("first.json");
        device.settle();
        assertTrue(broadcasts.contains("AudioCache.broadcast.LOADED"));
        assertTrue(second.isCached(uri("song.mp3")));

        // A second map is saved to its own file, then merged in. The result keeps both entries and
        // deletes the merged file.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setAvailable(uri("other.mp3"), true);
        other.save(device.app.getFileStreamPath("other.json"));
        second.mergeCache("other.json");
        device.settle();
        assertTrue(second.isCached(uri("other.mp3")));
        assertTrue(second.isCached(uri("song.mp3")));
        assertFalse(device.app.getFileStreamPath("other.json").exists());
    }

    @Test
    public void downloadEndingAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
        service.switchMap("first.json");
        device.settle();
        // The download is queued under first.json and still pending when the switch happens. Its
        // result is recorded in first.json's saved file, not in the map now current.
        service.download(uri("song.mp3"), false, false, null);
        service.switchMap("second.json");
        device.settle();
        assertTrue(savedMap("first.json").isCached(uri("song.mp3")));
        assertFalse(service.isCached(uri("song.mp3")));
        assertTrue(broadcasts.contains("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mapPastItsCapacityDropsTheLeastRecentlyUsedEntryAndItsFile() throws Exception {
        // Two entries get real, empty files, so eviction can be seen on disk as well as in the
        // map.
        File[] files = new File[2];
        for (int i = 0; i < 2; i++) {
            service.setAvailable(uri(i + ".mp3"), true);
            files[i] = new File(service.getFilePath(uri(i + ".mp3")));
            // The cache's folder may not exist yet, so it is created before the empty file is
            // written.
            files[i].getParentFile().mkdirs();
            new FileOutputStream(files[i]).close();
        }
        // A lookup makes the first entry the most recently used one.
        service.isCached(uri("0.mp3"));
        // With capacity C, this adds C - 1 entries to the 2 already present, giving C + 1, one
        // past capacity. The least recently used entry is 1.mp3, since the lookup above moved
        // 0.mp3 ahead of it, so 1.mp3 and its file are dropped.
        for (int i = 2; i <= AudioCacheService.getCacheCapacity(); i++) {
            service.setCacheStatus(uri(i + ".mp3"), CacheItem.Status.READY);
        }
        device.settle();
        assertTrue(files[0].exists());
        assertFalse(files[1].exists());
        assertFalse(service.isCached(uri("1.mp3")));
        assertTrue(broadcasts.contains("AudioCache.broadcast.DELETED"));
    }

    @Test
    public void cacheFileThatIsMissingOrUnreadableEndsInError() throws Exception {
        // A lone "{" is not valid JSON, so loading this file fails.
        Files.write(device.app.getFileStreamPath("bad.json").toPath(), "{".getBytes());
        service.switchMap("bad.json");
        device.settle();
        // An unreadable file and a missing file each give exactly one ERROR broadcast, and neither
        // reports LOADED.
        assertEquals(1, broadcasts.stream().filter("AudioCache.broadcast.ERROR"::equals).count());
        service.switchMap("none.json");
        device.settle();
        assertEquals(2, broadcasts.stream().filter("AudioCache.broadcast.ERROR"::equals).count());
        assertFalse(broadcasts.contains("AudioCache.broadcast.LOADED"));
    }
}
