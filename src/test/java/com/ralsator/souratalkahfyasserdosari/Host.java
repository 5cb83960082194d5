package com.ralsator.souratalkahfyasserdosari;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import contentserver.ContentServer;

/**
 * The host's part, which Robolectric leaves out: a fresh process with storage mounted, the
 * content server up, one running instance per service that started intents reach and bindService
 * answers with, a media player that knows a duration, and idling until the app is quiet.
 */
public class Host {
    /**
     * Every MediaPlayer source reports a duration of 60000 ms, which is 60 s.
     */
    public static final int TRACK_MILLIS = 60000;
    /**
     * One server for the whole JVM. It is started once and never stopped, so later Hosts reuse it
     * and its port.
     */
    private static ContentServer server;
    /**
     * The latest Host built. bind() answers from its services only, so a new Host replaces the old
     * one for binding.
     */
    private static Host current;

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Map<Service, Integer> lastStartIds = new HashMap<>();
    /** The app's AsyncTasks, held until idle() runs them, so that none is missed. */
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int startId;

    public Host() throws Exception {
        startContentServer();
        // Static holders outlive a single test, so each one is cleared here. If a class or field
        // is renamed, this throws ClassNotFoundException or NoSuchFieldException before the test
        // starts.
        for (String[] holder : new String[][] {
                { "android.support.v4.content.LocalBroadcastManager", "instance" },
                { "com.ralsator.souratalkahfyasserdosari.AudioCacheService", "caches" },
                { "com.ralsator.souratalkahfyasserdosari.Audio221883_PlaylistManager", "currentPlaylist" },
                { "com.ralsator.souratalkahfyasserdosari.Podcast27426_PlaylistManager", "lastLoadedPlaylist" } }) {
            Field field = Class.forName(holder[0]).getDeclaredField(holder[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // AsyncTasks are only queued here. Nothing runs them until idle() drains the queue.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        current = this;
    }

    /** The binder of the host's instance of the service the intent names, or null for none. */
    static IBinder bind(Intent intent) {
        // An intent with no component gives null, and HostContextImpl then falls back to
        // Robolectric's own bindService.
        if (current == null || intent.getComponent() == null) return null;
        try {
            // Binding creates the service through service() if it is not yet running.
            return ((Service) current.service(Class.forName(intent.getComponent().getClassName()))).onBind(intent);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Synchronized so that two callers cannot both see null and start two servers on one port.
     */
    public static synchronized void startContentServer() throws Exception {
        if (server == null) {
            server = new ContentServer(ContentServer.DEFAULT_PORT);
            server.start();
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // onCreate runs once per class per Host. Later calls return the same instance until
            // idle() destroys it.
            service = Robolectric.buildService((Class<? extends Service>) cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /**
     * Hands the started intents to their services; true if there were any. The workers wait
     * while a batch is handed on, as they would behind a busy main thread.
     */
    private boolean route() throws ClassNotFoundException {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) intents.add(intent);
        // Targets are built before the loopers are gathered. A worker thread started by a new
        // service's onCreate is then among the loopers paused below.
        List<Service> targets = new ArrayList<>();
        for (Intent intent : intents) targets.add((Service) service(Class.forName(intent.getComponent().getClassName())));
        List<Looper> workers = new ArrayList<>();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) workers.add(looper);
        }
        // With the workers paused, every intent in the batch is queued before any is handled. A
        // CANCEL started just before an EXPAND is therefore seen first.
        for (Looper looper : workers) shadowOf(looper).pause();
        try {
            for (int i = 0; i < intents.size(); i++) {
                // Start ids rise across the whole Host. Only the last id given to each service is
                // kept for the stop check in idle().
                lastStartIds.put(targets.get(i), ++startId);
                targets.get(i).onStartCommand(intents.get(i), 0, startId);
            }
        } finally {
            // The workers are unpaused even if an onStartCommand throws.
            for (Looper looper : workers) shadowOf(looper).unPause();
        }
        return !intents.isEmpty();
    }

    /** Runs the app until nothing is left to do now: started intents, workers, tasks, the main thread. */
    public void idle() throws Exception {
        Looper main = Looper.getMainLooper();
        // Capped at 500 rounds, so work that keeps rescheduling itself fails the test instead of
        // hanging it.
        for (int round = 0; round < 500; round++) {
            boolean busy = route();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Runs only messages due now. Delayed ones wait for advance().
                if (looper != main && looper.getThread().isAlive()) shadowOf(looper).idle();
            }
            // Tasks queued while this loop runs are run in the same loop.
            for (Runnable task; (task = tasks.poll()) != null; busy = true) task.run();
            // Checked before idle(), so pending main-thread work marks the round busy.
            busy |= !shadowOf(main).isIdle();
            shadowOf(main).idle();
            // Iterates over a copy because matching services are removed inside the loop.
            for (Service service : services.values().toArray(new Service[0])) {
                if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()
                        && lastStartIds.get(service) != null && shadowOf(service).getStopSelfId() == lastStartIds.get(service)) {
                    service.onDestroy();
                    services.remove(service.getClass());
                    busy = true;
                }
            }
            if (!busy) return;
        }
        throw new IllegalStateException("The app did not come to rest");
    }

    /** Lets time pass on the main thread, with the app's work in between. */
    public void advance(long millis) throws Exception {
        // Time passes in 500 ms steps, so millis is rounded up. For example, 1200 gives three
        // steps, which is 1500 ms.
        for (long step = 0; step < millis; step += 500) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
            idle();
        }
    }
}
