package com.dorvarel.lagu_nazia_marwiana.offline;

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

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the device's part under Robolectric, which records startService, startForegroundService
 * and bindService but runs no service: builds each service that a recorded intent names (once),
 * hands it the intent, binds AudioCacheService, and runs queued work until none is left.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    AppHost() {
        // Robolectric keeps the support library's LocalBroadcastManager, and with it the receivers
        // of earlier tests' services: a new one serves this test.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService((Class<T>) c).create().get());
    }

    /** Starts the services asked for and idles their workers and the main looper, until all rest. */
    AppHost run() {
        Looper main = Looper.getMainLooper();
        do {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                try {
                    service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                            .onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers())
                if (looper != main && looper.getThread().isAlive())
                    shadowOf(looper).idle();
            shadowOf(main).idle();
        } while (shadowOf(app).peekNextStartedService() != null || !shadowOf(main).isIdle());
        return this;
    }

    /** Collects the app's local broadcasts of these actions (they carry CATEGORY_DEFAULT). */
    List<Intent> listen(String... actions) {
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    /** A song server on 127.0.0.1: each path answers its body as audio/x-wav. */
    static HttpServer songServer(String... pathsAndBodies) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (int i = 0; i < pathsAndBodies.length; i += 2) {
            byte[] body = pathsAndBodies[i + 1].getBytes("UTF-8");
            server.createContext(pathsAndBodies[i], exchange -> {
                exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
