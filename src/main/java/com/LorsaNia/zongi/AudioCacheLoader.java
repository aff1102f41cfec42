/*
 * Loads a saved cache map in the background from the app-private file named in the intent, and
 * passes it to AudioCacheService.putCacheMap under that name. It then sends a local broadcast that
 * repeats the request's extras, with the action FILE_NOT_FOUND, LOADED or ERROR.
 */
package com.LorsaNia.zongi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        File file = getFileStreamPath(fileName);
        // Stays FILE_NOT_FOUND unless the file exists. IllegalArgumentException is caught because
        // load throws it for a state name it does not know.
        String result = "com.LorsaNia.zongi.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(file));
                result = "com.LorsaNia.zongi.AudioCacheLoader.broadcast.LOADED";
            } catch (IOException | IllegalArgumentException e) {
                result = "com.LorsaNia.zongi.AudioCacheLoader.broadcast.ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).putExtras(intent));
    }
}
