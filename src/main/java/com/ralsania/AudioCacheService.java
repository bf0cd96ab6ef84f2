/*
 * Keeps one audio cache map current, named by a cache filename, and drives separate downloader,
 * saver, loader and updater services for it, learning their results only through in-app broadcasts
 * that four receivers handle. Requests arrive either as start-command actions or as direct calls
 * from clients holding the binder, and each result updates item statuses in the current map and is
 * relayed as an AudioCache broadcast. Each download raises a foreground notification and a count
 * of open operations. When the count falls back to zero, the map is saved if it changed and the
 * foreground is left. A static registry of maps by filename lets a map be found again by name
 * after a switch, and a map is registered there before a save of it is started.
 */
package com.ralsania;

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

/**
 * Public methods here serve two callers: the start-command actions dispatched in onStartCommand,
 * and clients holding the binder returned by onBind.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * An empty key means the current map has no cache filename yet. In that state switchMap merges
     * it into the map it switches to, and saveIfChanged does nothing. Downloads and cancels tag
     * their work with this key.
     */
    private String currentKey = "";
    /**
     * Obtained in onCreate. Every receiver registration and every broadcast in this class goes
     * through it, so these events stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * This one delete listener is given to each map this service creates or makes current, so
     * delete results from any of them are relayed the same way.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMapDeleteListener();
    // The cache map currently in use.
    private AudioCacheMap currentMap = new AudioCacheMap(MAX_CACHE_CAPACITY, mapListener);
    // Cache maps by filename.
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * The capacity given to each map this service creates; getCacheCapacity exposes the same
     * value.
     */
    private static final int MAX_CACHE_CAPACITY = 1024;

    /**
     * Holds the filename of the save in flight, or is empty when none is running. startSaver skips
     * a second save of the same filename, and only a saver reply that names it is acted on.
     */
    private String savingFilename;
    /**
     * Holds the filename of the plain load in flight, or is empty. startLoader uses it to skip a
     * repeated load, and loader cancel and error replies are acted on only when they name it.
     */
    private String loadingFilename;
    /**
     * Millisecond times of the last status change and of the start of the last confirmed save, so
     * a change made while that save ran stays unsaved. Both start at 0, so a new service has no
     * unsaved changes until a status changes. savingStartTime is when the save in flight started.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingStartTime;
    /**
     * A cache filename whose load waits for the save in flight. Each outcome of that save starts
     * the load and empties this field, and startLoader empties it too when it loads the same name
     * directly.
     */
    private String queuedLoadKey = "";
    /**
     * Built lazily by getNotificationBuilder and reused for the lifetime of the instance.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose download is in progress for this service. The set is created on first add and set
     * back to null once emptied, so null and empty both mean none pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts foreground operations begun by startForegroundNotification and not yet finished.
     * Every finish path decrements it and clamps it at zero, and zero is where the map is saved if
     * changed and the foreground is left.
     */
    private int pendingOperations;
    /**
     * An optional outside listener, called by statusChangeListener after the status broadcast
     * whenever it is not null.
     */
    private StatusListener statusListener;

    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    static int getCacheCapacity() {
        return MAX_CACHE_CAPACITY;
    }

    /**
     * The count is raised before going foreground, so every call must be matched by exactly one
     * decrement on a finish path. Reusing one notification id keeps a single notification, which
     * PROGRESS updates later replace.
     */
    private void startForegroundNotification(Notification notification) {
        ++pendingOperations;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty filename is ignored, a null map removes the filename, and any other map
     * replaces the entry. The registry is created lazily as a ConcurrentHashMap, so concurrent
     * puts and gets are allowed. Being static, it is shared by every instance in the process and
     * outlives onDestroy.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before any map has been registered, or when the
     * filename is not registered.
     */
    public static AudioCacheMap findCacheMap(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(filename);
        }
        return cache;
    }

    /**
     * Records in private preferences that this cache file should not be merged again; mergeCache
     * reads the same notfound_ key and skips such files. apply updates the in-memory preferences
     * at once and writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts a save unless one for the same filename is already in flight. The map is registered
     * under the filename first, so it can be looked up by that name. The start time is recorded so
     * that a SAVED reply confirms only the changes made before the save began.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, map);
                intent.putExtra("com.ralsania.extra.FILENAME", filename);
                savingFilename = filename;
                savingStartTime = System.currentTimeMillis();
                // ContextCompat uses startForegroundService on Android O and later and plain
                // startService on earlier versions.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Relays delete results from any map holding this listener: success becomes a DELETED
     * broadcast, and failure becomes an error broadcast carrying the formatted message.
     */
    private class AudioCacheMapDeleteListener implements AudioCacheMap.DeleteListener {
        @Override
        public void onDeleteResult(String filepath, String filename, boolean success) {
            if (success) {
                broadcastDeleted(filepath, filename);
            } else {
                broadcastErrorMessage(filepath, getString(R.string.unable_to_delete_file, filename));
            }
        }
    }

    /**
     * Makes the map registered under key current. If none is registered, a fresh empty map is
     * registered and a load is started, so the key becomes current before its contents arrive; the
     * loader's LOADED reply later calls here again with merging on. If a map is registered, it
     * gets this service's listeners and, when asked, absorbs the outgoing map's entries, unless it
     * already is the current map.
     */
    private void activateCache(String key, boolean mergeWithExisting) {
        AudioCacheMap newMap = findCacheMap(key);
        if (newMap == null) {
            currentMap = new AudioCacheMap(MAX_CACHE_CAPACITY, mapListener);
            currentMap.statusListener = statusChangeListener;
            registerCacheMap(key, currentMap);
            startLoader(key);
        } else {
            newMap.deleteListener = mapListener;
            newMap.statusListener = statusChangeListener;
            if (mergeWithExisting && currentMap != null && newMap != currentMap) {
                newMap.mergeFrom(currentMap);
            }
            currentMap = newMap;
        }
        // Set after the load has started. This is safe because the loader's reply arrives later by
        // broadcast and is matched against currentKey at that time.
        currentKey = key;
    }

    /**
     * Saves the current map under the current key only when a status change came after the last
     * confirmed save. With an empty key, startSaver does nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentKey, currentMap);
        }
    }

    /**
     * Each status change stamps lastChangeTime, so hasUnsavedChanges stays true until the SAVED
     * reply of a save started after it.
     */
    private StatusListener statusChangeListener = new StatusListener() {
        @Override
        public void onStatusChanged(String filepath, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(filepath, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(filepath, status);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward, and the audio_cache id must
        // match the one used in getNotificationBuilder. Low importance, no lights, vibration or
        // badge, and hiding on the lock screen keep the progress notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already made a map. It is replaced here only if it is null or
        // the shared EMPTY map, so the listener below is never attached to EMPTY.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(MAX_CACHE_CAPACITY, mapListener);
        }
        // Without this, status changes on the initial map would be neither stamped nor broadcast.
        // The listener cannot be passed in earlier because statusChangeListener is declared, and
        // so initialized, after currentMap.
        currentMap.statusListener = statusChangeListener;

        // Each receiver is registered once per instance and unregistered in onDestroy, and the
        // null checks guard against a repeat. This filter lists exactly the five downloader events
        // that FileDownloaderReceiver handles.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ralsania.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ralsania.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ralsania.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ralsania.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ralsania.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.ralsania.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ralsania.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ralsania.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starting empty means no save counts as in flight, so the equality check in
                // startSaver lets the first save through.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.ralsania.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ralsania.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ralsania.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ralsania.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Likewise, starting empty lets the first startLoader call through and keeps stale
                // loader replies from matching.
                loadingFilename = "";
            }
        }

        // The updater reports on downloads that were recorded into a cache file other than the
        // current one.
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.ralsania.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ralsania.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ralsania.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so this instance handles no reply to
        // it. Emptying savingFilename also keeps a save still in flight from blocking the final
        // saveIfChanged.
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before currentMap is cleared, because startSaver ignores a null map.
        saveIfChanged();

        // The map may still be held by the static registry after this instance is gone, so its
        // listeners are detached to keep it from calling back into a destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM change nothing, and an unknown action is ignored; every action
        // returns the same flag. Without a filename extra and with an empty current key,
        // SAVE_CACHE and LOAD_CACHE end in startSaver or startLoader doing nothing.
        if (!action.equals("com.ralsania.AudioCache.action.START")) {
            if (action.equals("com.ralsania.AudioCache.action.SAVE_CACHE")) {
                // Falls back to the current key when no filename is given.
                String filename = intent.getStringExtra("com.ralsania.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
                    filename = currentKey;
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.ralsania.extra.ONLY_IF_CHANGED", false);
                // With ONLY_IF_CHANGED false the save runs unconditionally. saveCache always
                // writes the current map, even under a filename that differs from currentKey.
                if (!onlyIfChanged || hasUnsavedChanges()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.ralsania.AudioCache.action.LOAD_CACHE")) {
                    // Loads the named file without switching to it. Its LOADED reply makes that
                    // map current only if the name already equals currentKey.
                    String filename = intent.getStringExtra("com.ralsania.extra.FILENAME");
                    if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
                        filename = currentKey;
                    }
                    startLoader(filename);
            } else if (action.equals("com.ralsania.AudioCache.action.SET_ITEM")) {
              // Nothing to do.
            } else if (action.equals("com.ralsania.AudioCache.action.DOWNLOAD")) {
              // The autoplay PendingIntent is passed through unchanged and may be null.
              download(
                  intent.getStringExtra("com.ralsania.extra.FROM_URI"),
                  intent.getBooleanExtra("com.ralsania.extra.OVERWRITE", false),
                  intent.getBooleanExtra("com.ralsania.extra.AUTOPLAY", false),
                  intent.getParcelableExtra("com.ralsania.extra.AUTOPLAY_INTENT")
              );
            } else if (action.equals("com.ralsania.AudioCache.action.DELETE")) {
                deleteItem(intent.getStringExtra("com.ralsania.extra.FROM_URI"));
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // new start intents are waiting.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so the DOWNLOAD start and each PROGRESS update modify the same
        // builder. download resets the content text, but a progress bar set earlier stays until
        // the next PROGRESS event. Only-alert-once and ongoing keep repeated updates silent and
        // undismissable.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String filename) {
        // Always saves the current map; the filename only names where it is written. switchMap
        // relies on calling this before activateCache replaces currentMap.
        startSaver(filename, currentMap);
    }

    /**
     * AudioCacheSaver broadcast messages are received by this object.
     * This tells us when the current key has just been saved or the attempt to save it failed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A reply is acted on only when its filename equals the save in flight; replies for
            // any other filename are dropped.
            if ("com.ralsania.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ralsania.extra.FILENAME");
                if (key != null && key.equals(savingFilename)) {
                    // The time the save started, not the time of the reply, becomes the save time.
                    // For example, a change at 100 ms, a save started at 200, another change at
                    // 250 and the reply at 300 leave lastSaveTime at 200, below lastChangeTime at
                    // 250, so the later change is still unsaved.
                    lastSaveTime = savingStartTime;
                    broadcastSaved(key);
                    savingFilename = "";
                    // A load queued behind this save starts only after savingFilename is cleared,
                    // whatever the save's outcome.
                    if (queuedLoadKey != null && queuedLoadKey.length() > 0) {
                        startLoader(queuedLoadKey);
                        queuedLoadKey = "";
                    }
                }
            } else if ("com.ralsania.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Cancel and error leave lastSaveTime alone, so the changes stay unsaved and the
                // next saveIfChanged writes them again.
                String key = intent.getStringExtra("com.ralsania.extra.FILENAME");
                if (key != null && key.equals(savingFilename)) {
                    broadcastCancelled(key);
                    savingFilename = "";
                    if (queuedLoadKey != null && queuedLoadKey.length() > 0) {
                        startLoader(queuedLoadKey);
                        queuedLoadKey = "";
                    }
                }
            } else if ("com.ralsania.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ralsania.extra.FILENAME");
                if (key != null && key.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedLoadKey != null && queuedLoadKey.length() > 0) {
                        startLoader(queuedLoadKey);
                        queuedLoadKey = "";
                    }
                }
            }
        }
    }

    /**
     * Because this is a set, adding the same URI again is harmless. That happens when a
     * DOWNLOADING event follows the add made in download.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Starts a load unless the same filename is already loading. Loader replies clear
     * loadingFilename, so a second request for a file whose load has finished starts again. This
     * uses plain startService, not a foreground start.
     */
    void startLoader(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ralsania.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // Loading the queued key directly makes its queued load redundant, so the queue is
                // emptied.
                if (filename.equals(queuedLoadKey)) {
                    queuedLoadKey = "";
                }
            }
        }
    }

    public boolean hasEntry(String key) {
        // Each query below reads the current map and falls back to false, an empty string or
        // CacheItem.empty() when no map is current, as after onDestroy.
        if (currentMap != null) {
            return currentMap.hasEntry(key);
        }
        return false;
    }

    public boolean isCached(String key) {
        if (currentMap != null) {
            return currentMap.isCached(key);
        }
        return false;
    }

    public String getCacheDirectory() {
        String dir = "";
        if (currentMap != null) {
            dir = currentMap.getDirectory();
        }
        return dir;
    }

    public String getFilePath(String key) {
        if (currentMap != null) {
            return currentMap.getFilePath(key);
        }
        return "";
    }

    public String getFileName(String key) {
        if (currentMap != null) {
            return currentMap.getFileName(key);
        }
        return "";
    }

    public CacheItem getCacheItem(String key) {
        if (currentMap != null) {
            return currentMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * Returns true when a download is already pending, when the file is already cached and exists,
     * or when a download is queued. Returns false for a null or empty key, a null currentMap or no
     * network. A URI already pending returns before the notification; any other call that queues no
     * download takes its operation back, and leaves the foreground when none is left.
     */
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before the notification, so a repeated request opens no second operation. Each
        // pending URI is closed only once, so that second operation would never be taken back.
        if (isPending(key)) {
            return true;
        }
        // Post an un-cancellable in-progress notification
        startForegroundNotification(getNotificationBuilder()
            .setContentText("")
            .build()
        );

        boolean alreadyCached = false;
        if (currentMap != null && key != null && key.length() > 0) {
            // overwrite skips this check, so a cached key is downloaded again.
            if (!overwrite && currentMap.isCached(key)) {
                // Already cached: if the file exists, set status to READY.
                String filepath = currentMap.getFilePath(key);
                File file = new File(filepath);
                // A cached entry whose file has gone falls through to a fresh download.
                if (file.exists()) {
                    currentMap.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, filepath);
                    alreadyCached = true;
                }
            }
            // Without a network, a key that is not already cached queues nothing, and the call
            // returns false.
            if (!alreadyCached && NetworkUtil.isNetworkAvailable()) {
                // Queue it:
                currentMap.setStatus(key, CacheItem.Status.QUEUED);
                // The directory is created before the downloader starts, so the destination path
                // has a parent.
                File dir = new File(currentMap.getDirectory());
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs(); // no-op if it exists
                // The temp path is stored on the item before the downloader is started.
                String tempPath = currentMap.createTempPath(key);
                currentMap.setTempPath(key, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ralsania.extra.FROM_URI", key);
                intent.putExtra("com.ralsania.extra.TO_PATH", currentMap.getFilePath(key));
                intent.putExtra("com.ralsania.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ralsania.extra.AUTOPLAY", autoplay);
                // The current key travels with the download. Its DOWNLOADED event can then be
                // recognised as belonging to this cache file, or routed to the updater for it if
                // another map is current by then.
                intent.putExtra("com.ralsania.extra.AUDIO_CACHE_FILENAME", currentKey);
                intent.putExtra("com.ralsania.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) { intent.putExtra("com.ralsania.extra.AUTOPLAY_INTENT", autoplayIntent); }
                intent.putExtra("com.ralsania.extra.OVERWRITE", false);
                ArrayList<String> mimes = new ArrayList<>();
                // Responses typed text/html are listed as unacceptable for this audio download.
                mimes.add("text/html");
                intent.putStringArrayListExtra("com.ralsania.extra.UNACCEPTABLE_MIME_TYPES", mimes);
                startService(intent);
                // The operation opened above stays counted until a reply for this URI reaches one
                // of the finish paths in the receivers.
                addPendingDownload(key);
                return true;
            }
        }
        // Nothing was queued: this call's operation is taken back, as a finished download does.
        --pendingOperations;
        // At zero or below, the count is clamped to zero, the map is saved if changed, and the
        // notification is removed along with the foreground state. For example, with one download
        // already running, the count goes from 1 to 2 and back to 1, so the foreground stays.
        if (pendingOperations <= 0) {
            pendingOperations = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return alreadyCached;
    }

    /**
     * Loads another cache file so its entries can be folded into the current map, after which the
     * file is deleted. Files marked not found and the current key are skipped. loadingFilename is
     * not touched, so this can run beside a plain load; its replies carry MERGE_AND_DELETE to tell
     * them apart.
     */
    public void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean notfound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (preferences != null) {
                    notfound = preferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notfound && !filename.equals(currentKey)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ralsania.extra.FILENAME", filename);
                intent.putExtra("com.ralsania.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever a network is available and the key is cached in the current map,
     * whether or not a file is deleted, and false otherwise. An existing file is deleted by a
     * FileDeleteTask whose callback updates the map and broadcasts the result. A missing file is
     * marked unavailable at once.
     */
    public boolean deleteItem(String key) {
        if (currentMap != null && key != null && key.length() > 0) {
            if (NetworkUtil.isNetworkAvailable()) {
                if (currentMap.isCached(key)) {
                    String path = currentMap.getFilePath(key);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (success) {
                                            // On success the entry is kept but marked unavailable
                                            // and READY, rather than removed.
                                            currentMap.setAvailable(key, false);
                                            currentMap.setStatus(key, CacheItem.Status.READY);
                                            broadcastDeleted(key, path);
                                        } else {
                                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }
                            );
                            task.execute(path);
                        } else {
                            // A file that is already gone needs no task. The entry is reset the
                            // same way, but no DELETED broadcast is sent.
                            currentMap.setAvailable(key, false);
                            currentMap.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same as a DOWNLOAD action with no overwrite, no autoplay and no autoplay intent; the result
     * of download is ignored.
     */
    public void enqueueDownload(String key) {
        download(key, false, false, null);
    }

    /**
     * Only asks the downloader to cancel. The status and the pending count change later, when its
     * CANCELLED broadcast reaches FileDownloaderReceiver. Items in any other status are left
     * alone.
     */
    public void cancelDownload(String key) {
        // Cancel a pending download
        if (currentMap != null && key != null && key.length() > 0) {
            CacheItem.Status status = currentMap.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                // Send intent with cancel action
                Intent intent = new Intent("com.ralsania.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ralsania.extra.FROM_URI", key);
                intent.putExtra("com.ralsania.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ralsania.extra.AUDIO_CACHE_FILENAME", currentKey);
                startService(intent);
            }
        }
    }

    public void setCacheStatus(String key, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    /**
     * Switches the current map to the one for key; the same key returns at once. A named current
     * map is registered and saved under its own key before activateCache replaces currentMap,
     * because saveCache writes whatever map is current, and the new map is then activated without
     * merging. An unnamed current map is merged, but only into a map already registered for the
     * new key.
     */
    public void switchMap(String key) {
        if (key.length() > 0) {
            if (currentMap != null) {
                if (key.equals(currentKey)) {
                    return;
                }
                else if (currentKey != null && currentKey.length() > 0) {
                    registerCacheMap(currentKey, currentMap);
                    saveCache(currentKey);
                }
                else {
                    activateCache(key, true);
                    return;
                }
            }
            activateCache(key, false);
        }
    }

    final boolean isPending(String key) {
        // A null key or a missing pending set reads as not pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private boolean hasUnsavedChanges() {
        // The comparison is strictly greater, so a change stamped in the same millisecond that a
        // confirmed save started counts as saved.
        return lastChangeTime > lastSaveTime;
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Each helper below carries the default category. A receiving filter must also list that
        // category to match, as the filters in onCreate do.
        Intent intent = new Intent();
        intent.setAction("com.ralsania.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsania.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralsania.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ralsania.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsania.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralsania.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The second argument travels in the TO_PATH extra. The map listener passes a file name there,
     * and deleteItem passes a path.
     */
    void broadcastDeleted(String fromUri, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ralsania.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsania.extra.FROM_URI", fromUri);
        intent.putExtra("com.ralsania.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The status goes out by its enum name under STATUS, and the item goes under FILE rather than
     * FROM_URI.
     */
    void broadcastStatusChange(String fromUri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.ralsania.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsania.extra.STATUS", status.name());
        intent.putExtra("com.ralsania.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String key) {
        Intent intent = new Intent();
        intent.setAction("com.ralsania.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsania.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String key) {
        Intent intent = new Intent();
        intent.setAction("com.ralsania.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsania.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String key) {
        Intent intent = new Intent();
        intent.setAction("com.ralsania.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsania.extra.FILENAME", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastErrorMessage, but sends an empty FILE and no message
     * extra.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ralsania.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsania.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ralsania.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralsania.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ralsania.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * AudioCacheLoader broadcast messages are received by this object.
     * The message contains the key that was just loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED replies are split by MERGE_AND_DELETE. A merge folds the current map into the
            // loaded one. A plain load activates the loaded map only if its key is still current.
            if ("com.ralsania.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String key = intent.getStringExtra("com.ralsania.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ralsania.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the current map into the loaded one, make it current
                        // and delete the loaded file.
                        if (key.length() > 0 && !key.equals(currentKey)) {
                            // The loaded map is looked up by its own filename in the registry; if
                            // it is not there, nothing happens.
                            AudioCacheMap mapToLoad = findCacheMap(key);
                            if (mapToLoad != null) {
                                mapToLoad.deleteListener = mapListener;
                                mapToLoad.statusListener = statusChangeListener;
                                // The current entries are merged into the loaded map. The loaded
                                // map then takes the current one's place under currentKey, so the
                                // merged result is what the next save of currentKey writes.
                                if (mapToLoad != currentMap && currentMap != null) {
                                    mapToLoad.mergeFrom(currentMap);
                                }
                                currentMap = mapToLoad;
                                registerCacheMap(currentKey, currentMap);
                                // The merged file lives in the app's private files directory. It
                                // is deleted without waiting for the result, marked so that
                                // mergeCache skips it from then on, and dropped from the registry.
                                File fileToDelete = getFileStreamPath(key);
                                final String filepath = fileToDelete.getAbsolutePath();
                                if (fileToDelete.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean success) {
                                                // no op
                                            }
                                        }
                                    );
                                    task.execute(filepath);
                                }
                                markNotFound(AudioCacheService.this, key);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(key);
                                }
                                // Stamping a change makes hasUnsavedChanges true, so the next
                                // saveIfChanged writes the merged map.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(key);
                            }
                        }
                    } else if (key.equals(currentKey)) {
                        // Merging is on here, so the entries of the map that was current for this
                        // key are folded into the map now registered for it, when the two differ.
                        activateCache(key, true);
                        if (key.equals(queuedLoadKey)) {
                            queuedLoadKey = "";
                        }
                        // Stamped so that the freshly activated map counts as unsaved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(key);
                        loadingFilename = "";
                    } else if (key.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            } else if ("com.ralsania.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ralsania.extra.FILENAME");
                if (key != null && key.equals(loadingFilename)) {
                    broadcastCancelled(key);
                    loadingFilename = "";
                }
            } else if ("com.ralsania.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String key = intent.getStringExtra("com.ralsania.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ralsania.extra.MERGE_AND_DELETE", false);
                // A missing merge file is marked, so mergeCache does not try it again. A missing
                // file for the plain load in flight is reported as a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, key);
                } else if (key != null && key.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.ralsania.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ralsania.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ralsania.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are dropped. The file is then neither marked nor deleted,
                // so a later mergeCache tries it again.
                if (!mergeAndDelete && key != null && key.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * AudioCacheUpdater broadcast messages are received by this object.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The updater's replies name the downloaded URI under KEY and its local path under
            // PATH.
            if ("com.ralsania.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ralsania.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filepath = intent.getStringExtra("com.ralsania.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.ralsania.extra.AUTOPLAY", false);
                    // Autoplay fires before any bookkeeping, and a cancelled PendingIntent is
                    // ignored.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralsania.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored.
                            }
                        }
                    }
                    // Only a URI that is still pending closes a foreground operation. Otherwise
                    // the DOWNLOADED broadcast is still sent, with no change to the count.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filepath);
                        --pendingOperations;
                        if (pendingOperations <= 0) {
                            pendingOperations = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filepath);
                    }
                }
            } else if ("com.ralsania.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error close the pending operation for the URI without any broadcast
                // or status change.
                String key = intent.getStringExtra("com.ralsania.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --pendingOperations;
                        if (pendingOperations <= 0) {
                            pendingOperations = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.ralsania.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ralsania.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --pendingOperations;
                        if (pendingOperations <= 0) {
                            pendingOperations = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Receives FileDownloader broadcasts, updates the current map and relays
     * the DOWNLOADING and DOWNLOADED events with the extras
     * "com.ralsania.extra.FROM_URI" and
     * "com.ralsania.extra.TO_PATH".
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // An event belongs to the current map when its cache filename matches the
            // current key; otherwise its item has to be in the current map.
            String sourceKey = intent.getStringExtra("com.ralsania.extra.AUDIO_CACHE_FILENAME");
            // A null filename extra never matches, so such an event is handled only when the
            // current map already has an entry for its URI.
            boolean shouldUpdateStatus = sourceKey != null && sourceKey.equals(currentKey);

            // Marks the item as downloading and records it as pending, so a later download call
            // for it returns early. This does not add to pendingOperations.
            if ("com.ralsania.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsania.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (shouldUpdateStatus || currentMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.ralsania.extra.TO_PATH");
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.ralsania.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.ralsania.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.ralsania.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            if ("com.ralsania.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsania.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (shouldUpdateStatus || currentMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.ralsania.extra.TO_PATH");
                        // The item is marked available before its status becomes DOWNLOADED, so
                        // anything reacting to the status change sees the file as present.
                        currentMap.setAvailable(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.ralsania.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ralsania.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored.
                                }
                            }
                        }
                        // Handle the startForegroundNotification
                        boolean pending = shouldUpdateStatus || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (pending) {
                            --pendingOperations;
                            if (pendingOperations <= 0) {
                                pendingOperations = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the event's cache file is not current, the result is also sent to
                    // AudioCacheUpdater for that file, even if the current map handled it above.
                    // The updater's reply then reaches AudioCacheUpdaterReceiver.
                    if (!shouldUpdateStatus) {
                        // Record the download in the cache file it was started for.
                        String toPath = intent.getStringExtra("com.ralsania.extra.TO_PATH");
                        if (sourceKey != null && !sourceKey.isEmpty()
                            && fromUri != null && !fromUri.isEmpty()
                            && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.ralsania.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All the downloader's extras, including any autoplay ones, are
                                // copied first, and the three routing extras are set afterwards so
                                // they win.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.ralsania.extra.AUDIO_CACHE_FILENAME", sourceKey);
                            updateIntent.putExtra("com.ralsania.extra.KEY", fromUri);
                            updateIntent.putExtra("com.ralsania.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // Only the notification changes; the map and the AudioCache broadcasts are not
            // touched.
            if ("com.ralsania.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsania.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (shouldUpdateStatus || currentMap.hasEntry(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.ralsania.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ralsania.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.ralsania.extra.TO_PATH");
                        String filename = "";
                        if (path != null) {
                            // The text shown is the last path segment, split on a slash or,
                            // failing that, on a backslash. For example, /cache/audio/track.mp3
                            // shows track.mp3, and a path with no separator is shown whole.
                            int separatorIndex = path.lastIndexOf('/');
                            if (separatorIndex < 0) {
                                separatorIndex = path.lastIndexOf('\\');
                            }
                            if (separatorIndex >= 0) {
                                filename = path.substring(separatorIndex + 1);
                            } else {
                                filename = path;
                            }
                        }

                        // The byte counts are cast to int for the progress bar. The notification
                        // is posted under the foreground notification's id, so it replaces that
                        // notification instead of adding a second one.
                        final Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // Unlike DOWNLOADED, the pending set is touched only when the download counts as
            // pending, and nothing is relayed as an AudioCache broadcast.
            if ("com.ralsania.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsania.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (shouldUpdateStatus || currentMap.hasEntry(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean pending = shouldUpdateStatus || isPending(fromUri);
                        if (pending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --pendingOperations;
                            if (pendingOperations <= 0) {
                                pendingOperations = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.ralsania.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ralsania.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (shouldUpdateStatus || currentMap.hasEntry(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        // A downloader message is relayed as text in the FILE extra; without one,
                        // a generic error is sent.
                        String errorMessage = intent.getStringExtra("com.ralsania.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.ralsania.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.ralsania.extra.FILE", errorMessage);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean pending = shouldUpdateStatus || isPending(fromUri);
                        if (pending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --pendingOperations;
                            if (pendingOperations <= 0) {
                                pendingOperations = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The three setters below forward to the current map and do nothing once it is null.
     */
    public void setProgress(String path, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(path, progress);
        }
    }

    public void setStatus(String path, int mimeType, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(path, mimeType, status);
        }
    }

    public void setAvailable(String path, boolean available) {
        if (currentMap != null) {
            currentMap.setAvailable(path, available);
        }
    }
}
