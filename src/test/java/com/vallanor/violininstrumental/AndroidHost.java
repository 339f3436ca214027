package com.vallanor.violininstrumental;

import android.app.*;
import android.content.*;
import android.content.Intent.FilterComparison;
import android.os.*;
import android.support.v4.content.LocalBroadcastManager;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Does Android's part that Robolectric leaves out: runs the services the app starts and binds,
 * and the loopers and AsyncTasks, until nothing is left to do.
 */
final class AndroidHost {

    /** The current test's host (Robolectric makes an application per test). */
    private static AndroidHost current;

    private final Application app;
    private final ShadowApplication shadowApp;
    /** Running services by class name. */
    private final Map<String, Running> running = new HashMap<>();
    /** bindService intents, which Robolectric also lists as started. */
    private final List<Intent> bindIntents = new ArrayList<>();
    /** The main looper and earlier tests' loopers, left alone. */
    private final Set<Looper> oldLoopers = new HashSet<>(ShadowLooper.getAllLoopers());
    /** This test's background loopers, kept: Robolectric forgets a looper that quits. */
    private final Set<Looper> loopers = new HashSet<>();
    /** AsyncTasks run one at a time, as AsyncTask.execute does. */
    private final ExecutorService taskThread = Executors.newSingleThreadExecutor();
    private final AtomicInteger tasks = new AtomicInteger();

    private static final class Running {
        Service service;
        boolean started;
        int lastStartId;
        final Map<FilterComparison, IBinder> binders = new HashMap<>();
        final Set<ServiceConnection> clients = new HashSet<>();
    }

    private AndroidHost(Application app) {
        this.app = app;
        this.shadowApp = Shadow.extract(app);
        // A new application is a new process: drop an earlier test's LocalBroadcastManager.
        Object lbm = ReflectionHelpers.getStaticField(LocalBroadcastManager.class, "mInstance");
        if (lbm != null && ReflectionHelpers.getField(lbm, "mAppContext") != app) {
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        }
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false); // as on Android
        // bindService takes its binder from this map while it runs: answering there creates and
        // binds the service before the posted onServiceConnected can run.
        Class<?> data = ReflectionHelpers.loadClass(getClass().getClassLoader(),
                ShadowInstrumentation.class.getName() + "$ServiceConnectionDataWrapper");
        ReflectionHelpers.setField(Shadow.extract(ShadowInstrumentation.getInstrumentation()),
                "serviceConnectionDataForIntent", new HashMap<Object, Object>() {
                    @Override
                    public Object getOrDefault(Object key, Object fallback) {
                        Intent intent = ((FilterComparison) key).getIntent();
                        List<ServiceConnection> bound = shadowApp.getBoundServiceConnections();
                        IBinder binder = bind(intent, bound.get(bound.size() - 1));
                        return ReflectionHelpers.callConstructor(data,
                                ClassParameter.from(ComponentName.class, intent.getComponent()),
                                ClassParameter.from(IBinder.class, binder));
                    }
                });
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            taskThread.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
    }

    private static AndroidHost host() {
        Application app = RuntimeEnvironment.getApplication();
        if (current == null || current.app != app) {
            if (current != null) {
                current.taskThread.shutdown();
            }
            current = new AndroidHost(app);
        }
        return current;
    }

    /** Launches Audio625674 with the launcher's intent: setup(), then run(). */
    static ActivityController<Audio625674> launch() {
        Application app = host().app;
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio625674> c = Robolectric.buildActivity(Audio625674.class, intent).setup();
        run();
        return c;
    }

    /** Starts, stops and unbinds services, runs the main looper and waits for background work,
     *  until all is quiet. */
    static void run() {
        AndroidHost host = host();
        long end = System.currentTimeMillis() + 30000;
        for (int rounds = 0; ; ) {
            // busy first, so that work ending after step() is settled by another round
            boolean busy = host.busy();
            boolean acted = host.step();
            if (!acted && !busy) {
                return;
            }
            if ((acted && ++rounds > 1000) || System.currentTimeMillis() > end) {
                throw new AssertionError("AndroidHost.run: not quiet; services " + host.running.keySet()
                        + ", loopers " + host.loopers + ", AsyncTasks " + host.tasks);
            }
            if (!acted) {
                LockSupport.parkNanos(2000000);
            }
        }
    }

    /** The running instance of that service class, or null. */
    static <T extends Service> T service(Class<T> type) {
        Running r = host().running.get(type.getName());
        return r == null ? null : type.cast(r.service);
    }

    private Running create(Intent intent) {
        String name = intent.getComponent().getClassName();
        Running r = running.get(name);
        if (r == null) {
            r = new Running();
            // not ServiceController.create(), which also runs the main looper (inside bindService)
            r.service = Robolectric.buildService(ReflectionHelpers.loadClass(
                    app.getClassLoader(), name).asSubclass(Service.class), intent).get();
            running.put(name, r);
            r.service.onCreate();
            track();
        }
        return r;
    }

    private IBinder bind(Intent intent, ServiceConnection connection) {
        Running r = create(intent);
        bindIntents.add(intent);
        r.clients.add(connection);
        // onBind once per intent; later clients get the same binder
        return r.binders.computeIfAbsent(new FilterComparison(intent), k -> r.service.onBind(intent));
    }

    /** One round of Android's work; false when there was none. */
    private boolean step() {
        boolean acted = false;
        for (Intent intent; (intent = shadowApp.getNextStartedService()) != null; acted = true) {
            if (!bindIntents.remove(intent)) {
                Running r = create(intent);
                r.started = true;
                r.service.onStartCommand(intent, 0, ++r.lastStartId);
                settle(r);
            }
        }
        for (Intent intent; (intent = shadowApp.getNextStoppedService()) != null; acted = true) {
            Running r = running.get(intent.getComponent().getClassName());
            if (r != null) {
                r.started = false;
            }
        }
        List<ServiceConnection> bound = shadowApp.getBoundServiceConnections();
        for (Running r : new ArrayList<>(running.values())) {
            if (r.clients.retainAll(bound) && r.clients.isEmpty()) {
                // the last client unbound
                acted = true;
                r.binders.keySet().forEach(key -> r.service.onUnbind(key.getIntent()));
            }
            acted |= settle(r);
        }
        ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
        if (!main.isIdle()) {
            main.idle();
            acted = true;
        }
        return acted;
    }

    /** Honours stopSelf (with a startId: only the last) and destroys the service if it is neither
     *  started nor bound; true if it did. */
    private boolean settle(Running r) {
        ShadowService s = Shadow.extract(r.service);
        if (s.isStoppedBySelf()) {
            int id = Math.max(s.getStopSelfId(), s.getStopSelfResultId());
            r.started &= id != 0 && id != r.lastStartId;
            ReflectionHelpers.setField(s, "selfStopped", false);
            ReflectionHelpers.setField(s, "stopSelfId", 0);
            ReflectionHelpers.setField(s, "stopSelfResultId", 0);
        }
        if (r.started || !r.clients.isEmpty()) {
            return false;
        }
        running.values().remove(r);
        r.service.onDestroy();
        return true;
    }

    private void track() {
        loopers.addAll(ShadowLooper.getAllLoopers());
        loopers.removeAll(oldLoopers);
    }

    /** True while an AsyncTask or a background looper works (a quit one until its thread ends). */
    private boolean busy() {
        track();
        loopers.removeIf(looper -> !looper.getThread().isAlive());
        Collection<Looper> looping = ShadowLooper.getAllLoopers();
        for (Looper looper : loopers) {
            ShadowPausedLooper s = Shadow.extract(looper);
            if (!looping.contains(looper) || !s.isIdle()) {
                return true;
            }
        }
        return tasks.get() > 0;
    }
}
