/*
 * Declares the calls a bound client makes on the audio cache, all keyed by source URI: recording
 * an item's size, progress, status and downloaded flag, starting, downloading or deleting items,
 * and looking up an item, the cache folder, and an item's path and file name.
 */
package com.braviren.shuraimAlbaqara;

import android.app.PendingIntent;

/**
 * What a bound client may ask of AudioCacheService through its ServiceBinder.
 */
public interface AudioCacheApi {
    void setItemSize(String fromUri, int size);

    void setItemProgress(String fromUri, int progress, CacheItem.Status statusIfChanged);

    void setItemState(String fromUri, CacheItem.Status status);

    void setItemFlag(String fromUri, boolean downloaded);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent);

    boolean downloadItem(String fromUri);

    boolean deleteItem(String fromUri);

    String getCacheDirectory();

    CacheItem getItem(String fromUri);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getItemPath(String fromUri);

    String getItemFileName(String fromUri);
}
