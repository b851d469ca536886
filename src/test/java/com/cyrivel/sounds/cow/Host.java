package com.cyrivel.sounds.cow;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host's part, which Android plays for the app: it runs the services that the app starts or
 * binds. Robolectric only records a started service, and connects a bind only to a registered binder.
 */
final class Host {
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    Host() {
        // AsyncTasks run their background part at once, on the caller's thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each test is a new process of the app: what a process starts without is cleared.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ((Set<?>) ReflectionHelpers.getStaticField(AudioService.class, "running")).clear();
        Audio146430_PlaylistManager.setCurrentPlaylist(null);
    }

    /** The local broadcasts of those actions, as they arrive. */
    static List<Intent> listen(String... actions) {
        final List<Intent> heard = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        heard.add(intent);
                    }
                }, filter(actions));
        return heard;
    }

    /** The filter of the app's local broadcasts of those actions. */
    static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /** Creates the service and connects binds made with this action to it, as Android would. */
    <T extends Service> T bindable(Class<T> serviceClass, String action) {
        if (services.containsKey(serviceClass)) {
            return service(serviceClass);
        }
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), serviceClass);
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        services.put(serviceClass, service);
        app.setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(service, serviceClass), service.onBind(intent));
        return service;
    }

    <T extends Service> T service(Class<T> serviceClass) {
        return serviceClass.cast(services.get(serviceClass));
    }

    /** Runs every service started so far, and what they start, until none is left. */
    void run() {
        for (;;) {
            idle();
            List<Intent> started = new ArrayList<>();
            for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
                started.add(intent);
            }
            if (started.isEmpty()) {
                return;
            }
            // Android keeps an IntentService while intents wait for it: one instance takes them all,
            // and is destroyed once its worker has handled them.
            Map<Class<?>, ServiceController<? extends Service>> workers = new LinkedHashMap<>();
            for (Intent intent : started) {
                deliver(intent, workers);
            }
            for (ServiceController<? extends Service> worker : workers.values()) {
                shadowOf((Looper) ReflectionHelpers.getField(worker.get(), "mServiceLooper")).idle();
                worker.destroy();
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deliver(Intent intent, Map<Class<?>, ServiceController<? extends Service>> workers) {
        Class<? extends Service> serviceClass;
        try {
            serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (IntentService.class.isAssignableFrom(serviceClass)) {
            ServiceController<? extends Service> worker = workers.get(serviceClass);
            if (worker == null) {
                worker = Robolectric.buildService(serviceClass, intent).create();
                workers.put(serviceClass, worker);
            }
            worker.withIntent(intent).startCommand(0, ++startId);
        } else {
            Service service = services.get(serviceClass);
            if (service == null) {
                service = Robolectric.buildService(serviceClass, intent).create().get();
                services.put(serviceClass, service);
            }
            service.onStartCommand(intent, 0, ++startId);
        }
    }
}
