/*
 * Holds one cached audio file's state; a new item has an empty file name, zero size and progress,
 * status READY and is not downloaded.
 */
package com.braviren.shuraimAlbaqara;

/**
 * One audio file of the cache: its file name in the cache folder, size, download progress,
 * status, and whether the file was downloaded.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public int size;
    public int progress;
    public Status status = Status.READY;
    public boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
