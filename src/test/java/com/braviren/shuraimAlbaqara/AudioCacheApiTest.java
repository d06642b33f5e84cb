/*
 * Exercises the cache service's API through a bound client, and the cache map's own rules:
 * least-recently-used eviction, deletion of evicted files and merging. Maps built directly, with a
 * capacity first, test eviction and merge without a service.
 */
package com.braviren.shuraimAlbaqara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.io.File;
import java.util.List;

public class AudioCacheApiTest extends AppTestBase {
    private static final String URI_A = "http://127.0.0.1/a.mp3";
    private static final String URI_B = "http://127.0.0.1/b.mp3";

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientQueriesAndChangesItems() {
        AudioCacheService service = createCacheService();
        List<Intent> changes = record(CACHE + "broadcast.STATUS_CHANGE");
        // onBind yields a ServiceBinder whose service is used as AudioCacheApi; the cast is
        // unchecked.
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) service.onBind(new Intent(app, AudioCacheService.class))).getService();

        api.setItemState(URI_A, CacheItem.Status.QUEUED);
        api.setItemSize(URI_A, 1000);
        api.setItemProgress(URI_A, 50, CacheItem.Status.DOWNLOADING);
        api.setItemFlag(URI_B, true);
        api.setItemState(URI_B, CacheItem.Status.READY);
        // With the flag from setItemFlag and a file name, B is expected to count as cached; A,
        // only downloading, is not.
        service.currentCache.setFileName(URI_B, "b.mp3");
        // An empty URI is expected to be ignored: hasItem("") stays false below.
        api.setItemState("", CacheItem.Status.QUEUED);
        idleMain();

        // Only two STATUS_CHANGE broadcasts are expected from these calls; the second carries A's
        // DOWNLOADING.
        assertEquals(2, changes.size());
        assertEquals(URI_A, changes.get(1).getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADING", changes.get(1).getStringExtra(EXTRA + "STATUS"));
        CacheItem a = api.getItem(URI_A);
        assertEquals(1000, a.size);
        assertEquals(50, a.progress);
        assertEquals(CacheItem.Status.DOWNLOADING, a.status);
        assertFalse(api.isCached(URI_A));
        assertTrue(api.isCached(URI_B));
        assertEquals("b.mp3", api.getItemFileName(URI_B));
        assertEquals(new File(api.getCacheDirectory(), "b.mp3").getPath(), api.getItemPath(URI_B));
        assertFalse(api.hasItem(""));
        assertFalse(api.hasItem("http://127.0.0.1/unknown.mp3"));
    }

    @Test
    public void evictingADownloadedEntryDeletesItsFile() throws Exception {
        AudioCacheService service = createCacheService();
        File file = downloaded(service.currentCache, URI_A);
        List<Intent> deleted = record(CACHE + "broadcast.DELETED");

        // A is the oldest entry; adding defaultCacheSize more makes one too many, so A is evicted
        // while 0.mp3 stays. For a size of 3, entries 0, 1, 2 join A and push it out.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemSize("http://127.0.0.1/" + i + ".mp3", i);
        }
        idleMain();

        assertFalse(service.hasItem(URI_A));
        assertTrue(service.hasItem("http://127.0.0.1/0.mp3"));
        assertFalse(file.exists());
        assertEquals(1, deleted.size());
        // The DELETED broadcast names the removed file's path under TO_PATH.
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void leastRecentlyUsedEntryGoesFirst() {
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setSize(URI_A, 1);
        map.setSize(URI_B, 2);
        // Reading A marks it used, so B becomes least recent and the third insert over capacity 2
        // evicts B.
        map.getItem(URI_A);
        map.setSize("http://127.0.0.1/c.mp3", 3);

        assertTrue(map.hasItem(URI_A));
        assertFalse(map.hasItem(URI_B));
    }

    @Test
    public void mergeTakesTheOtherEntriesOverSameUris() {
        AudioCacheMap map = new AudioCacheMap(3, null);
        map.setSize(URI_A, 1);
        map.setSize(URI_B, 2);
        AudioCacheMap other = new AudioCacheMap(3, null);
        other.setSize(URI_A, 10);
        other.setSize("http://127.0.0.1/c.mp3", 3);

        // With capacity 3 and three distinct URIs nothing is evicted; A takes the other map's
        // size, 10.
        map.merge(other);

        assertEquals(10, map.getItem(URI_A).size);
        assertEquals(2, map.getItem(URI_B).size);
        assertEquals(3, map.getItem("http://127.0.0.1/c.mp3").size);
    }
}
