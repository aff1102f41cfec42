/*
 * Keeps an in-memory map of cached audio items for one named cache file, starts downloader,
 * loader, saver and updater services by intent, and listens on local broadcasts from them to
 * update item states and send its own AudioCache broadcasts. The current map lives in cache and
 * belongs to currentFileName, while a static registry maps file names to maps so a saver or loader
 * can be handed one by name. Downloads this instance starts are counted in activeDownloads and
 * tracked in pendingDownloads, and the service stays in the foreground until that count returns to
 * zero, when it saves if anything changed. Loads requested while a save is running are queued in
 * queuedLoadName and started when the save reports back. Each state change stamps lastChangeTime,
 * each successful save stamps lastSaveTime, and comparing the two decides whether a save is
 * needed.
 */
package com.LorsaNia.zongi;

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
 * Bound through onBind and also started with action intents. All receivers are inner classes that
 * read and write the service fields directly on the main thread that delivers local broadcasts.
 */
public class AudioCacheService extends Service implements CacheManager {

    /**
     * Registry of cache maps keyed by cache file name. It is static, so it is shared by every
     * instance in the process, and putCacheMap creates it lazily on first use.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    LocalBroadcastManager localBroadcastManager;

    /**
     * Handles the five FileDownloader broadcasts. An event is used only when it names the current
     * cache file or its URI is already an item of the current cache; anything else is dropped,
     * except that DOWNLOADED may still be forwarded to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // download() stores currentFileName under this extra, so it names the cache file that
            // was current when the download began, which may differ from the current one now.
            String alienCacheName =
                    intent.getStringExtra("com.LorsaNia.zongi.extra.AUDIO_CACHE_FILENAME");
            // A missing extra makes isCurrent false. It compares against currentFileName at the
            // moment of receipt, so a cache switch during a download turns its later events into
            // foreign ones.
            boolean isCurrent = (alienCacheName != null
                    && alienCacheName.equals(currentFileName));

            if ("com.LorsaNia.zongi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri =
                        intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                // Foreign events are kept only if this cache already holds the URI; otherwise the
                // download means nothing to this map.
                if (!isCurrent && !cache.contains(fromUri)) return;

                String toPath = intent.getStringExtra("com.LorsaNia.zongi.extra.TO_PATH");
                cache.setState(fromUri,
                        CacheItem.CacheState.DOWNLOADING);
                // pendingDownloads is a set, so a repeated DOWNLOADING for the same URI adds no
                // second entry.
                addPendingDownload(fromUri);

                broadcastDownloading(fromUri, toPath);
            }
            // DOWNLOADED runs two independent blocks. The first updates this cache when the event
            // is relevant, and the second forwards foreign downloads to the updater. When the URI
            // is in this cache but isCurrent is false, both blocks run.
            if ("com.LorsaNia.zongi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri =
                        intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                if (isCurrent || cache.contains(fromUri)) {
                    String toPath = intent.getStringExtra("com.LorsaNia.zongi.extra.TO_PATH");
                    // The downloaded flag is set before the state change, so a status listener
                    // called from setState already sees the item as downloaded.
                    cache.setDownloaded(fromUri, true);
                    cache.setState(fromUri,
                            CacheItem.CacheState.DOWNLOADED);

                    // The PendingIntent is the one the caller gave to download() and that went to
                    // the downloader. If it was cancelled, the exception is ignored and no
                    // playback starts.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoPlayIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try { autoPlayIntent.send(); } catch (PendingIntent.CanceledException e) {}
                        }
                    }
                    // This is computed before the URI leaves pendingDownloads, because
                    // isPendingDownload would return false for it after the removal below.
                    boolean effectivelyDownloaded = (isCurrent || isPendingDownload(fromUri));

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        // The set is dropped when it becomes empty. isPendingDownload treats null
                        // as empty, and addPendingDownload creates a new set.
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }

                    broadcastDownloaded(fromUri, toPath);

                    // Only downloads counted by showForegroundNotification are decremented here,
                    // so the counter stays matched to the number of foreground starts.
                    if (effectivelyDownloaded) {
                        activeDownloads--;
                        // Clamped at zero. For example, two downloads make the count 2. The first
                        // completion brings it to 1 and the service stays in the foreground. The
                        // second brings it to 0, which saves the cache if it changed and removes
                        // the notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if (!isCurrent) {
                    // The download belongs to another cache file; let the updater record it there.
                    String toPath = intent.getStringExtra("com.LorsaNia.zongi.extra.TO_PATH");
                    // All three values must be non-empty, because the updater is told which cache
                    // file, key and path to record.
                    if (alienCacheName != null && !alienCacheName.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                        Context appContext = getApplicationContext();
                        Intent updater = new Intent(
                                "com.LorsaNia.zongi.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                appContext, AudioCacheUpdater.class);
                        // All downloader extras are copied, including the autoplay ones, and then
                        // the three extras the updater reads are set under its own key names.
                        updater.putExtras(intent.getExtras());
                        updater.putExtra("com.LorsaNia.zongi.extra.AUDIO_CACHE_FILENAME",
                                alienCacheName);
                        updater.putExtra("com.LorsaNia.zongi.extra.KEY",
                                fromUri);
                        updater.putExtra("com.LorsaNia.zongi.extra.PATH",
                                toPath);

                        // The updater reports back through AudioCacheUpdaterReceiver, which
                        // finishes the pending-download bookkeeping for this URI.
                        ContextCompat.startForegroundService(
                                AudioCacheService.this, updater);
                    }
                }
            }
            // PROGRESS only refreshes the notification. It reuses the shared builder and notifies
            // with the same id passed to startForeground, so it replaces the foreground
            // notification instead of adding a second one.
            if ("com.LorsaNia.zongi.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri =
                        intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isCurrent && !cache.contains(fromUri)) return;

                long progress_bytes =
                        intent.getLongExtra("com.LorsaNia.zongi.extra.PROGRESS_BYTES", 0);
                long total_bytes =
                        intent.getLongExtra("com.LorsaNia.zongi.extra.TOTAL_BYTES", 0);
                String toPath = intent.getStringExtra("com.LorsaNia.zongi.extra.TO_PATH");
                // The notification shows only the file name. For example, "music/track.mp3"
                // becomes "track.mp3", and a missing path gives empty text.
                String hint = (toPath != null) ? baseName(toPath) : "";

                NotificationCompat.Builder builder = getNotificationBuilder();
                // The builder is shared, so the text and progress set here remain in later builds
                // until something overwrites them. download() resets the text to "".
                Notification notification = builder
                    .setContentText(hint)
                    .setProgress((int)total_bytes, (int)progress_bytes, false)
                    .build();
                notificationManager.notify(R.id.audio_download_notification,
                    notification);
            }
            // CANCELLED marks the item and, for a counted download, ends its bookkeeping the same
            // way a completed download does, including the save and the foreground stop at zero.
            if ("com.LorsaNia.zongi.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri =
                        intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isCurrent && !cache.contains(fromUri)) return;

                cache.setState(fromUri,
                        CacheItem.CacheState.CANCELLED);

                if (isCurrent || isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            // ERROR marks the item as failed, sends a BROADCAST_ERROR, and then does the same
            // counting as CANCELLED.
            if ("com.LorsaNia.zongi.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri =
                        intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0) return;
                if (!isCurrent && !cache.contains(fromUri)) return;

                cache.setState(fromUri,
                        CacheItem.CacheState.ERROR);

                String errorMessage =
                     intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // When the downloader sent a message, it is passed on under EXTRA_FILE. Otherwise
                // broadcastError sends an empty EXTRA_FILE.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent sIntent = new Intent();
                    sIntent.setAction(BROADCAST_ERROR);
                    sIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sIntent.putExtra(EXTRA_FILE, errorMessage);
                    localBroadcastManager.sendBroadcast(sIntent);
                } else broadcastError();

                if (isCurrent || isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives the outcome of a save started by startSaver. Only the save named by savingFileName
     * is accepted. Each outcome clears savingFileName and starts any load that was queued behind
     * the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // called when file is written successfully, cancelled or error occurs

            if ("com.LorsaNia.zongi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(
                        EXTRA_FILENAME);
                // This comparison also drops outcomes after onDestroy has reset savingFileName to
                // "", or for a save this instance did not start.
                if (fileName == null || !fileName.equals(savingFileName)) return;
                // Only a successful save moves lastSaveTime forward, so after a cancelled or
                // failed save hasUnsavedChanges stays true and the next saveIfChanged tries again.
                lastSaveTime = System.currentTimeMillis();
                broadcastSaved(fileName);
                // savingFileName is cleared before the queued load starts, because onStartCommand
                // queues loads for as long as this field is non-empty.
                savingFileName = "";
                if (queuedLoadName != null && queuedLoadName.length() > 0) {
                    startLoader(queuedLoadName);
                    // startLoader clears queuedLoadName only when it does not return early, for
                    // example when that file is already loading. This reset clears the queue in
                    // every case.
                    queuedLoadName = "";
                }
                return;
            }
            if ("com.LorsaNia.zongi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                        EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(savingFileName)) return;
                broadcastCancelled(fileName);
                savingFileName = "";                
                if (queuedLoadName != null && queuedLoadName.length() > 0) {
                    startLoader(queuedLoadName);
                    queuedLoadName = "";
                }
                return;
            }
            if ("com.LorsaNia.zongi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                        EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(savingFileName)) return;
                broadcastError();
                savingFileName = "";                
                if (queuedLoadName != null && queuedLoadName.length() > 0) {
                    startLoader(queuedLoadName);
                    queuedLoadName = "";
                }
                return;
            }
        }
    }

    /**
     * Receives outcomes from the loader. LOADED has two modes: merge-and-delete folds another
     * cache file into the current map, and a normal load makes the loaded file's map the current
     * cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // called when file is read successfully, not found, cancelled or error occurs

            if ("com.LorsaNia.zongi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(
                        EXTRA_FILENAME);
                if (fileName == null || fileName.length() <= 0) return;
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.LorsaNia.zongi.extra.MERGE_AND_DELETE", false);
                // In merge mode, currentFileName and loadingFileName are left unchanged. A
                // BROADCAST_LOADED goes out only if a map for that file was registered and merged.
                if (mergeAndDelete) {
                    if (mergeAndDelete(fileName)) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                    return;
                }
                // A normal load is accepted only for currentFileName. startLoader sets that name
                // first, so when a newer load request arrives, the result of the older one is
                // ignored here.
                if (!fileName.equals(currentFileName)) return;
                // switchCache merges the old cache into the loaded map. If nothing is registered
                // under the name, it creates an empty map and calls startLoader, which returns
                // early because loadingFileName still equals fileName at this point.
                switchCache(fileName, true);
                if (fileName.equals(queuedLoadName)) queuedLoadName = "";
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(fileName);
                // loadingFileName is cleared only after switchCache, for the early-return reason
                // above.
                loadingFileName = "";
                return;
            }
            // Unlike LOADED, CANCELLED, FILE_NOT_FOUND and ERROR are matched against
            // loadingFileName, the load actually in progress.
            if ("com.LorsaNia.zongi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                        EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(loadingFileName)) return;
                broadcastCancelled(fileName);
                loadingFileName = "";
                return;
            }
            if ("com.LorsaNia.zongi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(
                        EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.LorsaNia.zongi.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A file missing in merge mode is recorded as not found in shared preferences
                    // and is not reported as an error.
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
                return;
            }
            if ("com.LorsaNia.zongi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                        EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.LorsaNia.zongi.extra.MERGE_AND_DELETE", false);
                // Errors in merge mode are ignored, and the current cache stays as it was.
                if (mergeAndDelete) return;
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";                
                }
                return;
            }
        }
    }

    /**
     * Receives results from AudioCacheUpdater, which the downloader receiver starts for downloads
     * that belong to another cache file. The key extra carries the source URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.LorsaNia.zongi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key =
                        intent.getStringExtra("com.LorsaNia.zongi.extra.KEY");
                if (key == null || key.length() <= 0) return;
                String path =
                        intent.getStringExtra("com.LorsaNia.zongi.extra.PATH");

                // The autoplay extras reach the updater because the downloader's extras were
                // copied into its intent, so playback can start here.
                if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    PendingIntent autoPlayIntent =
                            intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoPlayIntent != null) {
                        try { autoPlayIntent.send(); } catch (PendingIntent.CanceledException e) {}
                    }
                }
                // Only URIs this instance counted change activeDownloads. Others still produce a
                // BROADCAST_DOWNLOADED so listeners learn the file exists.
                if (isPendingDownload(key)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else broadcastDownloaded(key, path);
                return;
            }
            // CANCELLED and ERROR from the updater send no broadcast. They only end the
            // bookkeeping for a counted download.
            if ("com.LorsaNia.zongi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key =
                        intent.getStringExtra("com.LorsaNia.zongi.extra.KEY");
                if (key == null || key.length() <= 0) return;
                if (isPendingDownload(key)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.LorsaNia.zongi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key =
                        intent.getStringExtra("com.LorsaNia.zongi.extra.KEY");
                if (key == null || key.length() <= 0) return;
                if (isPendingDownload(key)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file a save is running for, or "" when idle. startSaver will not start a
     * second save for the same name, and onStartCommand queues loads while this is non-empty.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file being loaded, or "" when idle. Cancel, not-found and error outcomes
     * from the loader are matched against it.
     */
    private String loadingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;

    /**
     * Number of foreground starts for downloads still in progress. It goes up in
     * showForegroundNotification, goes down once per counted download that ends, and never drops
     * below zero.
     */
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Both times come from System.currentTimeMillis. hasUnsavedChanges compares them, so only
     * their order matters.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * A single name, so only the latest load requested during a save is kept. "" means nothing is
     * queued.
     */
    private String queuedLoadName = "";

    /**
     * Shared preferences file where markNotFound writes its flags.
     */
    public static final String SHARED_PREFS_FILENAME = "AudioCacheService";

    public static final String ACTION_SAVE_CACHE =
            "com.LorsaNia.zongi.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE =
            "com.LorsaNia.zongi.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM =
            "com.LorsaNia.zongi.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD =
            "com.LorsaNia.zongi.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE =
            "com.LorsaNia.zongi.AudioCache.action.DELETE";
    /**
     * Starting with this action runs onCreate, which registers the receivers, and performs no
     * other work.
     */
    private static final String ACTION_START =
            "com.LorsaNia.zongi.AudioCache.action.START";

    public static final String EXTRA_FILENAME =
            "com.LorsaNia.zongi.extra.FILENAME";
    /**
     * When true, ACTION_SAVE_CACHE saves only if hasUnsavedChanges is true.
     */
    public static final String EXTRA_ONLY_IF_CHANGED =
            "com.LorsaNia.zongi.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_FROM_URI =
            "com.LorsaNia.zongi.extra.FROM_URI";

    public static final String EXTRA_OVERWRITE =
            "com.LorsaNia.zongi.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY =
            "com.LorsaNia.zongi.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.LorsaNia.zongi.extra.AUTOPLAY_INTENT";

    public static final String EXTRA_STATUS =
            "com.LorsaNia.zongi.extra.STATUS";

    public static final String EXTRA_FILE =
            "com.LorsaNia.zongi.extra.FILE";
    public static final String EXTRA_ERROR_MESSAGE =
            "com.LorsaNia.zongi.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATUS_CHANGE =
            "com.LorsaNia.zongi.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DOWNLOADING =
            "com.LorsaNia.zongi.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED =
            "com.LorsaNia.zongi.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_LOADED =
            "com.LorsaNia.zongi.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED =
            "com.LorsaNia.zongi.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED =
            "com.LorsaNia.zongi.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DELETED =
            "com.LorsaNia.zongi.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_ERROR =
            "com.LorsaNia.zongi.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.LorsaNia.zongi.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * The cache file that cache belongs to, or "" before any load. startLoader and switchCache set
     * it, and saves and downloads use it as the owner name.
     */
    String currentFileName = "";

    /**
     * Given to every map this service adopts. It reports the result of each deletion as a
     * BROADCAST_DELETED or as an error with a formatted message.
     */
    private AudioCacheMap.DeleteListener deleteListener =
    new AudioCacheMap.DeleteListener() {
        @Override public void onDeleted(
        String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(
                    R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The initial map is not in the registry. It only gets there when a save, switchCache or
     * mergeAndDelete registers it.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * One optional external listener. A later call to setStatusListener replaces it, and null
     * disables forwarding.
     */
    private CacheManager.StatusListener callback;

    @Override public void setStatusListener(CacheManager.StatusListener listener) {
        callback = listener;
    }

    /**
     * URIs whose downloads this instance counted in activeDownloads. It is null instead of empty,
     * so every access goes through a null check.
     */
    private Set<String> pendingDownloads;

    private void addPendingDownload(String key) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(key);
    }

    /**
     * Returns false for a null key or a null set, so callers need no checks of their own.
     */
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null && key != null &&
                pendingDownloads.contains(key));
    }

    /**
     * Attached to every map the service adopts. Each state change stamps lastChangeTime, which
     * makes the next saveIfChanged save. It then sends the change as a broadcast and to the
     * external listener.
     */
    private CacheManager.StatusListener statusListener =
    new CacheManager.StatusListener() {
        @Override public void onStatusChanged(
        String fileName, CacheItem.CacheState newState) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatus(fileName, newState.name());
            if (callback != null) {
                callback.onStatusChanged(fileName, newState);
            }
        }
    };

    /**
     * Splits on the last '/' and uses the last backslash only when there is no '/'. For example,
     * "a\\b/c.mp3" gives "c.mp3", "a\\b.mp3" gives "b.mp3", a string without separators is
     * returned as is, and null gives "".
     */
    private static String baseName(String path) {
        char slash = '/', backslash = '\\';
        if (path == null) return "";
        int last = path.lastIndexOf(slash);
        if (last < 0) last = path.lastIndexOf(backslash);
        if (last >= 0) return path.substring(last + 1);
        return path;
    }

    /**
     * The same size is used for every new map this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    @Override public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O on, notifications need a channel. The builder uses the id "audio_cache",
        // so the channel must exist before the first download notification. Low importance with no
        // lights, vibration or badge keeps progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // cache can only be null here if this instance was destroyed and reused. The EMPTY check
        // replaces the shared empty map with a fresh one of its own.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;

        IntentFilter filter;
        if (downloaderReceiver == null) {
            filter = new IntentFilter("com.LorsaNia.zongi.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.LorsaNia.zongi.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.LorsaNia.zongi.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.LorsaNia.zongi.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.LorsaNia.zongi.FileDownloader.broadcast.ERROR");
            // The broadcasts add CATEGORY_DEFAULT, and an intent matches a filter only when the
            // filter lists every category the intent carries, so each filter lists it too.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        // Each receiver is registered only once. Its name field is reset at the same time, so no
        // stale save or load can match an outcome.
        if (saverReceiver == null) {
            filter = new IntentFilter("com.LorsaNia.zongi.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.LorsaNia.zongi.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.LorsaNia.zongi.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            savingFileName = "";                
        }
        if (loaderReceiver == null) {
            filter = new IntentFilter("com.LorsaNia.zongi.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.LorsaNia.zongi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.LorsaNia.zongi.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.LorsaNia.zongi.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFileName = "";                
        }
        if (updaterReceiver == null) {
            filter = new IntentFilter("com.LorsaNia.zongi.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.LorsaNia.zongi.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.LorsaNia.zongi.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Dispatches the public actions. START_NOT_STICKY means the system does not restart the
     * service with a null intent after killing it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName =
                    intent.getStringExtra(EXTRA_FILENAME);
            // A missing name falls back to currentFileName. If both are empty, startSaver returns
            // without saving.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            boolean onlyIfChanged =
                    intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // For example, with ONLY_IF_CHANGED set, lastChangeTime 5000 and lastSaveTime 6000,
            // nothing is saved. Without the flag, the save always starts.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(fileName);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName =
                    intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // A load must not start while a save is running. It is queued and later started by
            // AudioCacheSaverReceiver.
            if (savingFileName != null && savingFileName.length() > 0) queuedLoadName = fileName;
            else startLoader(fileName);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            ;
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri =
                    intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite =
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoPlay =
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoPlayIntent =
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            // The result of download is not reported to the caller of this intent. Outcomes arrive
            // as broadcasts.
            download(fromUri, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            String fromUri =
                    intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Every call adds one to the count, so it must be paired with exactly one later decrement when
     * that download ends. startForeground with the same id updates the same notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * For example, lastChangeTime 5000 and lastSaveTime 4000 gives true. A successful save at 6000
     * makes it false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Always saves into currentFileName. When no file is current, startSaver ignores the empty
     * name.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    final void saveFile(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * The map is registered under fileName before the saver starts, so getCacheMap(fileName) can
     * find it. savingFileName then blocks a duplicate save of the same file and queues loads. A
     * null map or an empty name does nothing.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName == null || fileName.length() <= 0) return;
        if (map == null) return;
        if (fileName.equals(savingFileName)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, map);
        intent.putExtra(EXTRA_FILENAME, fileName);
        savingFileName = fileName;
        ContextCompat.
                startForegroundService(this, intent);
    }

    /**
     * currentFileName is set even when the same file is already loading, so the loader receiver
     * accepts that load's result. A repeated request for that file starts no second loader.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        currentFileName = fileName;
        if (fileName.equals(loadingFileName)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        loadingFileName = fileName;
        startService(intent);
        // Clears the queue when this load is the queued one, so the saver receiver does not start
        // it a second time.
        if (fileName.equals(queuedLoadName)) queuedLoadName = "";
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again, instead of onBind.
     */
    @Override public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Receivers are unregistered first, so no late broadcast touches a cache that is about to be
     * released. The save request goes out before cache is set to null, because startSaver needs
     * the map. Its outcome is not received, because the saver receiver is already unregistered.
     */
    @Override public void onDestroy() {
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
        saveIfChanged();
        if (cache != null) {
            // Listeners are detached because the map stays in the static registry and could
            // otherwise call back into this destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
    // Always call the superclass:
        super.onDestroy();
    }

    @Override public void onLowMemory() {
        super.onLowMemory();
    }

    public AudioCacheService() {
        super();
    }

    /**
     * Built once and reused for every download and progress notification, on the "audio_cache"
     * channel. It is ongoing and alerts only once, so progress updates make no sound.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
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

    /**
     * A plain download that does not overwrite and does not autoplay.
     */
    public final boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

     /**
      * Returns true when the URI is already downloading, is already cached with its file present,
      * or its download has started. Returns false when cache is null, the URI is empty, or
      * StorageChecker reports no storage.
      */
     public final boolean download(String fromUri,
                                   boolean overwrite, boolean autoPlay,
                                   PendingIntent autoPlayIntent) {
        // Checked before the null checks. A repeated request for a URI already in progress returns
        // true and does not count a second foreground start.
        if (isPendingDownload(fromUri)) return true;

        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // A cached item is reused only if its file still exists. If the file is missing, it falls
        // through and downloads again. With overwrite set, it always downloads.
        if (!overwrite &&
                cache.isDownloaded(fromUri)) {
            String toPath =
                    cache.getPath(fromUri);
            if ((new File(toPath)).exists()) {
                cache.setState(fromUri,
                        CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }
        if (StorageChecker.isAvailable()) {
            NotificationCompat.Builder builder = getNotificationBuilder();
            Notification notification = builder
                .setContentText("")
                .build();
            // The count is raised before the downloader starts, so the counted download's later
            // DOWNLOADED, CANCELLED or ERROR event can lower it.
            showForegroundNotification(notification);
            cache.setState(fromUri,
                    CacheItem.CacheState.QUEUED);
            String toDir = cache.getDirectory();
            (new File(toDir)).mkdirs();
            // The destination path is created and stored on the item before the intent is built,
            // and the intent reads it back from the cache.
            String toPath = cache.createPath(fromUri);
            cache.setPath(fromUri, toPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra("com.LorsaNia.zongi.extra.TO_PATH", cache.getPath(fromUri));
            intent.putExtra("com.LorsaNia.zongi.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
            // The downloader returns this name in every broadcast, so the receiver can tell
            // whether the download belongs to the cache file that is current then.
            intent.putExtra("com.LorsaNia.zongi.extra.AUDIO_CACHE_FILENAME",
                    currentFileName);
            intent.putExtra("com.LorsaNia.zongi.extra.TIMESTAMP",
                    System.currentTimeMillis());
            if (autoPlayIntent != null) intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
            intent.putExtra(EXTRA_OVERWRITE, false);
            // Responses of type text/html are listed as unacceptable to the downloader.
            ArrayList<String> errorMIMETypes = new ArrayList<String>();
            errorMIMETypes.add("text/html");
            intent.putStringArrayListExtra("com.LorsaNia.zongi.extra.UNACCEPTABLE_MIME_TYPES", errorMIMETypes);
            startService(intent);
            // The URI becomes pending only after the downloader has been started, and the entry is
            // removed again when one of its outcomes arrives.
            addPendingDownload(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Returns true whenever storage is available and the item is flagged downloaded, even though
     * the deletion reported to the callback may still fail. If the file is already gone, the flag
     * and state are reset right away. If the path is empty, it returns true and changes nothing.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (StorageChecker.isAvailable()) {
                if (cache.isDownloaded(fromUri)) {
                    final String toPath = cache.getPath(fromUri);
                    if (toPath != null && toPath.length() > 0) {
                        File fileTest = new File(toPath);
                        if (fileTest.exists()) {
                            (new FileDeleter(
                            new FileDeleter.DeleteCallback() {
                                @Override
                                public final void onComplete(
                                boolean result) {
                                    // The item returns to READY with its downloaded flag cleared
                                    // only after a successful deletion. On failure it keeps both,
                                    // and an error naming the path is broadcast.
                                    if (result) {
                                        cache.setDownloaded(fromUri,
                                            false);
                                        cache.setState(fromUri,
                                            CacheItem.CacheState.READY);
                                        broadcastDeleted(fromUri, toPath);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(
                                            R.string.unable_to_delete_file, toPath));
                                    }
                                }
                            })).execute(toPath);
                        } else {
                            cache.setDownloaded(fromUri,
                                false);
                            cache.setState(fromUri,
                                CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * After onDestroy cache is null, so this and the accessors below return "", false or
     * CacheItem.empty() instead of throwing.
     */
    public final String getCacheDirectory() {
        String dirPath = "";
        if (cache != null) dirPath = cache.getDirectory();
        return dirPath;
    }

    public final String getFilePath(String fileName) {
        String path = "";
        if (cache != null) path = cache.getPath(fileName);
        return path;
    }

    public final String getFileName(String path) {
        String fileName = "";
        if (cache != null) fileName = cache.getFileName(path);
        return fileName;
    }

    public final void setState(String fileName,
    CacheItem.CacheState state) {
        if (cache != null) cache.setState(fileName, state);
    }

    public final void setCacheFlag(String fileName,
    boolean flag) {
        if (cache != null) cache.setDownloaded(fileName, flag);
    }

    public final void setProgress(String fileName,
    int progress) {
        if (cache != null) cache.setProgress(fileName, progress);
    }

    public final void setProgressState(String fileName,
    int progress, CacheItem.CacheState state) {
        if (cache != null) cache.setProgressAndState(fileName, progress, state);
    }

    public final CacheItem getItem(String fileName) {
        if (cache != null) return cache.getItem(fileName);
        return CacheItem.empty();
    }

    public final boolean isInCache(String fromUri) {
        if (cache != null) return cache.isDownloaded(fromUri);
        return false;
    }

    public final boolean isLoaded(String fromUri) {
        if (cache != null) return cache.contains(fromUri);
        return false;
    }

    /**
     * Each bind gets a new binder that wraps this service.
     */
    @Override public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * The status is the enum constant name from statusListener, for example "DOWNLOADED".
     */
    final void broadcastStatus(String item, String status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status);
        intent.putExtra(EXTRA_FILE, item);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra("com.LorsaNia.zongi.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra("com.LorsaNia.zongi.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra("com.LorsaNia.zongi.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra("com.LorsaNia.zongi.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty EXTRA_FILE and no message extra. Receivers cannot tell which
     * item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * file may be null, as when mergeAndDelete reports a cache file that could not be deleted.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * If no map is registered under fileName, the old cache is replaced by a new, empty one and is
     * not merged into it. The new map is registered, and a load is requested for the name.
     * Otherwise the registered map takes the listeners and, when mergeOld is set and it is a
     * different object, absorbs the old cache's items.
     */
    final void switchCache(String fileName, boolean mergeOld) {
        AudioCacheMap bestCache = getCacheMap(fileName);
        if (bestCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cache.statusListener = statusListener;
            putCacheMap(fileName, cache);
            startLoader(fileName);
        } else {
            bestCache.deleteListener = deleteListener;
            bestCache.statusListener = statusListener;
            if (mergeOld) {
                if (cache != null) {
                    if (bestCache != cache) bestCache.mergeFrom(cache);
                }
            }
            cache = bestCache;
        }
        // Set on both paths. This covers the branch where startLoader returns early because the
        // file is already loading.
        currentFileName = fileName;
    }

    /**
     * A null map removes the entry. An empty or null name does nothing, and in that case the
     * registry is not created.
     */
    public static void putCacheMap(
        String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (map != null) {
                cacheMaps.put(fileName, map);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    public static AudioCacheMap getCacheMap(
        String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }
        return null;
    }

    /**
     * Merges the current cache into the map loaded from another file, adopts that map as the
     * cache, and registers it under currentFileName. It then deletes the other file, marks its
     * name as not found and removes its registry entry. Returns true only if a map was registered
     * for that other file.
     */
    private boolean mergeAndDelete(String fileName) {
        if (fileName != null && fileName.length() > 0 &&
                !fileName.equals(currentFileName)) {
            AudioCacheMap bestCache = getCacheMap(fileName);
            if (bestCache != null) {
                bestCache.deleteListener = deleteListener;
                bestCache.statusListener = statusListener;
                if (bestCache != cache) {
                    if (cache != null) bestCache.mergeFrom(cache);
                }
                cache = bestCache;
                // The merged map replaces the registry entry for the current file, so a later save
                // of currentFileName writes the merged items.
                putCacheMap(currentFileName, cache);
                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(fileName);
                String absPath = file.getAbsolutePath();
                if (file.exists()) {
                    (new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override public final void onComplete(
                        boolean result) {
                            if (result) {
                                broadcastDeleted(null, absPath);
                            } else {
                                broadcastErrorMessage(null, getString(
                                    R.string.unable_to_delete_file, absPath));
                            }
                        }
                    })).execute(absPath);
                }
                markNotFound(this, fileName);
                // cacheMaps is not null here, because getCacheMap returned a map from it.
                cacheMaps.remove(fileName);
                return true;
            }
        }
        return false;
    }

    /**
     * Writes true under "notfound_" plus the name, for example "notfound_list2" for "list2".
     * apply() writes to disk in the background and does not block.
     */
    private static void markNotFound(
    Context appContext, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;
        SharedPreferences prefs = appContext.
            getSharedPreferences(SHARED_PREFS_FILENAME,
            Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        String key = "notfound_" + fileName;
        editor.putBoolean(key, true);
        editor.apply();
    }
}
