/*
 * Loads a saved cache map on the IntentService worker thread, one request at a time, and hands it
 * to AudioCacheService so that later lookups by file name find it. The outcome goes out as a local
 * broadcast whose action ends in the result name, so a receiver registers for each outcome it
 * wants.
 */
package com.braviren.shuraimAlbaqara;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder and registers the map with
 * AudioCacheService.registerCache under that name before it broadcasts LOADED; otherwise
 * FILE_NOT_FOUND, ERROR, or CANCELLED once destroyed. Each AudioCacheLoader local broadcast
 * carries FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Written by onDestroy on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.read(this, filename);
            // Checked after the read, so a map loaded while the service was being destroyed is
            // dropped instead of registered.
            if (destroyed) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.example.shuraimAlbaqara.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.shuraimAlbaqara.extra.FILENAME", filename);
        // Only echoed back, defaulting to false; the receiver decides what to do with it.
        broadcast.putExtra("com.example.shuraimAlbaqara.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.shuraimAlbaqara.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
