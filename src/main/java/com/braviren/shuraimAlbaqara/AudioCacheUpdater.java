/*
 * Updates one entry of a cache file as a foreground IntentService and reports the outcome by local
 * broadcast. It prefers the map already registered with AudioCacheService, so the map in memory
 * and the file it writes hold the same change, and it reads the file only when no map is
 * registered.
 */
package com.braviren.shuraimAlbaqara;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download made for a cache file that is not current: action SET_DOWNLOADED marks KEY
 * downloaded at PATH in the map registered for AUDIO_CACHE_FILENAME, or else in that file as read,
 * writes the file and broadcasts SAVED; ERROR when it cannot, CANCELLED once destroyed. Each
 * AudioCacheUpdater local broadcast carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Enters the foreground on every start, as a service started with startForegroundService
        // must.
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and sends no broadcast.
        if (intent == null || !"com.example.shuraimAlbaqara.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.shuraimAlbaqara.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.shuraimAlbaqara.extra.KEY");
        String path = intent.getStringExtra("com.example.shuraimAlbaqara.extra.PATH");
        String result = "ERROR";
        if (destroyed) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCache(filename);
                if (map == null) {
                    // A missing file throws FileNotFoundException, which the IOException handler
                    // below catches, so the result is ERROR.
                    map = AudioCacheMap.read(this, filename);
                }
                // Only the name is kept; for example, ".../shuraimAlbaqara/001.mp3" gives
                // "001.mp3". getPath later joins it to the cache folder, whatever folder PATH
                // named.
                map.setFileName(key, new File(path).getName());
                map.setDownloaded(key, true);
                // If the status actually changes, the map's statusListener is notified, when one
                // is set.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.example.shuraimAlbaqara.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
