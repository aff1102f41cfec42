/*
 * Runs as a foreground service and writes the cache map that AudioCacheService.getCacheMap returns
 * for the intent's file name to the app-private file of that name. It then broadcasts SAVED or
 * ERROR, with the request's extras attached.
 */
package com.LorsaNia.zongi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override protected void onHandleIntent(Intent intent) {
        // Shares NOTIFICATION_ID with AudioCacheUpdater, so both services post into the same
        // notification slot.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // ERROR covers both a missing map and a failed write.
        String result = "com.LorsaNia.zongi.AudioCacheSaver.broadcast.ERROR";
        try {
            if (map != null) {
                map.save(getFileStreamPath(fileName));
                result = "com.LorsaNia.zongi.AudioCacheSaver.broadcast.SAVED";
            }
        } catch (IOException e) {
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).putExtras(intent));
    }
}
