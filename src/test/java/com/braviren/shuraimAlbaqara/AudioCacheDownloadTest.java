/*
 * Runs real HTTP downloads against a local server and checks how the cache service queues them,
 * stores files, broadcasts results, fires autoplay, saves and records into the right cache file.
 * Each test runs the FileDownloader intents the service queued, so downloads happen only at run.
 * Failure cases cover HTTP errors, HTML bodies and lost connectivity.
 */
package com.braviren.shuraimAlbaqara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class AudioCacheDownloadTest extends AppTestBase {
    private HttpServer server;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String acceptHeader;

    /**
     * Serves each path's own name as its body: "/missing..." as 404, "/page..." as text/html.
     */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free loopback port; url reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            // The body is the request path, so a stored file's bytes show which URL filled it.
            byte[] body = path.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    @Test
    public void downloadActionFetchesFilesAutoplaysAndSavesTheCache() throws Exception {
        AudioCacheService service = createCacheService();
        // Passing true starts an AudioCacheLoader in the loading tests; false only switches the
        // current file.
        service.setCurrentFile("downloads", false);
        List<Intent> downloaded = record(CACHE + "broadcast.DOWNLOADED");
        List<Intent> saved = record(CACHE + "broadcast.SAVED");
        List<Intent> already = record(CACHE + "broadcast.ALREADY_IN_CACHE");
        // One immutable autoplay intent is shared; each finished download is expected to broadcast
        // it once, giving two below.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        String[] names = {"001.mp3", "002.mp3"};
        for (String name : names) {
            service.onStartCommand(new Intent(CACHE + "action.DOWNLOAD")
                    .putExtra(EXTRA + "FROM_URI", url(name))
                    .putExtra(EXTRA + "AUTOPLAY", true)
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
            // Queued at once by onStartCommand; nothing downloads until the FileDownloader intents
            // are run.
            assertEquals(CacheItem.Status.QUEUED, service.getItem(url(name)).status);
        }
        // Downloads run one after another in the order queued, so broadcast i matches names[i].
        run(FileDownloader.class, nextStarted(FileDownloader.class));
        run(FileDownloader.class, nextStarted(FileDownloader.class));

        assertEquals("audio/*", acceptHeader);
        assertEquals(2, downloaded.size());
        for (int i = 0; i < names.length; i++) {
            String path = service.getItemPath(url(names[i]));
            assertEquals(path, downloaded.get(i).getStringExtra(EXTRA + "TO_PATH"));
            assertArrayEquals(("/" + names[i]).getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(path).toPath()));
            assertTrue(service.isCached(url(names[i])));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url(names[i])).status);
        }
        assertEquals(2, shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.AUTOPLAY".equals(i.getAction())).count());
        // Foreground is expected to end once both downloads are done.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A save of the current file follows the downloads; the written file is read back to prove
        // it.
        run(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class));
        assertEquals("downloads", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.read(app, "downloads").isCached(url(names[0])));

        // A cached item is expected to answer with ALREADY_IN_CACHE and its path.
        assertTrue(service.downloadItem(url(names[0])));
        idleMain();
        assertEquals(service.getItemPath(url(names[0])), already.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadForACacheFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
        AudioCacheService service = createCacheService();
        List<Intent> downloaded = record(CACHE + "broadcast.DOWNLOADED");
        // Queued while "first" is current; the current file changes before the download runs.
        service.setCurrentFile("first", false);
        assertTrue(service.downloadItem(url("004.mp3")));
        service.setCurrentFile("second", false);

        run(FileDownloader.class, nextStarted(FileDownloader.class));
        // The finished download is expected to start an AudioCacheUpdater that writes the result
        // into "first" on disk, not into the current map.
        run(AudioCacheUpdater.class, nextStarted(AudioCacheUpdater.class));

        assertEquals(url("004.mp3"), downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap first = AudioCacheMap.read(app, "first");
        assertTrue(first.isCached(url("004.mp3")));
        assertTrue(new File(first.getPath(url("004.mp3"))).exists());
        // "second", now current, never sees the item.
        assertFalse(service.hasItem(url("004.mp3")));
    }

    @Test
    public void httpErrorsAndHtmlPagesAreRefusedAndOfflineNothingStarts() {
        AudioCacheService service = createCacheService();
        List<Intent> errors = record(CACHE + "broadcast.ERROR");
        // "/missing" gets 404 and "/page" an HTML type; both must end as ERROR with neither the
        // file nor a .part left.
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            assertTrue(service.downloadItem(url(name)));
            run(FileDownloader.class, nextStarted(FileDownloader.class));
            assertEquals(CacheItem.Status.ERROR, service.getItem(url(name)).status);
            assertFalse(service.isCached(url(name)));
            assertFalse(new File(service.getItemPath(url(name))).exists());
            assertFalse(new File(service.getItemPath(url(name)) + ".part").exists());
        }
        assertEquals(2, errors.size());

        // The broadcast reaches the app only when the main looper is idled, so the loss is seen
        // before downloadItem is called.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        idleMain();
        // Offline, downloadItem refuses and adds no entry; resetStatics restores the connected
        // flag for later tests.
        assertFalse(service.downloadItem(url("003.mp3")));
        assertFalse(service.hasItem(url("003.mp3")));
    }
}
