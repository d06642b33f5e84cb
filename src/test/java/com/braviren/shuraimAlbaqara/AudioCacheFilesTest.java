/*
 * Checks the cache service's file work: deleting downloaded files in an AsyncTask, saving and
 * loading cache files through AudioCacheSaver and AudioCacheLoader, and merging another cache file
 * in. Deleting tests swap the AsyncTask executor for a PausedExecutorService, so background work
 * runs only at runAll and a test can act between queueing and finishing. Loader and saver services
 * are taken from the app's queue with nextStarted and run with run.
 */
package com.braviren.shuraimAlbaqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

public class AudioCacheFilesTest extends AppTestBase {
    private static final String URI_A = "http://127.0.0.1/a.mp3";
    private static final String URI_B = "http://127.0.0.1/b.mp3";

    @Test
    public void deleteActionRemovesTheDownloadedFile() throws Exception {
        AudioCacheService service = createCacheService();
        File file = downloaded(service.currentCache, URI_A);
        List<Intent> deleted = record(CACHE + "broadcast.DELETED");
        PausedExecutorService executor = new PausedExecutorService();
        // Replaces the AsyncTask executor so the deletion waits for runAll.
        ShadowPausedAsyncTask.overrideExecutor(executor);

        service.onStartCommand(new Intent(CACHE + "action.DELETE").putExtra(EXTRA + "FROM_URI", URI_A), 0, 1);
        // The deletion runs first; then the main looper delivers the DELETED broadcast.
        executor.runAll();
        idleMain();

        assertFalse(file.exists());
        assertFalse(service.isCached(URI_A));
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void deletionEndingAfterDestroyIsStillRecorded() throws Exception {
        AudioCacheService service = createCacheService();
        // The map is held before onDestroy so the check reads the map the deletion was queued
        // against.
        AudioCacheMap map = service.currentCache;
        File file = downloaded(map, URI_A);
        List<Intent> deleted = record(CACHE + "broadcast.DELETED");
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);

        assertTrue(service.deleteItem(URI_A));
        // Destroy comes between queueing and running the deletion; the deletion must still update
        // the map and broadcast exactly once.
        service.onDestroy();
        executor.runAll();
        idleMain();

        assertFalse(file.exists());
        assertFalse(map.isCached(URI_A));
        assertEquals(1, deleted.size());
    }

    @Test
    public void saveActionWritesTheCurrentCache() throws Exception {
        AudioCacheService service = createCacheService();
        service.setCurrentFile("saved", false);
        service.setItemFlag(URI_A, true);
        List<Intent> saved = record(CACHE + "broadcast.SAVED");

        // An empty FILENAME is expected to save to the current file, "saved".
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", ""), 0, 1);
        run(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class));

        assertEquals("saved", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.read(app, "saved").isCached(URI_A));
    }

    @Test
    public void aChangeWhileSavingIsSavedNextTime() throws Exception {
        AudioCacheService service = createCacheService();
        service.setCurrentFile("saved", false);
        service.setItemState(URI_A, CacheItem.Status.QUEUED);
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", ""), 0, 1);
        // Built by hand instead of run so the main looper is not yet idled; the saver's worker
        // finishes before B changes.
        AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class)).create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(saver, "mServiceLooper")).idle();
        // Pauses on both sides keep B's change apart in time from the first save and from what
        // follows.
        Thread.sleep(2);
        service.setItemState(URI_B, CacheItem.Status.QUEUED);
        Thread.sleep(2);
        idleMain();

        // With ONLY_IF_CHANGED, this save must still detect B's change and write it.
        service.onStartCommand(new Intent(CACHE + "action.SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        run(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class));

        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.read(app, "saved").getItem(URI_B).status);
    }

    @Test
    public void setCurrentFileLoadsItsItems() throws Exception {
        // The same map goes into two files: "loaded" for setCurrentFile, "other" for LOAD_CACHE.
        AudioCacheMap written = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        written.setFileName(URI_A, "a.mp3");
        written.setDownloaded(URI_A, true);
        written.setStatus(URI_B, CacheItem.Status.ERROR);
        written.write(app, "loaded");
        written.write(app, "other");
        AudioCacheService service = createCacheService();
        List<Intent> loaded = record(CACHE + "broadcast.LOADED");

        // true asks for the file to be loaded, which starts an AudioCacheLoader.
        service.setCurrentFile("loaded", true);
        run(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));

        assertEquals("loaded", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(URI_A));
        assertEquals("a.mp3", service.getItemFileName(URI_A));
        // Status and file name survive the write and read, not only the downloaded flag.
        assertEquals(CacheItem.Status.ERROR, service.getItem(URI_B).status);

        service.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other"), 0, 1);
        run(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
        // A second LOAD_CACHE of a file already loaded still starts a loader; nextStarted fails
        // otherwise.
        service.onStartCommand(new Intent(CACHE + "action.LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other"), 0, 2);
        nextStarted(AudioCacheLoader.class);
    }

    @Test
    public void loadingAMissingOrMalformedCacheFileEndsInError() throws Exception {
        // writeFile leaves a file that exists but cannot be read as a cache.
        AudioCacheMap.writeFile(app, "malformed", "{not a cache");
        AudioCacheService service = createCacheService();
        List<Intent> errors = record(CACHE + "broadcast.ERROR");

        service.setCurrentFile("absent", true);
        run(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
        service.setCurrentFile("malformed", true);
        run(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));

        // One ERROR each for the absent and the malformed file.
        assertEquals(2, errors.size());
    }

    @Test
    public void mergeAndDeleteTakesInAnotherCacheFile() throws Exception {
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        other.setFileName(URI_B, "b.mp3");
        other.setDownloaded(URI_B, true);
        other.write(app, "other");
        AudioCacheService service = createCacheService();
        service.setCurrentFile("main", false);
        service.setItemState(URI_A, CacheItem.Status.QUEUED);
        List<Intent> loaded = record(CACHE + "broadcast.LOADED");
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);

        // Started directly with MERGE_AND_DELETE; the merge lands in the current map while the
        // deletion waits in the executor.
        run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        executor.runAll();

        assertEquals("other", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(URI_B));
        // The merge adds B without touching A's QUEUED state.
        assertEquals(CacheItem.Status.QUEUED, service.getItem(URI_A).status);
        // After merging, the other file is gone and its absence is recorded as notfound_other in
        // the service's preferences.
        assertFalse(app.getFileStreamPath("other").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other", false));
    }
}
