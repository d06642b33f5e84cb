package com.braviren.shuraimAlbaqara;

/**
 * Delete callback for a cache file removed after merging; holds the service and path it received.
 */
final class FileDeleteCallback implements FileDeleter.DeleteCallback {
    final AudioCacheService service;
    final String path;

    FileDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public void onDeleteResult(boolean success) {
        // the result of deleting a merged cache file is ignored
    }
}
