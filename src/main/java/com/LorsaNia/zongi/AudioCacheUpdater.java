/*
 * Marks one key as downloaded at a given path in a named cache file, then saves that file. It uses
 * the map AudioCacheService.getCacheMap returns; if there is none, it loads the file, and if the
 * file does not exist it starts an empty map, so the record is kept even when that cache was never
 * loaded. The outcome is broadcast as SAVED or ERROR, carrying the request's extras.
 */
package com.LorsaNia.zongi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    // Records a download that ended for a cache file that is not the current one.
    @Override protected void onHandleIntent(Intent intent) {
        startForeground(AudioCacheSaver.NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        String fileName = intent.getStringExtra("com.LorsaNia.zongi.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.LorsaNia.zongi.extra.KEY");
        File file = getFileStreamPath(fileName);
        String result = "com.LorsaNia.zongi.AudioCacheUpdater.broadcast.ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // A map built here is not handed back to AudioCacheService, so only the saved file
                // keeps the change.
                map = file.exists() ? AudioCacheMap.load(file)
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Each setter touches the key, which moves it to most recent and can evict the eldest
            // entry and delete its file.
            map.setDownloaded(key, true);
            map.setPath(key, intent.getStringExtra("com.LorsaNia.zongi.extra.PATH"));
            map.save(file);
            result = "com.LorsaNia.zongi.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | IllegalArgumentException e) {
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).putExtras(intent));
    }
}
