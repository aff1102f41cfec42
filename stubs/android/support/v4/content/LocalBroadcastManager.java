// Stands in for the Android support library's LocalBroadcastManager, which no registry here serves:
// broadcasts stay in this process and reach, on the main looper, every receiver registered here
// whose IntentFilter matches and that is still registered then.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one process-wide instance that holds receiver and filter lists kept at matching indexes;
 * sendBroadcast collects the matches under the lock, then posts a single main-looper task that
 * checks again, before each onReceive, that the receiver is still in the list.
 */
public class LocalBroadcastManager {

    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private final List<IntentFilter> filters = new ArrayList<>();

    private LocalBroadcastManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcastManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.add(receiver);
        filters.add(filter);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        for (int i = receivers.size() - 1; i >= 0; i--) {
            if (receivers.get(i) == receiver) {
                receivers.remove(i);
                filters.remove(i);
            }
        }
    }

    public synchronized boolean sendBroadcast(final Intent intent) {
        final List<BroadcastReceiver> matching = new ArrayList<>();
        for (int i = 0; i < receivers.size(); i++) {
            if (filters.get(i).match(intent.getAction(), intent.getType(), intent.getScheme(),
                    intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0) {
                matching.add(receivers.get(i));
            }
        }
        if (matching.isEmpty()) return false;
        mainHandler.post(new Runnable() {
            @Override public void run() {
                for (BroadcastReceiver receiver : matching) {
                    boolean registered;
                    synchronized (LocalBroadcastManager.this) {
                        registered = receivers.contains(receiver);
                    }
                    if (registered) receiver.onReceive(appContext, intent);
                }
            }
        });
        return true;
    }
}
