/*
 * Sits between the tests and Robolectric. start and send drive services through ServiceController,
 * keeping one controller per class name so that repeat intents reach the same instance. listen
 * registers LocalBroadcastManager receivers that append to lists the caller polls. runUntil pumps
 * the main looper and forwards services started through the application, so chains of services
 * run, while url starts an HTTP server on first use. shutDown stops the server, destroys the
 * services and unregisters the receivers.
 */
package com.LorsaNia.zongi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// The device's part for tests and the example run: it starts each service the app starts (one
// instance a class, as Android does), runs the main looper, records local broadcasts and serves files.
final class Host {
    /**
     * Keyed by class name, because send finds the controller from the intent's component name.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /**
     * Incremented before each use, so the first start command gets id 1 and every later one a new
     * id.
     */
    private int startId;
    private HttpServer server;

    <T extends Service> T start(Class<T> serviceClass) {
        // create runs onCreate only; no start command is delivered until send.
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        services.put(serviceClass.getName(), controller);
        return controller.get();
    }

    void send(Intent intent) {
        // The intent must name its class, for example with setClass; getComponent gives null for
        // an implicit intent.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        try {
            if (controller == null) {
                // A class never started is created on its first intent, which is how services
                // started by other services come into being.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                services.put(name, controller);
            }
        } catch (ClassNotFoundException e) {
            // An unknown class fails the calling test.
            throw new AssertionError(e);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    // Records the local broadcasts with these actions.
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // An intent matches only when the filter has every category the intent carries, so this
        // also accepts broadcasts that add the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) filter.addAction(action);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        // LocalBroadcastManager.sendBroadcast delivers through the main looper, so these lists
        // grow only while the looper runs, as in runUntil.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        receivers.add(receiver);
        return received;
    }

    // Runs the main looper and the services started meanwhile until the condition holds.
    void runUntil(BooleanSupplier condition) {
        // The condition is checked first, so the method returns at once when it already holds.
        // Otherwise it gives up after 2001 rounds, each sleeping about 5 ms.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 2000) throw new AssertionError("timed out");
            // Runs every main-looper task that is due now.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Drains the intents services or PendingIntents started through the application and
            // delivers each one, which may itself queue more.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                send(started);
            }
            try {
                // Real time passes so that background work such as downloads can move on between
                // rounds.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // A URL on a server on 127.0.0.1 that the host starts: a path ending in .mp3 answers audio/mpeg,
    // one ending in .html text/html, each with the path as its body; any other path answers 404.
    String url(String path) {
        if (server == null) {
            try {
                // Port 0 lets the system choose a free port; the backlog of 0 takes the system
                // default.
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext("/", exchange -> {
                String requested = exchange.getRequestURI().getPath();
                byte[] body = requested.getBytes();
                boolean html = requested.endsWith(".html");
                exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
                // A 404 answer still sends the path as its body, with the audio/mpeg type.
                exchange.sendResponseHeaders(html || requested.endsWith(".mp3") ? 200 : 404, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void shutDown() {
        // Stops at once without waiting for exchanges in progress.
        if (server != null) server.stop(0);
        for (ServiceController<? extends Service> controller : services.values()) controller.destroy();
        for (BroadcastReceiver receiver : receivers) {
            // Unregistering stops the returned lists from growing after this Host is done.
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        }
    }
}
