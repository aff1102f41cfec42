/*
 * Downloads an HTTP resource into a given file, one request at a time on the service's worker
 * thread, and reports each stage as a local broadcast. DOWNLOADING comes first, then PROGRESS for
 * each chunk read, then DOWNLOADED, CANCELLED or ERROR depending on how the download finishes.
 * Every broadcast carries the source URI, target path and cache file name copied from the request,
 * so listeners can tell downloads apart. Destroying the service sets a volatile flag that the copy
 * loop checks between reads, which turns the download in progress into a cancellation.
 */
package com.LorsaNia.zongi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class FileDownloader extends IntentService {

    /**
     * Written by onDestroy on the main thread and read by the worker loop, hence volatile.
     */
    private volatile boolean stopped;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent request) {
        String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File file = new File(request.getStringExtra("com.LorsaNia.zongi.extra.TO_PATH"));
        // MIME types to refuse, compared without their parameters; null means no type is refused.
        ArrayList<String> unacceptable = request.getStringArrayListExtra(
                "com.LorsaNia.zongi.extra.UNACCEPTABLE_MIME_TYPES");
        send(broadcast(request, "com.LorsaNia.zongi.FileDownloader.broadcast.DOWNLOADING"));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept",
                    request.getStringExtra("com.LorsaNia.zongi.extra.ACCEPT_HEADER"));
            // getResponseCode sends the request. Codes of 400 and above are errors, and
            // HttpURLConnection follows same-protocol redirects by default.
            int status = connection.getResponseCode();
            if (status >= 400) {
                sendError(request, "HTTP " + status + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim())) {
                sendError(request, "Unacceptable content type " + type);
                return;
            }
            // -1 when the server sends no length, and it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // stopped is checked before each read, so a cancellation takes effect between
                // chunks. A read of -1 at end of stream ends the loop.
                for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // One broadcast per chunk of up to 8192 bytes, so a 1,048,576-byte file sends
                    // at least 128 progress broadcasts.
                    Intent progress = broadcast(request,
                            "com.LorsaNia.zongi.FileDownloader.broadcast.PROGRESS");
                    progress.putExtra("com.LorsaNia.zongi.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.LorsaNia.zongi.extra.TOTAL_BYTES", total);
                    send(progress);
                }
            }
            // A cancelled download leaves no partial file behind.
            if (stopped) {
                file.delete();
                send(broadcast(request, "com.LorsaNia.zongi.FileDownloader.broadcast.CANCELLED"));
                return;
            }
            Intent downloaded = broadcast(request,
                    "com.LorsaNia.zongi.FileDownloader.broadcast.DOWNLOADED");
            // The autoplay flag and intent are passed through for the receiver; neither is used
            // here.
            downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                    request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                    (Parcelable) request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
            send(downloaded);
        } catch (IOException e) {
            // Removes any partial file; for a file that was never created, delete just returns
            // false.
            file.delete();
            sendError(request, e.toString());
        }
    }

    /**
     * Copies only the three identifying string extras, unlike the cache services, which attach all
     * the request's extras.
     */
    private static Intent broadcast(Intent request, String action) {
        Intent intent = new Intent(action);
        for (String extra : new String[] {AudioCacheService.EXTRA_FROM_URI,
                "com.LorsaNia.zongi.extra.TO_PATH", "com.LorsaNia.zongi.extra.AUDIO_CACHE_FILENAME"}) {
            intent.putExtra(extra, request.getStringExtra(extra));
        }
        return intent;
    }

    private void sendError(Intent request, String message) {
        Intent error = broadcast(request, "com.LorsaNia.zongi.FileDownloader.broadcast.ERROR");
        error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        send(error);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
