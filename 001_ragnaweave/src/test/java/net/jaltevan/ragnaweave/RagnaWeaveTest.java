/*
 * Tests the RagnaWeave static facade against a single-thread executor whose thread name marks the
 * main thread. Before each test, init installs two workers plus an error handler and a logger that
 * collect into lists. After each test, shutdown runs so that the next init is not refused. Thread
 * checks go by name: worker threads start with "ragnaweave-worker-" and main work runs on
 * "test-main". Every future is awaited through toCompletableFuture with a five-second bound, and a
 * failure is unwrapped from its ExecutionException.
 */
package net.jaltevan.ragnaweave;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RagnaWeaveTest {

    /** Stands in for a server's main thread, as the platform adapters provide one. */
    static final class TestDispatcher implements MainThreadDispatcher {
        /**
         * This single thread plays the main thread, and its name is the only thing isMainThread
         * looks at.
         */
        final ExecutorService main = Executors.newSingleThreadExecutor(r -> new Thread(r, "test-main"));

        @Override
        public void executeOnMain(Runnable task) {
            main.execute(task);
        }

        @Override
        public boolean isMainThread() {
            // The check compares names, not thread identity, so a thread the executor creates to
            // replace one that died still counts as main, because the factory gives it the same
            // name.
            return Thread.currentThread().getName().equals("test-main");
        }
    }

    private final TestDispatcher dispatcher = new TestDispatcher();
    /**
     * Copy-on-write lists are used because the handler and the logger are called from worker
     * threads while the test thread reads the lists.
     */
    private final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    private final List<String> logged = new CopyOnWriteArrayList<>();

    @BeforeEach
    void init() {
        RagnaWeave.init(dispatcher, WeaveConfig.builder().workerThreads(2)
                .uncaughtErrorHandler(uncaught::add).logger(logged::add).build());
    }

    @AfterEach
    void shutdown() {
        RagnaWeave.shutdown();
        // The facade is shut down first; shutdownNow then drops any main-thread tasks still
        // queued.
        dispatcher.main.shutdownNow();
    }

    private static <T> T await(WeaveFuture<T> f) throws Exception {
        // The five-second timeout makes a future that never completes fail the test with a
        // TimeoutException instead of hanging it.
        return f.toCompletableFuture().get(5, TimeUnit.SECONDS);
    }

    private static Throwable failure(WeaveFuture<?> f) {
        // assertThrows returns the ExecutionException, and getCause gives back the throwable the
        // task itself raised.
        return assertThrows(ExecutionException.class, () -> await(f)).getCause();
    }

    @Test
    void lifecycleRefusesSecondInitAndCallsAfterShutdown() {
        assertTrue(RagnaWeave.isInitialized());
        assertThrows(IllegalStateException.class, () -> RagnaWeave.init(dispatcher, WeaveConfig.defaults()));
        RagnaWeave.shutdown();
        assertFalse(RagnaWeave.isInitialized());
        // Once shut down, every facade call is expected to throw, including the read-only
        // isMainThread.
        assertThrows(IllegalStateException.class, () -> RagnaWeave.async(() -> {}));
        assertThrows(IllegalStateException.class, RagnaWeave::isMainThread);
        // Initializing again after a shutdown is allowed; the AfterEach then shuts this instance
        // down.
        RagnaWeave.init(dispatcher, WeaveConfig.defaults());
        assertTrue(RagnaWeave.isInitialized());
    }

    @Test
    void asyncRunsOnWorkerAndReportsFailures() throws Exception {
        String[] thread = new String[1];
        // A one-element array stands in for a variable here, because a lambda can only capture
        // effectively final locals.
        await(RagnaWeave.async(() -> thread[0] = Thread.currentThread().getName()));
        assertTrue(thread[0].startsWith("ragnaweave-worker-"), thread[0]);

        IllegalStateException boom = new IllegalStateException("boom");
        WeaveFuture<Void> failed = RagnaWeave.async(() -> { throw boom; });
        // The failure is expected to come through as the same instance, not wrapped.
        assertSame(boom, failure(failed));
        // The handler runs in whenComplete, which may finish just after the future itself.
        for (int i = 0; i < 100 && uncaught.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(List.of(boom), uncaught);
    }

    @Test
    void supplyAsyncFailureFailsOnlyTheFuture() throws Exception {
        assertEquals(42, await(RagnaWeave.supplyAsync(() -> 42)));
        Exception boom = new Exception("boom");
        // A failing supplyAsync only fails its future; the 50 ms pause gives a late handler call
        // time to show up before the list is checked.
        assertSame(boom, failure(RagnaWeave.supplyAsync(() -> { throw boom; })));
        Thread.sleep(50);
        assertTrue(uncaught.isEmpty());
    }

    @Test
    void flatCallsTakeTheInnerResult() throws Exception {
        // A flat call completes with the inner future's value, not with the future itself.
        assertEquals("inner", await(RagnaWeave.supplyAsyncFlat(() -> RagnaWeave.supplyAsync(() -> "inner"))));
        assertEquals(true, await(RagnaWeave.onMainFlat(
                () -> RagnaWeave.completed(RagnaWeave.isMainThread()))));
        Exception boom = new Exception("boom");
        // A failure of the inner future becomes the failure of the outer one, with the same
        // exception instance.
        assertSame(boom, failure(RagnaWeave.onMainFlat(() -> RagnaWeave.supplyAsync(() -> { throw boom; }))));
        assertSame(boom, failure(RagnaWeave.supplyAsyncFlat(() -> { throw boom; })));
    }

    @Test
    void parallelMapKeepsOrderAndFailsOnAnyFailure() throws Exception {
        List<Integer> in = List.of(5, 1, 4, 2, 3);
        // Results follow input order, not completion order: 5, 1, 4, 2, 3 become 50, 10, 40, 20,
        // 30.
        assertEquals(List.of(50, 10, 40, 20, 30), await(RagnaWeave.parallelMap(in, i -> i * 10)));
        Throwable e = failure(RagnaWeave.parallelMap(in, i -> {
            if (i == 4) {
                throw new IllegalArgumentException("vier");
            }
            return i;
        }));
        assertEquals("vier", e.getMessage());

        Set<Integer> seen = ConcurrentHashMap.newKeySet();
        // parallelForEach gives no order, so only the set of visited elements is compared.
        await(RagnaWeave.parallelForEach(in, seen::add));
        assertEquals(Set.copyOf(in), seen);
    }

    @Test
    void onMainRunsOnTheMainThread() throws Exception {
        assertFalse(RagnaWeave.isMainThread());
        CompletableFuture<Boolean> onMain = new CompletableFuture<>();
        // onMain hands back nothing that is awaited here, so a separate CompletableFuture carries
        // the answer to the test thread.
        RagnaWeave.onMain(() -> onMain.complete(RagnaWeave.isMainThread()));
        assertTrue(onMain.get(5, TimeUnit.SECONDS));
    }

    @Test
    void timedLogsOnlyAtOrOverTheThreshold() {
        RagnaWeave.timed("fast", 1_000, () -> {});
        assertTrue(logged.isEmpty());
        // With a threshold of 0, any run time is at or over the threshold, so exactly one log line
        // is expected and it names the call.
        RagnaWeave.timed("slow", 0, () -> {});
        assertEquals(1, logged.size());
        assertTrue(logged.get(0).contains("slow"), logged.get(0));
    }

    @Test
    void throttleDropsCallsInsideTheWindow() {
        AtomicInteger runs = new AtomicInteger();
        // Throttling is per key: the second call on "k" inside the 10 s window is dropped, while
        // "other" has its own window.
        RagnaWeave.throttle("k", 10_000, runs::incrementAndGet);
        RagnaWeave.throttle("k", 10_000, runs::incrementAndGet);
        assertEquals(1, runs.get());
        RagnaWeave.throttle("other", 10_000, runs::incrementAndGet);
        assertEquals(2, runs.get());
    }

    @Test
    void debounceRunsOnlyTheLastCallOfABurst() throws Exception {
        List<Integer> runs = new CopyOnWriteArrayList<>();
        for (int i = 1; i <= 3; i++) {
            // Each iteration needs its own captured copy of i.
            int n = i;
            RagnaWeave.debounce("k", 100, () -> runs.add(n));
        }
        // All three calls come well within 100 ms of each other; the 400 ms sleep lets the single
        // timer for the last call fire.
        Thread.sleep(400);
        assertEquals(List.of(3), runs);
    }

    @Test
    void futureChainsUseTheRightThreads() throws Exception {
        WeaveFuture<Integer> f = RagnaWeave.supplyAsync(() -> 2);
        String[] threads = new String[2];
        await(f.thenOnMain(v -> threads[0] = Thread.currentThread().getName()));
        assertEquals("test-main", threads[0]);
        // The same future f gets a second continuation, this time run on a worker: 2 × 2 = 4.
        int doubled = await(f.thenApplyAsync(v -> {
            threads[1] = Thread.currentThread().getName();
            return v * 2;
        }));
        assertEquals(4, doubled);
        assertTrue(threads[1].startsWith("ragnaweave-worker-"), threads[1]);

        Exception boom = new Exception("boom");
        CompletableFuture<Object[]> handled = new CompletableFuture<>();
        // The failure skips the thenApplyAsync stage, and exceptionallyOnMain sees the original
        // exception on the main thread. The returned future still fails with that exception.
        WeaveFuture<Integer> failed = RagnaWeave.<Integer>supplyAsync(() -> { throw boom; })
                .thenApplyAsync(v -> v + 1)
                .exceptionallyOnMain(e -> handled.complete(new Object[]{e, RagnaWeave.isMainThread()}));
        assertSame(boom, failure(failed));
        Object[] seen = handled.get(5, TimeUnit.SECONDS);
        assertSame(boom, seen[0]);
        assertEquals(true, seen[1]);
        // A main-thread continuation on a failed future passes the same failure on without running
        // its action.
        assertSame(boom, failure(failed.thenOnMain(v -> {})));
    }

    @Test
    void configRefusesFewerThanOneWorker() {
        // The builder method itself rejects 0, before build is ever called.
        assertThrows(IllegalArgumentException.class, () -> WeaveConfig.builder().workerThreads(0));
    }
}
