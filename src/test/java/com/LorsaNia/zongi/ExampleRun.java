/*
 * Runs the download-and-play path end to end. Host starts AudioCacheService, a cache file named
 * "example" is loaded, and a download is sent whose autoplay PendingIntent starts
 * SoundboardService on the file the cache will write. It waits until any recorded broadcast
 * reports status 1 or carries an error message, then prints every broadcast heard and the text of
 * each active notification.
 */
package com.LorsaNia.zongi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

// The README's example run, not a test: downloads the URL given as -Dzongi.url into the cache and
// lets the download's AUTOPLAY_INTENT play it, with Robolectric as the device.
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test public void downloadAndPlay() {
        // The URL comes only from the system property; nothing here supplies a default.
        String url = System.getProperty("zongi.url");
        // The device's part: mounted storage, and a decoder for any sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source reports 5000 ms of sound and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(5000, 0));

        Host host = new Host();
        AudioCacheService cache = host.start(AudioCacheService.class);
        // A single list gathers the cache's broadcasts and the player's status broadcast, in the
        // order they arrive.
        List<Intent> heard = host.listen(AudioCacheService.BROADCAST_STATUS_CHANGE,
                AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                "com.LorsaNia.zongi.AudioService.broadcast.STATUS_CHANGE");

        host.send(new Intent(AudioCacheService.ACTION_LOAD_CACHE).setClass(cache, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "example"));
        // Builds the target path from the URL before the download runs, so the play intent can
        // name a file that does not exist yet.
        Uri file = Uri.fromFile(new File(AudioCacheMap.EMPTY.createPath(url)));
        // A service PendingIntent; runUntil picks up the service start it causes and delivers it
        // through Host.send.
        PendingIntent play = PendingIntent.getService(cache, 0,
                new Intent("com.LorsaNia.zongi.soundboard.action.PLAY", file, cache, SoundboardService.class),
                PendingIntent.FLAG_IMMUTABLE);
        host.send(new Intent(AudioCacheService.ACTION_DOWNLOAD).setClass(cache, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play));
        // Status 1 is what SoundboardService broadcasts when playing (see SoundboardServiceTest);
        // 0 is the default when the extra is absent. The only other stop is Host's own timeout.
        host.runUntil(() -> heard.stream().anyMatch(intent ->
                intent.getIntExtra(AudioCacheService.EXTRA_STATUS, 0) == 1
                || intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE) != null));

        for (Intent intent : heard) {
            System.out.println("broadcast " + intent.getAction() + " " + intent.getExtras());
        }
        NotificationManager notifications = (NotificationManager) cache.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification notification : shadowOf(notifications).getActiveNotifications()) {
            CharSequence text = notification.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT);
            // Notifications without text are skipped.
            if (text != null) System.out.println("notification " + text);
        }
        host.shutDown();
    }
}
