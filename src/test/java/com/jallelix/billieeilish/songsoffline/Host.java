package com.jallelix.billieeilish.songsoffline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The host's part, for the tests and the example: it runs one instance of each service that is
 * started and hands it each start intent as Android does, delivers the main thread's messages,
 * records local broadcasts, and serves files over HTTP on 127.0.0.1.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    /** Requests the HTTP server has answered. */
    final AtomicInteger requests = new AtomicInteger();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<String, Object[]> files = new HashMap<>();
    private HttpServer server;
    private int startId;

    Host() {
        // Each test gets its own broadcast manager, as each run of the app does.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Records the local broadcasts with these actions. */
    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The first recorded broadcast with this action, or null. */
    Intent received(String action) {
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(action))
                return intent;
        return null;
    }

    /** Hands the intent to the running instance of its service, created first when there is none. */
    <T extends Service> T start(Intent intent) {
        T service = service(intent);
        service.onStartCommand(intent, 0, ++startId);
        return service;
    }

    /** Binds to the intent's service and gives back what a client gets from its ServiceBinder. */
    @SuppressWarnings("unchecked")
    <T> T bind(Intent intent) {
        return ((ServiceBinder<T>) service(intent).onBind(intent)).getService();
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> T service(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            if (!services.containsKey(type))
                services.put(type, Robolectric.buildService(type, intent).create().get());
            return (T) services.get(type);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts the services that were asked for and delivers the main thread's messages until done. */
    void runUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; )
                start(next);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Serves body at path as type; with a gate, the body stops after 3 MiB until the gate opens. */
    String serve(String path, String type, byte[] body, CountDownLatch gate) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                requests.incrementAndGet();
                Object[] file = files.get(exchange.getRequestURI().getPath());
                if (file == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] data = (byte[]) file[1];
                exchange.getResponseHeaders().set("Content-Type", (String) file[0]);
                exchange.sendResponseHeaders(200, data.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    int split = file[2] == null ? data.length : Math.min(3 << 20, data.length);
                    out.write(data, 0, split);
                    out.flush();
                    if (file[2] != null)
                        ((CountDownLatch) file[2]).await(20, TimeUnit.SECONDS);
                    out.write(data, split, data.length - split);
                } catch (IOException | InterruptedException e) {
                    // the client stopped reading
                }
            });
            server.start();
        }
        files.put(path, new Object[] { type, body, gate });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
