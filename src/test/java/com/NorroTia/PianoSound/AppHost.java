/*
 * Stands in for the system around Robolectric tests. Each service class gets one ServiceController
 * kept in a map, so bindService and deliverStartedServices reach the same instance until destroy
 * drops it. Tests call bindable for every service a screen binds, then call deliverStartedServices
 * after each action that may start services, which drains the started queue one intent at a time
 * and runs each intent's worker and main-thread work before taking the next.
 */
package com.NorroTia.PianoSound;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the system's part for the tests and the start example: Robolectric records startService
 * and leaves bindService without a binder, so this host creates each service once, hands its
 * binder to bindService, and delivers started intents to their services (an IntentService's work
 * runs on its own worker thread, which is waited for).
 */
final class AppHost {
    /**
     * The application Robolectric created for this test, whose onCreate has already run.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class; an entry exists from first use until destroy.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counts up across all deliveries, so every onStartCommand gets a new start id, as the system
     * gives.
     */
    private int startId;
    /** Every intent deliverStartedServices handed to a service, in order. */
    final List<Intent> delivered = new ArrayList<>();

    /**
     * A new process has no receivers yet, so the broadcast manager an earlier test made is
     * dropped. The screens bind AudioCacheService besides AudioService; as the system would, the
     * host lets that bind reach the service from the start.
     */
    AppHost() {
        // The manager is a static singleton, so without this reset receivers registered against an
        // earlier test's application would still get broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        bindable(AudioCacheService.class, "com.NorroTia.PianoSound.AudioCache.action.START");
    }

    /**
     * Creates the service if needed and lets bindService reach it for intents with these actions
     * (null for an intent without one): Robolectric matches bind intents as intent filters do.
     */
    <T extends Service> T bindable(Class<T> serviceClass, String... actions) {
        // The binder handed out is taken from this one instance, so a bound screen and
        // deliverStartedServices always work on the same object.
        T service = service(serviceClass);
        ComponentName component = new ComponentName(app, serviceClass);
        for (String action : actions) {
            // Action plus explicit component: a bind intent must carry this action and name this
            // class to match.
            Intent intent = new Intent(action, null, app, serviceClass);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component,
                    service.onBind(intent));
        }
        return service;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        // The unchecked cast holds because each entry is stored under the class it was built from.
        ServiceController<T> controller = (ServiceController<T>) services.get(serviceClass);
        if (controller == null) {
            // create() runs onCreate once; later calls reuse the stored controller.
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return controller.get();
    }

    /**
     * Destroys the service, as the system does when nothing keeps it; the next use creates it anew.
     */
    void destroy(Class<? extends Service> serviceClass) {
        // Removing before destroying means the next service() builds and creates a fresh instance;
        // a class never created is ignored.
        ServiceController<? extends Service> controller = services.remove(serviceClass);
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Delivers every intent passed to startService so far, and those that their handling starts in
     * turn, then runs what they posted to the main thread.
     *
     * @return how many intents were delivered.
     */
    int deliverStartedServices() {
        int count = 0;
        Intent intent;
        // Work already posted to the main thread runs first, since it may itself start services.
        idleMain();
        // getNextStartedService removes the intent it returns, so intents started while handling
        // one are picked up by later rounds of this loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Service service = service(serviceClass(intent));
            delivered.add(intent);
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // IntentService queues onHandleIntent on its own looper, kept in this field;
                // idling it runs the work before the loop moves on.
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
            }
            // Runs what the handling posted back to the main thread, such as broadcasts and
            // callbacks, before the next intent.
            idleMain();
            count++;
        }
        return count;
    }

    void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            // The class comes from the intent's explicit component, so every delivered intent must
            // name its service class.
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No service for " + intent, e);
        }
    }
}
