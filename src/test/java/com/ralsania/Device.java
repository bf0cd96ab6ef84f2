package com.ralsania;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Does the device's part under Robolectric, which only records what the app asks of the system:
 * it runs the services that the app starts and binds (one instance per service, as on a device;
 * an IntentService handles its queue, then is destroyed), delivers the queued broadcasts and
 * lets any media source play for a second.
 */
final class Device {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private final Set<String> bound = new HashSet<>();
    private final Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
    private int startId;

    Device() {
        // Each test is a new process: the app's static state starts empty, as it does on a device.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(AudioService.class, "playlist", null);
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1611939064_d85916ec14_PlaylistManager.setCurrentPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each AsyncTask runs on a thread of its own, which settle() waits for.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(task).start());
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type, new Intent(app, type)).create();
            running.put(type.getName(), controller);
            if (controller.get() instanceof IntentService) {
                // Its queue runs when settle() says so, so that queued requests wait as on a busy device.
                shadowOf(worker(controller.get())).pause();
            }
        }
        return (T) controller.get();
    }

    /**
     * Makes the service bindable: a bindService call from the app then connects to it.
     */
    <T extends Service> T bind(Class<T> type) {
        T service = service(type);
        bound.add(type.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
            service.onBind(new Intent(app, type)));
        return service;
    }

    /**
     * Stops a started service, as the system does when it kills it.
     */
    void destroy(Class<? extends Service> type) {
        running.remove(type.getName()).destroy();
    }

    private static Looper worker(Service service) {
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /**
     * Runs until nothing is left to do: queued main-thread work and broadcasts, started services,
     * their worker threads, and the app's background work (AsyncTasks, the track info thread),
     * each waited for until it has ended and posted its result back.
     */
    @SuppressWarnings("unchecked")
    void settle() {
        boolean busy = true;
        while (busy || !shadowOf(Looper.getMainLooper()).isIdle()) {
            ShadowLooper.idleMainLooper();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                if (intent.getAction() == null && bound.contains(intent.getComponent().getClassName())) {
                    // Robolectric records a bindService call among the started services.
                    continue;
                }
                try {
                    service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                ((ServiceController<Service>) running.get(intent.getComponent().getClassName()))
                    .withIntent(intent).startCommand(0, ++startId);
            }
            for (ServiceController<? extends Service> controller : new ArrayList<>(running.values())) {
                Service service = controller.get();
                if (service instanceof IntentService) {
                    shadowOf(worker(service)).idle();
                    controller.destroy();
                    running.remove(service.getClass().getName());
                    busy = true;
                }
            }
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Unnamed threads ("Thread-N") started since this device: the app's and its AsyncTasks'.
                if (!threadsBefore.contains(thread) && thread.getName().startsWith("Thread-")) {
                    try {
                        thread.join();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    busy = true;
                }
            }
        }
    }

    /**
     * Lets the clock run, so that media plays on.
     */
    void play(long milliseconds) {
        ShadowLooper.idleMainLooper(milliseconds, java.util.concurrent.TimeUnit.MILLISECONDS);
        settle();
    }
}
