/*
 * Keeps one in-memory map of cached audio items, the current cache, under a file name, and hands
 * the slow work to other services: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read whole caches, and AudioCacheUpdater records downloads into a
 * cache that is no longer current. Their results come back as local broadcasts. Four inner
 * receivers, registered in onCreate and removed in onDestroy, turn those results into item status
 * changes and AudioCache broadcasts. Maps are shared by name through a static registry. While
 * activeDownloads is above zero the service stays in the foreground. When the count drops to zero,
 * the cache is saved if lastLoadedTime is later than lastSavedTime, and the foreground
 * notification is removed.
 */
package com.braviren.shuraimAlbaqara;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Size passed to every AudioCacheMap this service creates, and returned by defaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Static registry of cache maps keyed by file name, shared by every instance and by the static
     * getCache. It is created lazily on the first registerCache, so it is null until then.
     * ConcurrentHashMap rejects null keys and values, which is why registerCache guards both.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps;

    /**
     * Name to load once the running save ends. Each saver outcome loads it and clears it, and
     * loadCache clears it when it starts that same name itself.
     */
    private String pendingFileName = "";
    /**
     * Name of the cache whose load is in flight. loadCache refuses a second load of the same name,
     * and the loader receiver acts only on broadcasts that carry this name. It starts as null and
     * becomes "" in onCreate.
     */
    private String loadingFileName;
    /**
     * Name of the save in flight. startSaving skips a second save of the same name, and
     * AudioCacheSaverReceiver ignores results for any other name.
     */
    private String savingFileName;
    /**
     * Name under which currentCache is kept. SAVE_CACHE and LOAD_CACHE fall back to it when no
     * name is given, and FileDownloaderReceiver compares it with each download's tag to decide
     * isCurrent.
     */
    String currentFileName = "";

    /**
     * Counts downloads that entered the foreground. Each terminal broadcast for a tracked URI
     * decrements it. At zero or below it is reset to 0, the cache is saved if dirty, and the
     * foreground is stopped.
     */
    private int activeDownloads;

    /**
     * Given to every map this service creates or adopts. It turns a map's removal result into a
     * DELETED broadcast, or into an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.EntryRemovedListener cacheCallback = new AudioCacheMap.EntryRemovedListener() {
        @Override
        public void onEntryRemoved(final String fromUri, final String toPath, final boolean success) {
            if (success) {
                broadcastDeleted(fromUri, toPath);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Built when the service object is constructed. onDestroy sets it to null, which is why the
     * public accessors below check for null before delegating.
     */
    AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheCallback);

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    LocalBroadcastManager localBroadcastManager;

    /**
     * URIs that are queued or downloading. The set is created lazily and put back to null once it
     * empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * lastSavedTime, lastLoadedTime and saveStartedTime are wall-clock milliseconds compared by
     * needsSave. Example: a save starts at 1500 and succeeds, so lastSavedTime becomes 1500. A
     * status change at 1700 sets lastLoadedTime to 1700, and since 1700 > 1500 the cache needs
     * saving again.
     */
    private long lastSavedTime;
    private long lastLoadedTime;
    private long saveStartedTime;

    /**
     * Optional extra listener. When it is non-null, it is told of each status change after the
     * STATUS_CHANGE broadcast has gone out.
     */
    private StatusListener listener;

    /**
     * Attached to every map this service uses. Each status change stamps lastLoadedTime, which
     * marks the cache as changed for needsSave. It then broadcasts the status enum name together
     * with the item URI.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String uri, final CacheItem.Status status) {
            lastLoadedTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.example.shuraimAlbaqara.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.example.shuraimAlbaqara.extra.STATUS", status.name());
            intent.putExtra("com.example.shuraimAlbaqara.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * The counter goes up before startForeground. The same notification id is reused by the
     * PROGRESS branch, so progress updates replace this notification instead of adding a new one.
     */
    private void startDownloadForeground(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty key is ignored. A null map removes the entry under that key instead of
     * storing it, because ConcurrentHashMap takes no null values.
     */
    public static void registerCache(final String key, final AudioCacheMap map) {
        if (key == null || key.length() <= 0) { return; }
        if (audioCacheMaps == null) {
            audioCacheMaps = new ConcurrentHashMap<>();
        }
        if (map != null) {
            audioCacheMaps.put(key, map);
        } else {
            audioCacheMaps.remove(key);
        }
    }

    /**
     * Records the name as missing: it stores true under "notfound_" plus the name in a private
     * preferences file named after this class. Example: name "x" gives the key "notfound_x".
     * apply() writes in the background and returns at once.
     */
    private static void markNotFound(Context context, String what) {
        if (what == null || what.length() <= 0) { return; }
        SharedPreferences sp = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (sp == null) { return; }
        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) { return; }
        editor.putBoolean("notfound_" + what, true);
        editor.apply();
    }

    /**
     * Does nothing for an empty name, a null map, or a name that is already being saved. The map
     * is registered under the name before the saver starts, because only the name travels in the
     * intent. saveStartedTime is stamped here so that a later SAVED result can set lastSavedTime
     * from it.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0 || cacheMap == null || fileName.equals(savingFileName)) { return; }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(fileName, cacheMap);
        intent.putExtra("com.example.shuraimAlbaqara.extra.FILENAME", fileName);
        savingFileName = fileName;
        saveStartedTime = System.currentTimeMillis();
        // Started as a foreground service. On newer platform versions, a service started this way
        // has to call startForeground soon after it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Returns null for a null or empty name, and also before any map has been registered.
     */
    public static AudioCacheMap getCache(String fileName) {
        return fileName != null && fileName.length() > 0 && audioCacheMaps != null ? audioCacheMaps.get(fileName) : null;
    }

    /**
     * Saves under currentFileName, and only when needsSave reports changes.
     */
    private void saveCurrentCache() {
        if (needsSave()) {
            startSaving(currentFileName, currentCache);
        }
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.shuraimAlbaqara.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.shuraimAlbaqara.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.shuraimAlbaqara.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times start at 0, so a fresh service reports no changes until a status change or a load
     * stamps lastLoadedTime.
     */
    private boolean needsSave() {
        return lastLoadedTime > lastSavedTime;
    }

    /**
     * Built once and reused, so text and progress set by one update stay on it until they are
     * overwritten. The "audio_cache" channel id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet keeps one copy of each URI, so adding a URI twice leaves the set unchanged.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Saves the current map under the given name, even when it differs from currentFileName. It
     * does not check for changes first.
     */
    final void saveCache(String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * This setter and the ones below it delegate to the current map, and do nothing after
     * onDestroy has cleared it.
     */
    public final void setItemSize(String fromUri, int size) {
        if (currentCache != null) {
            currentCache.setSize(fromUri, size);
        }
    }

    public final void setItemProgress(String fromUri, int progress, CacheItem.Status statusIfChanged) {
        if (currentCache != null) {
            currentCache.setProgress(fromUri, progress, statusIfChanged);
        }
    }

    public final void setItemState(String fromUri, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(fromUri, status);
        }
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.shuraimAlbaqara.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.shuraimAlbaqara.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.shuraimAlbaqara.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * When no map is registered under the name, starts a fresh empty map, registers it, and asks
     * the loader to fill it; the result arrives later as a LOADED broadcast. Otherwise it adopts
     * the registered map and rebinds this service's listeners to it. With getItems set, it first
     * merges the previous current map into it. In both branches currentFileName changes only at
     * the end.
     */
    final void setCurrentFile(String filename, boolean getItems) {
        AudioCacheMap newMap = getCache(filename);
        if (newMap == null) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheCallback);
            currentCache.statusListener = statusListener;
            registerCache(filename, currentCache);
            loadCache(filename);
        } else {
            newMap.entryRemovedListener = cacheCallback;
            newMap.statusListener = statusListener;
            if (getItems && currentCache != null && newMap != currentCache) {
                newMap.merge(currentCache);
            }
            currentCache = newMap;
        }
        currentFileName = filename;
    }

    /**
     * Returns true when the URI is already queued, already cached with its file present, or handed
     * to the downloader. Returns false when there is no cache, the URI is empty, or there is no
     * connection. The pending check comes first, so repeated requests do not raise activeDownloads
     * again.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent) {
        if (isPendingDownload(fromUri)) {
            // already in queue
            return true;
        }

        if (currentCache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // A cached entry counts as ready only if its file still exists on disk. If the file is
        // gone, the code falls through and downloads it again.
        if (!overwrite && currentCache.isCached(fromUri)) {
            String path = currentCache.getPath(fromUri);
            File file = new File(path);
            if (file.exists()) {
                currentCache.setStatus(fromUri, CacheItem.Status.READY);
                broadcastAlreadyInCache(fromUri, path);
                return true;
            }
        }

        // Connectivity is checked only after the cache check, so cached items are still reported
        // as ready while offline.
        if (!ConnectivityChecker.isConnected()) {
            return false;
        }

        // Only a download handed to FileDownloader enters the foreground and counts as one active
        // download; its DOWNLOADED, CANCELLED or ERROR broadcast takes it off again.
        startDownloadForeground(
                getNotificationBuilder().setContentText("").build()
        );

        // Setting QUEUED goes through statusListener, which stamps lastLoadedTime and so marks the
        // cache as changed.
        currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);

        // The result of mkdirs is not checked; the directory is created so that the target path's
        // parent exists.
        File dir = new File(currentCache.getDirectory());
        dir.mkdirs();

        // The new file name is stored in the map before TO_PATH is read from it on the lines
        // below.
        String filename = currentCache.createFileName(fromUri);
        currentCache.setFileName(fromUri, filename);

        Intent downloadIntent = new Intent(this, FileDownloader.class);

        downloadIntent.putExtra("com.example.shuraimAlbaqara.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.example.shuraimAlbaqara.extra.TO_PATH", currentCache.getPath(fromUri));
        downloadIntent.putExtra("com.example.shuraimAlbaqara.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.example.shuraimAlbaqara.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache it belongs to. FileDownloaderReceiver compares the tag
        // with currentFileName, so a download that finishes after the current file has changed is
        // forwarded to AudioCacheUpdater.
        downloadIntent.putExtra("com.example.shuraimAlbaqara.extra.AUDIO_CACHE_FILENAME", currentFileName);
        downloadIntent.putExtra("com.example.shuraimAlbaqara.extra.TIMESTAMP", System.currentTimeMillis());
        if (intent != null) {
            downloadIntent.putExtra("com.example.shuraimAlbaqara.extra.AUTOPLAY_INTENT", intent);
        }
        downloadIntent.putExtra("com.example.shuraimAlbaqara.extra.OVERWRITE", false);
        ArrayList<String> badTypes = new ArrayList<>();
        badTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.example.shuraimAlbaqara.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
        startService(downloadIntent);

        // Recorded as pending only after the downloader has been started, so later calls for this
        // URI return at the first check.
        addPendingDownload(fromUri);

        return true;
    }

    /**
     * Returns "" when there is no cache, as after onDestroy.
     */
    public final String getCacheDirectory() {
        return (currentCache != null) ? currentCache.getDirectory() : "";
    }

    /**
     * Ignores a null or empty name, and a name that is already loading. When the name is the
     * pending one, pending is cleared so that a saver result does not load it a second time.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || filename.equals(loadingFileName)) { return; }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.shuraimAlbaqara.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(intent);
        if (filename.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.example.shuraimAlbaqara.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.shuraimAlbaqara.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.shuraimAlbaqara.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String fromUri, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Sends an ERROR broadcast with an empty FILE extra and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.example.shuraimAlbaqara.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.shuraimAlbaqara.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The first argument goes into the FILE extra. Callers in this class pass an item URI here,
     * not a path.
     */
    final void broadcastErrorMessage(final String path, final String message) {
        Intent intent = new Intent();
        intent.setAction("com.example.shuraimAlbaqara.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.shuraimAlbaqara.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.example.shuraimAlbaqara.extra.FILE", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Downloads without overwriting, without autoplay and without a PendingIntent.
     */
    public final boolean downloadItem(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns false when there is no cache, the URI is empty, the device is offline, or the item
     * is not cached. Otherwise it returns true, even when the stored path is empty and nothing is
     * done.
     */
    public final boolean deleteItem(final String fromUri) {

        if (currentCache == null || fromUri == null || fromUri.length() <= 0 || !ConnectivityChecker.isConnected()) { return false; }

        if (currentCache.isCached(fromUri)) {
            final String path = currentCache.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The outcome arrives later as a DELETED or ERROR broadcast, not as the return
                    // value. The map is held, as onDestroy clears currentCache.
                    final AudioCacheMap cache = currentCache;
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // The file is already gone, so the item is reset right away and no DELETED
                    // broadcast is sent.
                    currentCache.setDownloaded(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns CacheItem.empty() when there is no cache. The lookups below return false or "" in
     * that case.
     */
    public final CacheItem getItem(final String fromUri) {
        return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean hasItem(final String fromUri) {
        return currentCache != null && currentCache.hasItem(fromUri);
    }

    public final boolean isCached(final String fromUri) {
        return (currentCache != null) && currentCache.isCached(fromUri);
    }

    public final String getItemPath(final String fromUri) {
        return (currentCache != null) ? currentCache.getPath(fromUri) : "";
    }

    public final String getItemFileName(final String fromUri) {
        return (currentCache != null) ? currentCache.getFileName(fromUri) : "";
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.shuraimAlbaqara.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.shuraimAlbaqara.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.shuraimAlbaqara.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.shuraimAlbaqara.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the notification channel, the current map and the four receivers. Each receiver is
     * registered only if it is still null, and registering the saver and loader receivers also
     * resets their in-flight names to "".
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android O on. Below that, the builder's channel id is ignored. The
        // channel is low-importance, hidden on the lock screen, and uses no badge, lights or
        // vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null map or the static EMPTY map with a map of this service's own before the
        // status listener is attached.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheCallback);
        }
        currentCache.statusListener = statusListener;

        // DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR from FileDownloader all go to one
        // receiver, which matches on the action.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.shuraimAlbaqara.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.example.shuraimAlbaqara.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.example.shuraimAlbaqara.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.example.shuraimAlbaqara.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.shuraimAlbaqara.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.shuraimAlbaqara.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.example.shuraimAlbaqara.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.example.shuraimAlbaqara.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.shuraimAlbaqara.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.example.shuraimAlbaqara.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.example.shuraimAlbaqara.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.example.shuraimAlbaqara.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFileName = "";
        }
        // Results from AudioCacheUpdater arrive for downloads recorded into a cache other than the
        // current one.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.example.shuraimAlbaqara.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.example.shuraimAlbaqara.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.example.shuraimAlbaqara.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Receivers are removed first. savingFileName is reset to "" before saveCurrentCache, so the
     * same-name check in startSaving cannot block this final save. The listeners are detached
     * afterwards so that a map still held in the static registry stops calling into this service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.entryRemovedListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action. An intent without an action would fail at the equals call, so
     * every start must carry one.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        if (action.equals("com.example.shuraimAlbaqara.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.example.shuraimAlbaqara.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.shuraimAlbaqara.extra.FILENAME");
            // Falls back to the current name when no name is given. If both are empty, startSaving
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED false, which is the default, the cache is saved every time.
            // With it true, the cache is saved only when needsSave reports changes.
            if (!intent.getBooleanExtra("com.example.shuraimAlbaqara.extra.ONLY_IF_CHANGED", false) || needsSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.shuraimAlbaqara.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.shuraimAlbaqara.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadCache(filename);
        } else if (action.equals("com.example.shuraimAlbaqara.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.example.shuraimAlbaqara.AudioCache.action.DOWNLOAD")) {
            download(
                intent.getStringExtra("com.example.shuraimAlbaqara.extra.FROM_URI"),
                intent.getBooleanExtra("com.example.shuraimAlbaqara.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.example.shuraimAlbaqara.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.example.shuraimAlbaqara.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.example.shuraimAlbaqara.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.example.shuraimAlbaqara.extra.FROM_URI"));
        }

        // The system does not restart the service after killing it, so onStartCommand is not
        // called with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Use this method to return true only if you would like
        // the activity to receive a call to onRebind() the next
        // time a client binds to this service.
        // The default implementation returns false.
        return true;
    }

    /**
     * Handles the results of recording a download into a non-current cache. SAVED sends the
     * autoplay intent if one was asked for and always broadcasts DOWNLOADED. Only URIs that are
     * still pending change the pending set or the active count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.shuraimAlbaqara.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.shuraimAlbaqara.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String filepath = intent.getStringExtra("com.example.shuraimAlbaqara.extra.PATH");
                    // A PendingIntent cancelled by its creator throws CanceledException. That is
                    // caught and dropped, so playback just does not start.
                    if (intent.getBooleanExtra("com.example.shuraimAlbaqara.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.shuraimAlbaqara.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A URI that FileDownloaderReceiver has already removed is no longer pending,
                    // so it is not counted down twice. Example: a DOWNLOADED for an item that the
                    // current map holds but that is tagged for another cache decrements once
                    // there. The forwarded SAVED then finds it not pending.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, filepath);
                        // Example: with two downloads running, the first finish takes the count
                        // from 2 to 1 and nothing else happens. The second takes it to 0, so the
                        // cache is saved if changed and stopForeground(true) removes the
                        // notification.
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, filepath);
                    }
                }
            } else if ("com.example.shuraimAlbaqara.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.shuraimAlbaqara.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.example.shuraimAlbaqara.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.shuraimAlbaqara.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Mirrors FileDownloader results into the current map. A result is handled when its cache tag
     * matches currentFileName or when the current map already holds the URI. This reads
     * currentCache without a null check.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // isCurrent is true only when the download's AUDIO_CACHE_FILENAME equals
            // currentFileName; a missing tag leaves it false.
            boolean isCurrent = false;
            String fileName = intent.getStringExtra("com.example.shuraimAlbaqara.extra.AUDIO_CACHE_FILENAME");
            if (fileName != null && fileName.equals(currentFileName)) {
                isCurrent = true;
            }

            // Marks the item as downloading and re-broadcasts the event as an AudioCache
            // broadcast.
            if ("com.example.shuraimAlbaqara.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.shuraimAlbaqara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || (currentCache.hasItem(fromUri))) {
                        String toPath = intent.getStringExtra("com.example.shuraimAlbaqara.extra.TO_PATH");
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Adds the URI to the pending set without raising activeDownloads, so a
                        // download started by another instance is still tracked by later results.
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.example.shuraimAlbaqara.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.example.shuraimAlbaqara.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.example.shuraimAlbaqara.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            // Marks the item downloaded, sends autoplay if asked, removes the URI from pending,
            // and broadcasts DOWNLOADED. The active count goes down only for current or pending
            // downloads.
            if ("com.example.shuraimAlbaqara.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.shuraimAlbaqara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean decrement = false;
                    if (isCurrent || (currentCache.hasItem(fromUri))) {
                        String toPath = intent.getStringExtra("com.example.shuraimAlbaqara.extra.TO_PATH");
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.example.shuraimAlbaqara.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.shuraimAlbaqara.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Decided before the URI is removed, because isPendingDownload reads the
                        // same set that the next lines change.
                        decrement = (isCurrent || isPendingDownload(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        if (decrement) {
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent) {
                        // the file belongs to another cache: let the updater record it there
                        String toPath = intent.getStringExtra("com.example.shuraimAlbaqara.extra.TO_PATH");
                        // Forwarding needs a non-empty cache name, URI and path. Without them the
                        // result is dropped for the other cache.
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                "com.example.shuraimAlbaqara.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class
                            );
                            // All downloader extras are copied, including AUTOPLAY and
                            // AUTOPLAY_INTENT. KEY and PATH are added because
                            // AudioCacheUpdaterReceiver reads those names back.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.example.shuraimAlbaqara.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.example.shuraimAlbaqara.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.shuraimAlbaqara.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // Updates the foreground notification with the file name and the byte progress.
            if ("com.example.shuraimAlbaqara.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.shuraimAlbaqara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || (currentCache.hasItem(fromUri))) {
                        long received = intent.getLongExtra("com.example.shuraimAlbaqara.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.example.shuraimAlbaqara.extra.TOTAL_BYTES", 0);
                        // The display name is the last segment of the path. Example:
                        // "/a/b/track.mp3" becomes "track.mp3". A backslash is looked for only
                        // when the path has no '/'.
                        String displayName = intent.getStringExtra("com.example.shuraimAlbaqara.extra.TO_PATH");
                        if (displayName == null) {
                            displayName = "";
                        } else {
                            int index = displayName.lastIndexOf('/');
                            if (index < 0) { index = displayName.lastIndexOf('\\'); }
                            if (index >= 0) { displayName = displayName.substring(index + 1); }
                        }
                        // setProgress takes ints, so the long byte counts are cast. The third
                        // argument asks for a determinate bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int)total, (int)received, false)
                                .build();
                        // Reuses the foreground notification id, so this update replaces the
                        // notification shown in download().
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // Sets the item to CANCELLED and ends tracking for current or pending downloads, in
            // the same way as the ERROR branch.
            if ("com.example.shuraimAlbaqara.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.shuraimAlbaqara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || (currentCache.hasItem(fromUri))) {
                        currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // A cancelled download that is neither tagged current nor pending is left
                        // out of the count, because it was never counted here.
                        if (isCurrent || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.example.shuraimAlbaqara.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.shuraimAlbaqara.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || (currentCache.hasItem(fromUri))) {
                        currentCache.setStatus(fromUri, CacheItem.Status.ERROR);
                        // A non-empty message is passed on with the URI as FILE. Otherwise a plain
                        // error is sent with an empty FILE.
                        String errorMessage = intent.getStringExtra("com.example.shuraimAlbaqara.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.example.shuraimAlbaqara.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.shuraimAlbaqara.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.example.shuraimAlbaqara.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        if (isCurrent || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A merge load, marked by MERGE_AND_DELETE, folds another cache into
     * the current one. A plain load of the current name adopts the loaded map. The other outcomes
     * only release loadingFileName when the name matches.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.example.shuraimAlbaqara.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.shuraimAlbaqara.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge loads never touch loadingFileName, so they can run alongside a normal
                    // load.
                    if (intent.getBooleanExtra("com.example.shuraimAlbaqara.extra.MERGE_AND_DELETE", false)) {
                        boolean didMerge = false;
                        // Merges only a file other than the current one whose map is registered.
                        // The loaded map takes the current map's items, becomes current under
                        // currentFileName, and its old name is removed from the registry.
                        if (!filename.equals(currentFileName)) {
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                didMerge = true;
                                map.entryRemovedListener = cacheCallback;
                                map.statusListener = statusListener;
                                if (map != currentCache && currentCache != null) {
                                    map.merge(currentCache);
                                }
                                currentCache = map;
                                registerCache(currentFileName, currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted in the background and the
                                // result is ignored.
                                File file = getFileStreamPath(filename);
                                final String cachePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleteCallback(AudioCacheService.this, cachePath)).execute(cachePath);
                                }
                                // Records the merged name as not found in the preferences so it is
                                // known as gone.
                                markNotFound(AudioCacheService.this, filename);
                                if (audioCacheMaps != null) {
                                    audioCacheMaps.remove(filename);
                                }
                            }
                        }
                        if (didMerge) {
                            lastLoadedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        // Stamping the load makes needsSave true, so the merged items are saved
                        // when the next save check runs.
                        lastLoadedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    } else if (filename.equals(loadingFileName)) {
                        // A file that is not current is only registered; its name is released.
                        loadingFileName = "";
                    }
                }
            } else if ("com.example.shuraimAlbaqara.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancel for the load in flight is reported and releases the name.
                final String filename = intent.getStringExtra("com.example.shuraimAlbaqara.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.example.shuraimAlbaqara.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // During a merge, a missing file is only recorded in the preferences. For the load
                // in flight it becomes an error broadcast.
                final String filename = intent.getStringExtra("com.example.shuraimAlbaqara.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.shuraimAlbaqara.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.example.shuraimAlbaqara.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // During a merge the error is dropped. For the load in flight it becomes an error
                // broadcast and releases the name.
                final String filename = intent.getStringExtra("com.example.shuraimAlbaqara.extra.FILENAME");
                if (intent.getBooleanExtra("com.example.shuraimAlbaqara.extra.MERGE_AND_DELETE", false)) {
                    // errors while merging are ignored
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles saver results for the save in flight only. Each outcome clears savingFileName and
     * then loads any pending file name.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.example.shuraimAlbaqara.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.shuraimAlbaqara.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The save is stamped with its start, so changes made while it ran still make
                    // needsSave true.
                    lastSavedTime = saveStartedTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.shuraimAlbaqara.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.shuraimAlbaqara.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // The pending load starts only after savingFileName is cleared; loadCache
                    // itself does not check savingFileName.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.example.shuraimAlbaqara.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.example.shuraimAlbaqara.extra.FILENAME");
                // A cancelled save leaves lastSavedTime as it was, so the cache still counts as
                // changed.
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.example.shuraimAlbaqara.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.example.shuraimAlbaqara.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // A failed save leaves lastSavedTime as it was, so the next check saves again.
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
}
