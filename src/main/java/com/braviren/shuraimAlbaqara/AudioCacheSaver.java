/*
 * Saves a registered cache map to its file while running as a foreground service. Each start
 * enters the foreground before the intent is queued. The worker then looks up the map by file
 * name, writes it through AudioCacheMap.write and reports the outcome as a local broadcast.
 */
package com.braviren.shuraimAlbaqara;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService.getCache(FILENAME) to that file in the app's files folder and
 * broadcasts SAVED, or ERROR when no map is registered or the write fails, or CANCELLED once
 * destroyed; each AudioCacheSaver local broadcast carries FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set by onDestroy on the main thread and read by the worker.
     */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * For services started with startForegroundService: each start enters the foreground, which
     * ends when the service stops. The notification shares the download notification's id and
     * the "audio_cache" channel that AudioCacheService creates.
     */
    static void enterForeground(Service service) {
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setOngoing(true)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground soon after the
        // start, so this happens on the main thread here rather than when the worker reaches the
        // intent.
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) { return; }
        String filename = intent.getStringExtra("com.example.shuraimAlbaqara.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Stays ERROR when no map is registered under the file name or when the write throws.
        String result = "ERROR";
        if (destroyed) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The result name is appended to the action, so a successful write sends the action ending
        // in broadcast.SAVED.
        Intent broadcast = new Intent("com.example.shuraimAlbaqara.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.shuraimAlbaqara.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
