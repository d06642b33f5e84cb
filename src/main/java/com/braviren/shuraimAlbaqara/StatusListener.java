/*
 * Callback taking the item's URI and its new status.
 */
package com.braviren.shuraimAlbaqara;

/**
 * Told of each change of a cache item's status.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}
