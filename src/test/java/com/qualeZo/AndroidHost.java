package com.qualeZo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part in tests: runs the services that were started, one instance per class,
 * waits for their worker threads and the main looper, records local broadcasts and serves
 * downloads from 127.0.0.1.
 */
final class AndroidHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Ordered by creation, so destroy runs in the order services were created.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Holds class names, matched against the component of recorded starts.
     */
    private final Set<String> bound = new HashSet<>();
    private int startId;
    private HttpServer server;

    AndroidHost() {
        // One LocalBroadcastManager a process: each test starts a new one, as a new process would.
        try {
            // Reads the private static field by name. If the field is renamed, the constructor
            // fails with AssertionError.
            java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The running instance of cls, created as Android creates it. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // create() runs onCreate once. Later calls reuse the same instance.
            controller = Robolectric.buildService(cls, new Intent(app, cls)).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Creates cls and lets bindService reach it. */
    <T extends Service> T bindable(Class<T> cls) {
        T service = service(cls);
        bound.add(cls.getName());
        // bindService then hands this binder to the ServiceConnection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls),
                service.onBind(new Intent(app, cls)));
        return service;
    }

    /** Runs every started service and idles the loopers until nothing more is started. */
    void run() {
        // Capped at 1000 rounds, so services that keep starting each other end the loop instead of
        // hanging.
        for (int round = 0; round < 1000; round++) {
            idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            // Robolectric records bindService as a start too; Android starts nothing for it.
            if (intent.getAction() != null || !bound.contains(intent.getComponent().getClassName())) {
                start(intent);
            }
        }
    }

    /** Runs the host until the condition holds, for work on threads the loopers do not see. */
    void runUntil(BooleanSupplier condition) {
        // Gives up after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        run();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // Polls every 10 ms, running the host between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            run();
        }
    }

    @SuppressWarnings("unchecked")
    void start(Intent intent) {
        Class<? extends Service> cls;
        try {
            cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        service(cls);
        // startId counts up from 1 across all services. Flags are 0.
        services.get(cls).withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    private void idle() {
        // Two passes, so work one looper posts to another also runs.
        for (int pass = 0; pass < 2; pass++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers of finished threads cannot be idled.
                if (looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Records the local broadcasts of the given actions. */
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Serves body at path with the given status and type; returns its URL. */
    String serve(String path, final int status, final String contentType, final byte[] body) throws IOException {
        if (server == null) {
            // Port 0 picks a free port. One server serves every path of this host.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        // HttpServer refuses a path that already has a context, so each path can be served once
        // per host.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // A length of 0 makes HttpServer use chunked encoding, so an empty body is sent
            // chunked.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void destroy() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Runs work that onDestroy posted.
        idle();
        if (server != null) {
            // A delay of 0 stops the server without waiting for open exchanges.
            server.stop(0);
        }
    }
}
