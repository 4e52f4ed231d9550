package net.jaltevan.ragnaweave;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Zentrale Fassade von RagnaWeave.
 *
 * <p>Bietet eine saubere Trennung der Thread-Welten: {@link #async} fuehrt Code
 * auf dem Worker-Pool aus, {@link #onMain} fuehrt Code auf dem Hauptthread aus.
 * Dazu Paralleldurchlauf, Hilfsmittel (Throttle/Debounce) und
 * Fehlerbehandlung.
 *
 * <p>Lebenszyklus: Der Plattform-Adapter ruft einmal
 * {@link #init(MainThreadDispatcher, WeaveConfig)} und zum Beenden
 * {@link #shutdown()} auf.
 */
public final class RagnaWeave {

    /**
     * volatile, so isInitialized and get see an instance published by init or cleared by shutdown
     * without taking the lock.
     */
    private static volatile RagnaWeave instance;

    private final MainThreadDispatcher dispatcher;
    private final WeaveConfig config;
    private final ExecutorService workers;
    private final ScheduledExecutorService scheduler;

    /** Letzte Ausfuehrung je Throttle-Schluessel (Nanosekunden). */
    private final ConcurrentHashMap<String, Long> throttleLast = new ConcurrentHashMap<>();
    /** Offene Debounce-Timer je Schluessel. */
    private final ConcurrentHashMap<String, ScheduledFuture<?>> debouncePending = new ConcurrentHashMap<>();

    private RagnaWeave(MainThreadDispatcher dispatcher, WeaveConfig config) {
        this.dispatcher = dispatcher;
        this.config = config;
        this.workers = Executors.newFixedThreadPool(
                config.workerThreads(), threadFactory(config.threadNamePrefix()));
        this.scheduler = Executors.newSingleThreadScheduledExecutor(
                threadFactory(config.threadNamePrefix() + "-timer"));
    }

    /**
     * Each factory has its own counter from 1, so with the default prefix the pool threads are
     * "ragnaweave-worker-1", "-2", … and the timer thread is "ragnaweave-worker-timer-1".
     */
    private static ThreadFactory threadFactory(String prefix) {
        AtomicInteger counter = new AtomicInteger(1);
        return runnable -> {
            Thread t = new Thread(runnable, prefix + "-" + counter.getAndIncrement());
            // Daemon threads never keep the JVM alive on their own.
            t.setDaemon(true);
            return t;
        };
    }

    // ---- Lebenszyklus ----

    /**
     * Initialisiert RagnaWeave einmalig. Muss vor jeglicher Nutzung aufgerufen
     * werden (normalerweise vom Plattform-Adapter).
     *
     * @param dispatcher Adapter fuer {@code onMain(...)}
     * @param config     Konfiguration
     * @throws IllegalStateException wenn bereits initialisiert
     */
    public static synchronized void init(MainThreadDispatcher dispatcher, WeaveConfig config) {
        Objects.requireNonNull(dispatcher, "dispatcher");
        Objects.requireNonNull(config, "config");
        // A second init is only accepted after shutdown has cleared the instance.
        if (instance != null) {
            throw new IllegalStateException("RagnaWeave ist bereits initialisiert.");
        }
        instance = new RagnaWeave(dispatcher, config);
    }

    /** Prueft, ob RagnaWeave bereits initialisiert wurde. */
    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Faehrt alle Worker-Threads sauber herunter. Nach dem Herunterfahren kann
     * erneut {@link #init} gerufen werden.
     */
    public static synchronized void shutdown() {
        RagnaWeave rw = instance;
        if (rw == null) {
            return;
        }
        // Cleared before the pools stop, so new calls fail at once in get() while the workers are
        // still draining.
        instance = null;
        // Pending debounce timers are dropped here; their bodies never run.
        rw.scheduler.shutdownNow();
        rw.workers.shutdown();
        try {
            // Queued and running worker tasks get up to 5 seconds; after that they are
            // interrupted.
            if (!rw.workers.awaitTermination(5, TimeUnit.SECONDS)) {
                rw.workers.shutdownNow();
            }
        } catch (InterruptedException e) {
            rw.workers.shutdownNow();
            // awaitTermination cleared the interrupt flag when it threw; this sets it again for
            // the caller.
            Thread.currentThread().interrupt();
        }
    }

    private static RagnaWeave get() {
        // The volatile field is read once, so a concurrent shutdown cannot clear it between the
        // null check and the return.
        RagnaWeave rw = instance;
        if (rw == null) {
            throw new IllegalStateException(
                    "RagnaWeave ist nicht initialisiert — der Plattform-Adapter muss zuerst init(...) aufrufen.");
        }
        return rw;
    }

    // ---- Grundbausteine: Task ----

    /** Fuehrt einen Task ohne Rueckgabe auf dem Worker-Pool aus. */
    public static WeaveFuture<Void> async(Runnable task) {
        Objects.requireNonNull(task, "task");
        RagnaWeave rw = get();
        CompletableFuture<Void> cf = CompletableFuture.runAsync(task, rw.workers);
        // Failures also reach uncaughtErrorHandler with one CompletionException layer removed; the
        // returned future still fails as well.
        cf.whenComplete((v, e) -> {
            if (e != null) {
                rw.config.uncaughtErrorHandler().accept(unwrap(e));
            }
        });
        return new WeaveFuture<>(cf, rw.dispatcher);
    }

    /** Bereits erfuellte Aufgabe (fuer Verkettung oder Tests). */
    public static <T> WeaveFuture<T> completed(T value) {
        RagnaWeave rw = get();
        return new WeaveFuture<>(CompletableFuture.completedFuture(value), rw.dispatcher);
    }

    /**
     * Wie {@link #supplyAsync}, erwartet aber einen Task, der selbst eine
     * {@link WeaveFuture} zurueckgibt (Flat-Map). Der Task wird auf dem
     * Worker-Pool ausgefuehrt und die innere Aufgabe abgewartet — ohne den
     * Hauptthread zu blockieren.
     */
    public static <T> WeaveFuture<T> supplyAsyncFlat(Callable<? extends WeaveFuture<T>> body) {
        Objects.requireNonNull(body, "body");
        RagnaWeave rw = get();
        CompletableFuture<T> out = new CompletableFuture<>();
        // out completes when the inner future does, not when body returns.
        rw.workers.execute(() -> runFlat(body, out));
        return new WeaveFuture<>(out, rw.dispatcher);
    }

    /**
     * Fuehrt einen flat-mapped Task auf dem Hauptthread aus; die innere Aufgabe
     * wird danach abgewartet, ohne den Hauptthread zu blockieren.
     */
    public static <T> WeaveFuture<T> onMainFlat(Callable<? extends WeaveFuture<T>> body) {
        Objects.requireNonNull(body, "body");
        RagnaWeave rw = get();
        CompletableFuture<T> out = new CompletableFuture<>();
        rw.dispatcher.executeOnMain(() -> runFlat(body, out));
        return new WeaveFuture<>(out, rw.dispatcher);
    }

    /** Fuehrt einen flat-mapped Task aus und uebernimmt das Ergebnis der vom
     *  Task zurueckgegebenen inneren {@link WeaveFuture}. */
    private static <T> void runFlat(Callable<? extends WeaveFuture<T>> body, CompletableFuture<T> out) {
        try {
            WeaveFuture<T> inner = body.call();
            // A null inner future counts as success with the value null.
            if (inner == null) {
                out.complete(null);
                return;
            }
            // The error may arrive wrapped in a CompletionException; the WeaveFuture handlers
            // strip that wrapping.
            inner.toCompletableFuture().whenComplete((value, error) -> {
                if (error != null) {
                    out.completeExceptionally(error);
                } else {
                    out.complete(value);
                }
            });
        } catch (Throwable t) {
            // Exceptions from body.call() fail out instead of ending only on the executing thread.
            out.completeExceptionally(t);
        }
    }

    // ---- Grundbausteine: Ergebnis ----

    /**
     * Fuehrt einen zurueckgebenden Task auf dem Worker-Pool aus.
     * Fehler werden nicht verschluckt, sondern schliessen die Aufgabe
     * ausnahmebehaftet ab und koennen mit {@code exceptionallyOnMain}
     * behandelt werden.
     */
    public static <T> WeaveFuture<T> supplyAsync(Callable<T> task) {
        Objects.requireNonNull(task, "task");
        RagnaWeave rw = get();
        CompletableFuture<T> cf = new CompletableFuture<>();
        // Unlike async, failures go only into the returned future, never to uncaughtErrorHandler.
        rw.workers.execute(() -> {
            try {
                cf.complete(task.call());
            } catch (Throwable t) {
                cf.completeExceptionally(t);
            }
        });
        return new WeaveFuture<>(cf, rw.dispatcher);
    }

    // ---- Paralleldurchlauf ----

    /**
     * Wendet {@code worker} parallel auf alle Elemente an und liefert die
     * Ergebnisse in der Reihenfolge der Eingabe. Bereits ein einzelnes
     * Scheitern laesst die Gesamtaufgabe fehlschlagen.
     */
    public static <T, R> WeaveFuture<List<R>> parallelMap(Collection<? extends T> items,
                                                          Function<? super T, ? extends R> worker) {
        Objects.requireNonNull(items, "items");
        Objects.requireNonNull(worker, "worker");
        RagnaWeave rw = get();

        // Snapshot, so later changes to items do not affect the size or the indexes.
        List<? extends T> list = new ArrayList<>(items);
        // Each task writes only its own slot, and allOf completing makes all writes visible to the
        // read below. Empty input: allOf of no futures completes at once and yields an empty list.
        Object[] results = new Object[list.size()];
        CompletableFuture<?>[] futures = new CompletableFuture<?>[list.size()];

        for (int i = 0; i < list.size(); i++) {
            int idx = i;
            futures[i] = CompletableFuture.runAsync(() -> results[idx] = worker.apply(list.get(idx)), rw.workers);
        }

        // If any worker throws, the aggregate fails and this function does not run; the other
        // tasks still run to the end.
        CompletableFuture<List<R>> agg = CompletableFuture.allOf(futures).thenApply(v -> {
            List<R> out = new ArrayList<>(list.size());
            for (Object r : results) {
                @SuppressWarnings("unchecked")
                R typed = (R) r;
                out.add(typed);
            }
            return out;
        });
        return new WeaveFuture<>(agg, rw.dispatcher);
    }

    /** Fuehrt {@code worker} parallel je Element aus. */
    public static <T> WeaveFuture<Void> parallelForEach(Collection<? extends T> items,
                                                        Consumer<? super T> worker) {
        Objects.requireNonNull(items, "items");
        Objects.requireNonNull(worker, "worker");
        RagnaWeave rw = get();

        List<? extends T> list = new ArrayList<>(items);
        CompletableFuture<?>[] futures = new CompletableFuture<?>[list.size()];
        for (int i = 0; i < list.size(); i++) {
            T item = list.get(i);
            futures[i] = CompletableFuture.runAsync(() -> worker.accept(item), rw.workers);
        }
        return new WeaveFuture<>(CompletableFuture.allOf(futures), rw.dispatcher);
    }

    // ---- Hauptthread ----

    /** Fuehrt {@code task} auf dem Hauptthread aus. */
    public static void onMain(Runnable task) {
        Objects.requireNonNull(task, "task");
        get().dispatcher.executeOnMain(task);
    }

    /** Prueft, ob der aktuelle Thread der Hauptthread ist. */
    public static boolean isMainThread() {
        return get().dispatcher.isMainThread();
    }

    // ---- Hilfsmittel ----

    /** Misst die Laufzeit von {@code body} und warnt ab {@code warnAboveMs}. */
    public static void timed(String key, long warnAboveMs, Runnable body) {
        RagnaWeave rw = get();
        long start = System.nanoTime();
        try {
            // body runs on the calling thread; the duration is logged even when it throws.
            body.run();
        } finally {
            // Integer division truncates, e.g. 1.9 ms counts as 1 ms; warnAboveMs 0 logs every
            // call.
            long ms = (System.nanoTime() - start) / 1_000_000L;
            if (ms >= warnAboveMs) {
                rw.config.logger().accept("[RagnaWeave] " + key + " dauerte "
                        + ms + " ms (Schwelle " + warnAboveMs + " ms)");
            }
        }
    }

    /**
     * Fuehrt {@code body} nur aus, wenn seit der letzten Ausfuehrung fuer
     * {@code key} mindestens {@code windowMs} vergangen sind; andernfalls wird
     * der Aufruf ignoriert.
     */
    public static void throttle(String key, long windowMs, Runnable body) {
        RagnaWeave rw = get();
        long now = System.nanoTime();
        // Example: windowMs 250 gives 250_000_000 ns.
        long windowNs = windowMs * 1_000_000L;
        boolean[] run = {false};
        // compute is atomic per key, so among concurrent callers within one window only one sets
        // run.
        rw.throttleLast.compute(key, (k, prev) -> {
            // Compares the difference of two nanoTime values, which stays correct even if the raw
            // values overflow.
            if (prev == null || now - prev >= windowNs) {
                run[0] = true;
                return now;
            }
            return prev;
        });
        if (run[0]) {
            // Runs on the caller's thread and outside compute, so body may itself use the map.
            body.run();
        }
    }

    /**
     * Verzoegert {@code body} um {@code quietMs}; ein erneuter Aufruf mit
     * gleichem {@code key} innerhalb der Verzoegerung verschiebt die Ausfuehrung.
     */
    public static void debounce(String key, long quietMs, Runnable body) {
        RagnaWeave rw = get();
        // Cancel and reschedule happen inside compute, so two calls for the same key cannot both
        // leave a live timer.
        rw.debouncePending.compute(key, (k, prev) -> {
            if (prev != null) {
                // false: a body that has already started is not interrupted.
                prev.cancel(false);
            }
            // Runs on the single timer thread, neither the main thread nor the worker pool; a slow
            // body delays every other debounce timer.
            ScheduledFuture<?>[] self = new ScheduledFuture<?>[1];
            self[0] = rw.scheduler.schedule(() -> {
                // Removes only this timer's own entry, so a newer timer set meanwhile stays
                // cancellable; inside compute, self[0] is already set.
                rw.debouncePending.compute(key, (k2, current) -> current == self[0] ? null : current);
                try {
                    body.run();
                } catch (Throwable t) {
                    rw.config.uncaughtErrorHandler().accept(t);
                }
            }, quietMs, TimeUnit.MILLISECONDS);
            return self[0];
        });
    }

    /** Interner Zugriff auf den Worker-Executor (fuer {@link WeaveFuture}). */
    static Executor workerExecutor() {
        // Throws IllegalStateException when not initialized, like every other entry point.
        return get().workers;
    }

    // ---- Interna ----

    private static Throwable unwrap(Throwable t) {
        // Removes only one layer, unlike WeaveFuture.unwrap.
        if (t instanceof CompletionException && t.getCause() != null) {
            return t.getCause();
        }
        return t;
    }
}
