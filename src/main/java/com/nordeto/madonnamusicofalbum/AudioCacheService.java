/*
 * Keeps an in-memory cache map of audio entries keyed by source URI and hands the slow work to
 * other services by intent: FileDownloader fetches files, AudioCacheLoader reads a cache file,
 * AudioCacheSaver writes one, and AudioCacheUpdater records downloads made for a cache that is no
 * longer current. Their results come back as local broadcasts to four inner receivers, which
 * update the current map, the pending-download set and the active-download count. The service
 * stays in the foreground while any download it counted is running. When that count returns to
 * zero it starts a save if anything changed and drops the notification. Maps are published by file
 * name in a static registry so other components can reach them. onCreate must run before results
 * arrive, since it registers the receivers and attaches the status listener that stamps changes.
 */
package com.nordeto.madonnamusicofalbum;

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

public
class AudioCacheService
    extends Service
    implements AudioCacheManager
{
    /**
     * Name of the cache file whose load is in flight. startLoading drops a second request for the
     * same name, and a loader result is accepted only when its name matches this one. It is reset
     * to "" in onCreate, in onDestroy and when a matching load ends.
     */
    private String loadingFileName;
    /**
     * Static registry shared by every instance in the process, keyed by cache file name. It is
     * created lazily by putCacheMap, so it stays null until the first put, and it outlives
     * onDestroy.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Stamped on every item status change and after each load or merge. hasUnsavedChanges compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Moves only when the saver reports SAVED for the running save, and then takes the time that
     * save started, not the time it ended.
     */
    private long lastSaveTime;
    /**
     * Time the running save was requested; copied into lastSaveTime once that save is confirmed.
     */
    private long savingStartTime;
    /**
     * Counts the downloads this service handed to the downloader that have not yet ended. When it
     * drops to zero or below it is clamped to 0, and the cache is saved and the foreground
     * notification removed.
     */
    private int activeDownloads;

    /**
     * Built once and reused, so progress updates and new downloads replace the same notification
     * instead of stacking new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Keys with a download in flight. A key already here makes download() return true without
     * sending a second request. The set is set back to null whenever it becomes empty, so every
     * reader checks for null.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file whose save is in flight, or "". startSaving refuses this same name
     * again, and the saver receiver accepts a result only for this name.
     */
    private String savingFileName;
    /**
     * Name the current cacheMap belongs to. An empty string means no cache has been selected yet,
     * and selectCache then merges the unnamed map into the first one selected.
     */
    private String currentFileName = "";
    /**
     * Name of a cache whose load waits for the running save. Each saver result (saved, cancelled
     * or error) starts that load and clears the name, and startLoading clears it when it loads
     * that name directly.
     */
    private String pendingFileName = "";
    /**
     * Optional callback told of each status change after the broadcast has gone out; it may be
     * null.
     */
    private AudioCacheManager.StatusListener listener;
    /**
     * Obtained in onCreate; every broadcast sent or received here stays inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;

    /**
     * Attached to every map this service adopts. It reports a deletion the map carried out: a
     * DELETED broadcast on success, or an ERROR broadcast whose message names the path that could
     * not be removed.
     */
    private AudioCacheMap.DeleteListener cacheMapDeleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(String key, String path, boolean deleted)
        {
            if (deleted)
            {
                AudioCacheService.this.broadcastDeleted(key, path);
                return;
            }
            AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Declared after cacheMapDeleteListener because field initializers run in textual order;
     * placed above it, the map would receive a null listener. Its status listener is attached only
     * in onCreate. onCreate keeps this map unless it is null or AudioCacheMap.EMPTY, and
     * switchCache and a merge can later replace it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapDeleteListener);
    /**
     * Stamps lastChangeTime first so the change counts as unsaved. It then broadcasts
     * STATUS_CHANGE with the status enum name and the key, and forwards the change to the optional
     * listener.
     */
    private AudioCacheManager.StatusListener cacheMapStatusListener = new AudioCacheManager.StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status)
        {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.localBroadcastManager.sendBroadcast(new Intent().setAction("com.nordeto.madonnamusicofalbum.AudioCache.broadcast.STATUS_CHANGE").addCategory("android.intent.category.DEFAULT").putExtra("com.nordeto.madonnamusicofalbum.extra.STATUS", status.name()).putExtra("com.nordeto.madonnamusicofalbum.extra.FILE", key));
            if (AudioCacheService.this.listener != null)
            {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * A null map removes the name from the registry instead of storing it. A null or empty name is
     * ignored altogether, so it never creates the registry.
     */
    public static void putCacheMap (String name, AudioCacheMap map) {
        if ((name != null) && (name.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(name, map);
                } else {
                    cacheMaps.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCacheMap (String name) {
        if ((name != null) && (name.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(name);
        }
        return null;
    }

    /**
     * Starts a save only when a change is newer than the last confirmed save. While
     * currentFileName is "", startSaving rejects the name and nothing is written.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Writes the flag "notfound_<name>" into the private preferences file "AudioCacheService".
     * mergeCache reads this flag to skip names already merged or already missing. apply() writes
     * in the background, so the call returns at once.
     */
    private static void markNotFound (Context context, String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Drops a request whose name is null, empty, has no map, or matches the save already in
     * flight. A different name replaces savingFileName, so the earlier save's result no longer
     * matches and the receiver ignores it; lastSaveTime then moves only for the newer save.
     */
    private void startSaving (String fileName, AudioCacheMap map) {
        if ((fileName != null) && (fileName.length() > 0) && (map != null) && (! fileName.equals(savingFileName))) {
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver intent carries only the name, so the map is put in the static registry
            // under that name before the saver is started.
            putCacheMap(fileName, map);
            intent.putExtra("com.nordeto.madonnamusicofalbum.extra.FILENAME", fileName);
            savingFileName = fileName;
            // Taken before the save starts, so any change stamped while the save runs is later
            // than this time and stays unsaved.
            savingStartTime = System.currentTimeMillis();
            // The saver is started as a foreground service, which the platform lets an app do from
            // the background on newer versions, provided the started service promptly shows its
            // own notification.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * When the registry holds no map under the name, a fresh empty map is created, registered and
     * a load is requested; the loaded data arrives later through the LOADED handler. Otherwise the
     * registered map is adopted with this service's listeners, and with mergeWithCurrent it first
     * has merge called on it with the current map as argument. In both cases currentFileName is
     * set to the name, which the LOADED handler later checks.
     */
    private void switchCache(String cacheName, boolean mergeWithCurrent) {
        AudioCacheMap map = getCacheMap(cacheName);
        if (map == null) {
            // A new map gets the delete listener from its constructor, so only the status listener
            // needs to be attached by hand.
            cacheMap = new AudioCacheMap(cacheMapDeleteListener);
            cacheMap.statusListener = cacheMapStatusListener;
            putCacheMap(cacheName, cacheMap);
            startLoading(cacheName);
        } else {
            map.deleteListener = cacheMapDeleteListener;
            map.statusListener = cacheMapStatusListener;
            if ((mergeWithCurrent) && (cacheMap != null) && (map != cacheMap)) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = cacheName;
    }

    /**
     * Example: a change at 1000 after a save confirmed at 900 gives true. A save that started at
     * 1200 and is then confirmed sets lastSaveTime to 1200, which gives false until the next
     * change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses channel id "audio_cache", the channel created in onCreate. The notification is ongoing,
     * silent after its first alert so frequent progress updates do not re-alert, and shows no
     * timestamp.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = (new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache"))
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Unlike saveCurrentCache, this saves whether or not anything changed. It always writes the
     * current map, even under a name other than currentFileName.
     */
    private void saveCache(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * The ArraySet is created on first use; adding a key that is already present leaves a single
     * entry.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when the failing result carries
     * no text.
     */
    final void broadcastError() {
        localBroadcastManager.sendBroadcast(new Intent().setAction("com.nordeto.madonnamusicofalbum.AudioCache.broadcast.ERROR").addCategory("android.intent.category.DEFAULT").putExtra("com.nordeto.madonnamusicofalbum.extra.FILE", ""));
    }

    /**
     * Uses a plain startService, not a foreground start. loadingFileName is set before the loader
     * runs, so a repeated request made while the load is under way is dropped.
     */
    final void startLoading(String fileName) {
        if ((fileName != null) && (fileName.length() > 0) && (! fileName.equals(loadingFileName))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.nordeto.madonnamusicofalbum.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * This and the two setters below only pass the call on to the current map, and do nothing
     * while cacheMap is null after onDestroy.
     */
    public final void updateProgress(String key, int percent) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, percent);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Tells listeners a download finished: FROM_URI is the source key and TO_PATH is where the
     * file was written.
     */
    final void broadcastDownloaded(String from, String to) {
        localBroadcastManager.sendBroadcast(new Intent().setAction("com.nordeto.madonnamusicofalbum.AudioCache.broadcast.DOWNLOADED").addCategory("android.intent.category.DEFAULT").putExtra("com.nordeto.madonnamusicofalbum.extra.FROM_URI", from).putExtra("com.nordeto.madonnamusicofalbum.extra.TO_PATH", to));
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, flag);
        }
    }

    /**
     * Returns true when the key is already pending, already cached with its file still on disk, or
     * handed to the downloader. Returns false when there is no map, the key is null or empty, or
     * the network check fails. With replace false and the file present, the entry is only marked
     * READY and ALREADY_IN_CACHE is broadcast; nothing is downloaded.
     */
    public final boolean download(String key, boolean replace, boolean play, PendingIntent onComplete) {
        if (isPendingDownload(key)) {
            return true;
        }
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            // An entry that is cached but whose file has been removed does not return here; it
            // falls through to a new download.
            if ((!replace) && (cacheMap.isCached(key))) {
                String path = cacheMap.getPath(key);
                if (new File(path).exists()) {
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    localBroadcastManager.sendBroadcast(new Intent()
                            .setAction("com.nordeto.madonnamusicofalbum.AudioCache.broadcast.ALREADY_IN_CACHE")
                            .addCategory("android.intent.category.DEFAULT")
                            .putExtra("com.nordeto.madonnamusicofalbum.extra.FROM_URI", key)
                            .putExtra("com.nordeto.madonnamusicofalbum.extra.TO_PATH", path));
                    return true;
                }
            }
            // The entry is set to QUEUED, the cache directory is created if missing, and a fresh
            // path is generated and stored before the intent reads it back from the map.
            if (NetworkChecker.isAvailable()) {
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                String targetPath = cacheMap.generatePath(key);
                cacheMap.setPath(key, targetPath);
                // AUDIO_CACHE_FILENAME records which cache asked for the file. If the service
                // switches caches before the result arrives, the receiver uses it to send the
                // result to the updater instead of the current map.
                Intent intent = (new Intent(this, FileDownloader.class)).putExtra("com.nordeto.madonnamusicofalbum.extra.FROM_URI", key)
                        .putExtra("com.nordeto.madonnamusicofalbum.extra.TO_PATH", cacheMap.getPath(key))
                        .putExtra("com.nordeto.madonnamusicofalbum.extra.ACCEPT_HEADER", "audio/*")
                        .putExtra("com.nordeto.madonnamusicofalbum.extra.AUTOPLAY", play)
                        .putExtra("com.nordeto.madonnamusicofalbum.extra.AUDIO_CACHE_FILENAME", currentFileName)
                        .putExtra("com.nordeto.madonnamusicofalbum.extra.TIMESTAMP", System.currentTimeMillis());
                if (onComplete != null) {
                    intent.putExtra("com.nordeto.madonnamusicofalbum.extra.AUTOPLAY_INTENT", onComplete);
                }
                intent.putExtra("com.nordeto.madonnamusicofalbum.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "com.nordeto.madonnamusicofalbum.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                // The content text is cleared so a reused builder does not still show the previous
                // file's name.
                Notification notification = getNotificationBuilder().setContentText("").build();
                // The count rises only for a download handed to the downloader, so the service
                // stays in the foreground until its DOWNLOADED, CANCELLED or ERROR broadcast brings
                // the count back to zero.
                ++activeDownloads;
                // Uses the same notification id that PROGRESS updates post to, so the progress bar
                // replaces this notification.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                // Recorded after the request is sent; any later call for this key returns early
                // until its result clears it.
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Reports a removed file: FROM_URI is the key and TO_PATH is the path that was deleted.
     */
    final void broadcastDeleted(String from, String path) {
        localBroadcastManager.sendBroadcast(new Intent().setAction("com.nordeto.madonnamusicofalbum.AudioCache.broadcast.DELETED").addCategory("android.intent.category.DEFAULT").putExtra("com.nordeto.madonnamusicofalbum.extra.FROM_URI", from).putExtra("com.nordeto.madonnamusicofalbum.extra.TO_PATH", path));
    }

    /**
     * The name must not be null. This asks the loader to read another cache file in
     * MERGE_AND_DELETE mode, whose LOADED handler merges that file with the current map and
     * deletes it. The request is skipped for the current name and for any name flagged not found.
     */
    public final void mergeCache(String previousFileName) {
        if (previousFileName.length() > 0) {
            boolean notFound = false;
            if (previousFileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + previousFileName, false);
                }
            }
            if ((! notFound) && (! previousFileName.equals(currentFileName))) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.nordeto.madonnamusicofalbum.extra.FILENAME", previousFileName);
                intent.putExtra("com.nordeto.madonnamusicofalbum.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Error that carries a readable message together with the key or cache name it concerns.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.nordeto.madonnamusicofalbum.AudioCache.broadcast.ERROR")
                .addCategory("android.intent.category.DEFAULT")
                .putExtra("com.nordeto.madonnamusicofalbum.extra.ERROR_MESSAGE", message)
                .putExtra("com.nordeto.madonnamusicofalbum.extra.FILE", fileName));
    }

    /**
     * The name must not be null, and an empty name is ignored. Selecting the current name does
     * nothing. With no name selected yet, the unnamed map is merged into the chosen cache.
     * Otherwise the current map is registered and saved under its own name before switching
     * without a merge. Example: with currentFileName "" and three entries, selectCache("a")
     * carries all three entries into cache "a".
     */
    public final void selectCache(String previousFileName) {
        if (previousFileName.length() > 0) {
            if (cacheMap != null) {
                if (previousFileName.equals(currentFileName)) {
                    return;
                }
                if ((currentFileName == null) || (currentFileName.length() <= 0)) {
                    switchCache(previousFileName, true);
                    return;
                } else {
                    // The map is registered again before saving so the saver finds this exact map
                    // under the old name.
                    putCacheMap(currentFileName, cacheMap);
                    saveCache(currentFileName);
                }
            }
            switchCache(previousFileName, false);
        }
    }

    /**
     * Null-safe: returns false when the set is null or the key is null.
     */
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * Plain download that keeps an existing cached file, does not autoplay and needs no completion
     * intent.
     */
    public final boolean downloadItem(String key) {
        return download(key, false, false, null);
    }

    /**
     * Sends a CANCEL request only for entries that are QUEUED or DOWNLOADING and changes nothing
     * locally. The downloader's CANCELLED broadcast later sets the status, clears the pending key
     * and lowers the count.
     */
    public final void cancelDownload(String key) {
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            CacheItem.Status status = cacheMap.getStatus(key);
            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING)) {
                Intent intent = new Intent("com.nordeto.madonnamusicofalbum.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.nordeto.madonnamusicofalbum.extra.FROM_URI", key);
                intent.putExtra("com.nordeto.madonnamusicofalbum.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.nordeto.madonnamusicofalbum.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the request is accepted: there is a map, the key is cached and the network
     * check passes. That is not proof the file was removed; the outcome arrives as a DELETED or
     * ERROR broadcast. If the file is already gone, the entry is reset to not downloaded and READY
     * at once, with no broadcast. An empty stored path also returns true without changing
     * anything.
     */
    public final boolean deleteItem(final String fileName) {
        String path;
        if ((cacheMap != null) && (fileName != null) && (fileName.length() > 0) && (NetworkChecker.isAvailable()) && (cacheMap.isCached(
                fileName))) {
            path = cacheMap.getPath(fileName);
            if ((path != null) && (path.length() > 0)) {
                if (new File(path).exists()) {
                    // Deletion runs through FileDeleter and its callback fires later; path is
                    // assigned only once, so the anonymous callback can capture it.
                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
                    {
                        @Override
                        public final void onComplete(boolean deleted)
                        {
                            if (deleted)
                            {
                                AudioCacheService.this.cacheMap.setDownloaded(fileName, false);
                                AudioCacheService.this.cacheMap.setStatus(fileName, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(fileName, path);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    deleter.execute(path);
                } else {
                    cacheMap.setDownloaded(fileName, false);
                    cacheMap.setStatus(fileName, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * With no map, CacheItem.empty() is returned instead of null.
     */
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Uses the map's contains() check, while isInCache below uses isCached(); both return false
     * when there is no map.
     */
    public final boolean isDownloaded(String key) {
        boolean downloaded = false;
        if (cacheMap != null) {
            downloaded = cacheMap.contains(key);
        }
        return downloaded;
    }

    public final boolean isInCache(String key) {
        boolean exists = false;
        if (cacheMap != null) {
            exists = cacheMap.isCached(key);
        }
        return exists;
    }

    /**
     * Returns "" when there is no map; otherwise returns whatever the map holds for the key.
     */
    public final String getCachePath(String key) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(key);
        }
        return path;
    }

    /**
     * Each bind gets a new binder that wraps this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Order matters. The broadcast manager must exist before any receiver is registered. The
     * channel must exist (API 26 and up) before any notification is posted on it. The status
     * listener must be attached so changes get stamped. Each receiver is registered only if it is
     * not already present.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager
                = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel
                    = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, light or vibration, which
            // suits an ongoing download indicator.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The shared EMPTY placeholder is replaced by a real map so statuses can be written.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(cacheMapDeleteListener);
        }
        cacheMap.statusListener = cacheMapStatusListener;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nordeto.madonnamusicofalbum.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.nordeto.madonnamusicofalbum.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.nordeto.madonnamusicofalbum.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.nordeto.madonnamusicofalbum.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.nordeto.madonnamusicofalbum.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nordeto.madonnamusicofalbum.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.nordeto.madonnamusicofalbum.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.nordeto.madonnamusicofalbum.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared so that no leftover name can block startSaving.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nordeto.madonnamusicofalbum.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.nordeto.madonnamusicofalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.nordeto.madonnamusicofalbum.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.nordeto.madonnamusicofalbum.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.nordeto.madonnamusicofalbum.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.nordeto.madonnamusicofalbum.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.nordeto.madonnamusicofalbum.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so results that arrive late no longer reach this instance.
     * savingFileName is reset before the final save, so a save of the current name still running
     * does not block it. Listeners are then removed from the map, because a map kept in the static
     * registry would otherwise keep calling into a destroyed service. A null cacheMap makes the
     * public accessors return their defaults.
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
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Only defers to the base class; cached maps stay in memory.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The intent must have an action. START only ensures the service has been created, SET_ITEM
     * and unknown actions are ignored, and SAVE_CACHE, LOAD_CACHE, DOWNLOAD and DELETE are
     * dispatched. START_NOT_STICKY means the system does not recreate the service after killing it
     * unless start requests are still pending, so a null intent does not arrive here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        String from;
        if (! action.equals("com.nordeto.madonnamusicofalbum.AudioCache.action.START")) {
            if (action.equals("com.nordeto.madonnamusicofalbum.AudioCache.action.SAVE_CACHE")) {
                from = intent.getStringExtra("com.nordeto.madonnamusicofalbum.extra.FILENAME");
                // A missing or empty FILENAME falls back to the current cache name. If both are
                // empty, startSaving ignores the request.
                if (((from == null) || (from.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                    from = currentFileName;
                }
                // With ONLY_IF_CHANGED unset or false the save is unconditional; with it true the
                // save runs only when there are unsaved changes.
                if ((!intent.getBooleanExtra("com.nordeto.madonnamusicofalbum.extra.ONLY_IF_CHANGED", false)) || (hasUnsavedChanges())) {
                    saveCache(from);
                }
            } else if (action.equals("com.nordeto.madonnamusicofalbum.AudioCache.action.LOAD_CACHE")) {
                from = intent.getStringExtra("com.nordeto.madonnamusicofalbum.extra.FILENAME");
                if (((from == null) || (from.length() == 0)) && (currentFileName != null) && (currentFileName.length() > 0)) {
                    from = currentFileName;
                }
                startLoading(from);
            } else if (! action.equals("com.nordeto.madonnamusicofalbum.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.nordeto.madonnamusicofalbum.AudioCache.action.DOWNLOAD")) {
                    from = intent.getStringExtra("com.nordeto.madonnamusicofalbum.extra.FROM_URI");
                    boolean replaceExisting = intent.getBooleanExtra("com.nordeto.madonnamusicofalbum.extra.OVERWRITE", false);
                    boolean play = intent.getBooleanExtra("com.nordeto.madonnamusicofalbum.extra.AUTOPLAY", false);
                    PendingIntent intentOnSuccess = intent.getParcelableExtra("com.nordeto.madonnamusicofalbum.extra.AUTOPLAY_INTENT");
                    // The boolean result is discarded; callers learn the outcome from the
                    // broadcasts instead.
                    download(from, replaceExisting, play, intentOnSuccess);
                } else if (action.equals("com.nordeto.madonnamusicofalbum.AudioCache.action.DELETE")) {
                    from = intent.getStringExtra("com.nordeto.madonnamusicofalbum.extra.FROM_URI");
                    deleteItem(from);
                }
            }
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles the five downloader results. Each acts only on a non-empty key that either belongs
     * to the current cache or is already in the current map. Each intent carries one action, so at
     * most one of the if blocks runs.
     */
    public class FileDownloaderReceiver
        extends BroadcastReceiver
    {
        public FileDownloaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getAction();
            String cacheMapName = intent.getStringExtra("com.nordeto.madonnamusicofalbum.extra.AUDIO_CACHE_FILENAME");
            // A null cache name counts as not current. A switch between the request and its result
            // also makes this false.
            boolean isCurrentCache = (cacheMapName != null) && (cacheMapName.equals(AudioCacheService.this.currentFileName));
            if ("com.nordeto.madonnamusicofalbum.FileDownloader.broadcast.DOWNLOADING".equals(result)) {
                String key = intent.getStringExtra("com.nordeto.madonnamusicofalbum.extra.FROM_URI");
                // The key is added to the pending set even if this instance did not queue it;
                // because the set keeps one copy, a repeat add is harmless.
                if ((key != null) && (key.length() > 0) && ((isCurrentCache) || (cacheMap.contains(key)))) {
                    String targetPath = intent.getStringExtra("com.nordeto.madonnamusicofalbum.extra.TO_PATH");
                    cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    AudioCacheService.this.addPendingDownload(key);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(new Intent()
                            .setAction("com.nordeto.madonnamusicofalbum.AudioCache.broadcast.DOWNLOADING")
                            .addCategory("android.intent.category.DEFAULT")
                            .putExtra("com.nordeto.madonnamusicofalbum.extra.FROM_URI", key)
                            .putExtra("com.nordeto.madonnamusicofalbum.extra.TO_PATH", targetPath));
                }
            }
            // Marks the entry downloaded and fires the autoplay intent if one was requested; a
            // cancelled PendingIntent is ignored.
            if ("com.nordeto.madonnamusicofalbum.FileDownloader.broadcast.DOWNLOADED".equals(result)) {
                String key = intent.getStringExtra("com.nordeto.madonnamusicofalbum.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if ((isCurrentCache) || (cacheMap.contains(key))) {
                        String targetPath = intent.getStringExtra("com.nordeto.madonnamusicofalbum.extra.TO_PATH");
                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.nordeto.madonnamusicofalbum.extra.AUTOPLAY", false)) {
                            PendingIntent onSuccess
                                    = intent.getParcelableExtra(
                                    "com.nordeto.madonnamusicofalbum.extra.AUTOPLAY_INTENT");
                            if (onSuccess != null) {
                                try {
                                    onSuccess.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Evaluated before the key is removed from the set, because
                        // isPendingDownload would return false afterwards and the count would
                        // never come down.
                        boolean checkPending = (isCurrentCache) || (AudioCacheService.this.isPendingDownload(key));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, targetPath);
                        // When the count reaches zero, the cache is saved before
                        // stopForeground(true), which also removes the notification. The clamp
                        // stops a result this instance never counted from pushing the count below
                        // zero.
                        if (checkPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Both blocks can run for one result: a key held by the current map but
                    // fetched for another cache is recorded here and also forwarded.
                    if (! isCurrentCache) {
                        // The download belongs to another cache file, so let the updater record it there
                        String targetPath = intent.getStringExtra("com.nordeto.madonnamusicofalbum.extra.TO_PATH");
                        if ((cacheMapName != null) && (! cacheMapName.isEmpty()) && (key != null) && (! key.isEmpty()) && (targetPath != null) && (! targetPath.isEmpty())) {
                            final Intent service = new Intent(
                                    "com.nordeto.madonnamusicofalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying every original extra passes AUTOPLAY and AUTOPLAY_INTENT
                                // to the updater, whose SAVED broadcast may fire the callback.
                                service.putExtras(intent.getExtras());
                            }
                            service.putExtra("com.nordeto.madonnamusicofalbum.extra.AUDIO_CACHE_FILENAME", cacheMapName);
                            service.putExtra("com.nordeto.madonnamusicofalbum.extra.KEY", key);
                            service.putExtra("com.nordeto.madonnamusicofalbum.extra.PATH", targetPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, service);
                        }
                    }
                }
            }
            // The notification text is the last path segment. "/data/a/song.mp3" gives "song.mp3",
            // "a\\b.mp3" with no forward slash gives "b.mp3", and a path with neither separator is
            // shown whole. A missing TO_PATH shows "".
            if ("com.nordeto.madonnamusicofalbum.FileDownloader.broadcast.PROGRESS".equals(result)) {
                String key = intent.getStringExtra("com.nordeto.madonnamusicofalbum.extra.FROM_URI");
                if ((key != null) && (key.length() > 0) && ((isCurrentCache) || (cacheMap.contains(key)))) {
                    long progress = intent.getLongExtra("com.nordeto.madonnamusicofalbum.extra.PROGRESS_BYTES", 0L);
                    long total = intent.getLongExtra("com.nordeto.madonnamusicofalbum.extra.TOTAL_BYTES", 0L);
                    String targetPath = intent.getStringExtra("com.nordeto.madonnamusicofalbum.extra.TO_PATH");
                    String filename = "";
                    if (targetPath != null) {
                        filename = targetPath;
                        int pos = targetPath.lastIndexOf('/');
                        if (pos < 0) {
                            pos = targetPath.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            filename = targetPath.substring(pos + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Posts under the foreground notification's id, so it updates that
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            // checkPending stays true for the current cache or a pending key. Example: a
            // cancellation for another cache whose key is not pending sets CANCELLED but leaves
            // the count alone.
            if ("com.nordeto.madonnamusicofalbum.FileDownloader.broadcast.CANCELLED".equals(result)) {
                String key = intent.getStringExtra("com.nordeto.madonnamusicofalbum.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if ((isCurrentCache) || (cacheMap.contains(key))) {
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        boolean checkPending = true;
                        if ((! isCurrentCache) && (! AudioCacheService.this.isPendingDownload(key))) {
                            checkPending = false;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (checkPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
            // A non-empty message is broadcast without a FILE extra; otherwise the generic error
            // is sent. The count is then lowered by the same rule used for cancellation.
            if ("com.nordeto.madonnamusicofalbum.FileDownloader.broadcast.ERROR".equals(result)) {
                String key = intent.getStringExtra("com.nordeto.madonnamusicofalbum.extra.FROM_URI");
                if ((key != null) && (key.length() > 0)) {
                    if ((isCurrentCache) || (cacheMap.contains(key))) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.nordeto.madonnamusicofalbum.extra.ERROR_MESSAGE");
                        if ((message != null) && (message.length() > 0)) {
                            AudioCacheService.this.localBroadcastManager.sendBroadcast(new Intent()
                                    .setAction("com.nordeto.madonnamusicofalbum.AudioCache.broadcast.ERROR")
                                    .addCategory("android.intent.category.DEFAULT")
                                    .putExtra("com.nordeto.madonnamusicofalbum.extra.ERROR_MESSAGE", message));
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        boolean checkPending = true;
                        if ((! isCurrentCache) && (! AudioCacheService.this.isPendingDownload(key))) {
                            checkPending = false;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (checkPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                AudioCacheService.this.saveCurrentCache();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each saver result is accepted only when its name matches the save in flight, so results of
     * superseded saves are ignored. Only SAVED moves lastSaveTime. Cancelled and failed saves
     * leave the changes unsaved, so the next saveCurrentCache tries again. Example: a save starts
     * at 1000 and a change is stamped at 1500; after SAVED, lastSaveTime is 1000, which is below
     * 1500, so the change is still unsaved.
     */
    public class AudioCacheSaverReceiver
        extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getAction();
            if ("com.nordeto.madonnamusicofalbum.AudioCacheSaver.broadcast.SAVED".equals(result)) {
                String cacheName = intent.getStringExtra("com.nordeto.madonnamusicofalbum.extra.FILENAME");
                if ((cacheName != null) && (cacheName.equals(savingFileName))) {
                    // The save counts from when it started, so changes made while it was running
                    // still count as unsaved.
                    lastSaveTime = savingStartTime;
                    localBroadcastManager.sendBroadcast(new Intent()
                            .setAction("com.nordeto.madonnamusicofalbum.AudioCache.broadcast.SAVED")
                            .addCategory("android.intent.category.DEFAULT")
                            .putExtra("com.nordeto.madonnamusicofalbum.extra.FILENAME", cacheName));
                    // Cleared so that a new save of the same name is accepted. Any load waiting
                    // for this save then starts.
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        AudioCacheService.this.startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.nordeto.madonnamusicofalbum.AudioCacheSaver.broadcast.CANCELLED".equals(result)) {
                String cacheName = intent.getStringExtra("com.nordeto.madonnamusicofalbum.extra.FILENAME");
                if ((cacheName != null) && (cacheName.equals(savingFileName))) {
                    broadcastCancelled(cacheName);
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        AudioCacheService.this.startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.nordeto.madonnamusicofalbum.AudioCacheSaver.broadcast.ERROR".equals(result)) {
                String cacheName = intent.getStringExtra("com.nordeto.madonnamusicofalbum.extra.FILENAME");
                if ((cacheName != null) && (cacheName.equals(savingFileName))) {
                    broadcastError();
                    savingFileName = "";
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        AudioCacheService.this.startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED has two modes. In merge mode another cache file is folded into the current map and
     * then deleted. In normal mode the load the current name asked for is adopted. Cancel,
     * not-found and error results matter only for a normal load of the name in loadingFileName,
     * except that a missing file in merge mode is also flagged.
     */
    public class AudioCacheLoaderReceiver
        extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            File cacheFile;
            String action = intent.getAction();
            String cacheName;
            if ("com.nordeto.madonnamusicofalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                cacheName = intent.getStringExtra("com.nordeto.madonnamusicofalbum.extra.FILENAME");
                if ((cacheName != null) && (cacheName.length() > 0)) {
                    if (intent.getBooleanExtra("com.nordeto.madonnamusicofalbum.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean merged = false;
                        // The loaded map is looked up in the static registry under its own name.
                        // If nothing is there, or the name is the current one, nothing merges and
                        // no LOADED broadcast is sent.
                        if ((cacheName != null) && (cacheName.length() > 0) && (! cacheName.equals(currentFileName))) {
                            AudioCacheMap map = AudioCacheService.getCacheMap(cacheName);
                            if (map != null) {
                                map.deleteListener = cacheMapDeleteListener;
                                map.statusListener = cacheMapStatusListener;
                                if ((map != cacheMap) && (cacheMap != null)) {
                                    map.merge(cacheMap);
                                }
                                // The loaded map becomes current and is registered under
                                // currentFileName, so the current name now points to the combined
                                // data.
                                cacheMap = map;
                                AudioCacheService.putCacheMap(currentFileName, cacheMap);
                                // The merged file lives in the app's private files directory. It
                                // is deleted in the background and the result of the deletion is
                                // ignored.
                                cacheFile = AudioCacheService.this.getFileStreamPath(cacheName);
                                if (cacheFile.exists()) {
                                    FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean deleted) {
                                        }
                                    });
                                    deleter.execute(cacheFile.getAbsolutePath());
                                }
                                // Example: with current "b", mergeCache("a") loads map A, merge is
                                // called on A with B, and A is registered as "b". File "a" is
                                // deleted, "notfound_a" is set so later merges skip it, and "a" is
                                // dropped from the registry.
                                AudioCacheService.markNotFound(AudioCacheService.this, cacheName);
                                if ((cacheName != null) && (cacheName.length() > 0) && (cacheMaps != null)) {
                                    cacheMaps.remove(cacheName);
                                }
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Stamped so the merged map counts as unsaved and is written at the
                            // next save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheName);
                        }
                    } else {
                        // A load result for a name other than the current one is ignored. If the
                        // registry holds a map for this name other than the interim map created
                        // when the load began, that map is adopted and merge is called on it with
                        // the interim map, so statuses set during the load are kept.
                        if (cacheName.equals(currentFileName)) {
                            switchCache(cacheName, true);
                            if (cacheName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheName);
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.nordeto.madonnamusicofalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                cacheName = intent.getStringExtra("com.nordeto.madonnamusicofalbum.extra.FILENAME");
                // Only the load in flight can be cancelled; a stale cancellation for another name
                // is ignored.
                if ((cacheName != null) && (cacheName.equals(loadingFileName))) {
                    broadcastCancelled(cacheName);
                    loadingFileName = "";
                }
            } else if ("com.nordeto.madonnamusicofalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                cacheName = intent.getStringExtra("com.nordeto.madonnamusicofalbum.extra.FILENAME");
                // A merge source that is missing is flagged so mergeCache never asks for it again.
                // A missing file for a normal load is reported as a generic error.
                if (intent.getBooleanExtra("com.nordeto.madonnamusicofalbum.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, cacheName);
                } else {
                    if ((cacheName != null) && (cacheName.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.nordeto.madonnamusicofalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                cacheName = intent.getStringExtra("com.nordeto.madonnamusicofalbum.extra.FILENAME");
                // Errors while loading a merge source are dropped without a broadcast or a flag,
                // so a later mergeCache may try that name again.
                if (! intent.getBooleanExtra("com.nordeto.madonnamusicofalbum.extra.MERGE_AND_DELETE", false)) {
                    if ((cacheName != null) && (cacheName.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Tells listeners the named cache is now in memory, after either a normal load or a merge.
     */
    final void broadcastLoaded(String fileName) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.nordeto.madonnamusicofalbum.AudioCache.broadcast.LOADED")
                .addCategory("android.intent.category.DEFAULT")
                .putExtra("com.nordeto.madonnamusicofalbum.extra.FILENAME", fileName));
    }

    /**
     * Shared by the saver and loader receivers to report a cancelled save or load of the named
     * cache.
     */
    final void broadcastCancelled(String fileName) {
        localBroadcastManager.sendBroadcast(new Intent()
                .setAction("com.nordeto.madonnamusicofalbum.AudioCache.broadcast.CANCELLED")
                .addCategory("android.intent.category.DEFAULT")
                .putExtra("com.nordeto.madonnamusicofalbum.extra.FILENAME", fileName));
    }

    /**
     * Handles results for downloads that were forwarded to the updater because they belonged to
     * another cache. SAVED fires any autoplay intent and always broadcasts DOWNLOADED; only for a
     * key still pending here does it also close the bookkeeping the way DOWNLOADED does. CANCELLED
     * and ERROR only close the bookkeeping of a pending key and send no broadcast.
     */
    public class AudioCacheUpdaterReceiver
        extends BroadcastReceiver
    {
        public AudioCacheUpdaterReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String key;
            String action = intent.getAction();
            if ("com.nordeto.madonnamusicofalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.nordeto.madonnamusicofalbum.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String to = intent.getStringExtra("com.nordeto.madonnamusicofalbum.extra.PATH");
                    if (intent.getBooleanExtra("com.nordeto.madonnamusicofalbum.extra.AUTOPLAY", false)) {
                        PendingIntent onSuccess
                                = intent.getParcelableExtra(
                                "com.nordeto.madonnamusicofalbum.extra.AUTOPLAY_INTENT");
                        if (onSuccess != null) {
                            try {
                                onSuccess.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, to);
                        // No extra check is needed before lowering the count here, because the key
                        // was found pending. At zero the current cache is saved and the foreground
                        // notification is dropped.
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            AudioCacheService.this.saveCurrentCache();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, to);
                    }
                }
            } else if ("com.nordeto.madonnamusicofalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.nordeto.madonnamusicofalbum.extra.KEY");
                if ((key != null) && (key.length() > 0) && (isPendingDownload(key))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Cancellation lowers the count the same way as success, so the service can
                    // leave the foreground even when the forwarded download was cancelled.
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.nordeto.madonnamusicofalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.nordeto.madonnamusicofalbum.extra.KEY");
                if ((key != null) && (key.length() > 0) && (isPendingDownload(key))) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // A failed update lowers the count like the other outcomes, so the foreground
                    // notification does not stay up for a download that will not finish.
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        AudioCacheService.this.saveCurrentCache();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
}
