package net.jaltevan.ragnaweave;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * RagnaWeave-Aufgabe: ein Handle auf ein Ergebnis von T, das asynchron
 * berechnet wird und - anders als ein normaler {@link CompletableFuture} -
 * aus jedem Thread sicher auf dem Hauptthread weiterverarbeitet werden kann.
 *
 * <p>Asynchrone Folgeschritte laufen auf dem RagnaWeave-Worker-Pool,
 * nicht auf dem {@link java.util.concurrent.ForkJoinPool}.
 */
public final class WeaveFuture<T> {

    private final CompletableFuture<T> delegate;
    private final MainThreadDispatcher dispatcher;

    /**
     * Package-private: instances come only from RagnaWeave or from chaining on another
     * WeaveFuture.
     */
    WeaveFuture(CompletableFuture<T> delegate, MainThreadDispatcher dispatcher) {
        this.delegate = delegate;
        this.dispatcher = dispatcher;
    }

    /**
     * Fuehrt {@code action} mit dem Ergebnis auf dem Hauptthread aus.
     * Der zurueckgegebene Future endet erst, wenn die Aktion
     * ausgefuehrt wurde.
     */
    public WeaveFuture<Void> thenOnMain(Consumer<? super T> action) {
        Objects.requireNonNull(action, "action");
        CompletableFuture<Void> next = new CompletableFuture<>();
        // On failure the action never runs and the main thread is not used; next fails with the
        // unwrapped cause.
        delegate.whenComplete((value, error) -> {
            if (error != null) {
                next.completeExceptionally(unwrap(error));
                return;
            }
            // Called from whichever thread completed delegate: a worker, the timer thread or the
            // main thread itself.
            dispatcher.executeOnMain(() -> {
                try {
                    action.accept(value);
                    next.complete(null);
                } catch (Throwable t) {
                    next.completeExceptionally(t);
                }
            });
        });
        return new WeaveFuture<>(next, dispatcher);
    }

    /**
     * Wandelt das Ergebnis weiter - auf dem Worker-Pool.
     */
    public <R> WeaveFuture<R> thenApplyAsync(Function<? super T, ? extends R> fn) {
        Objects.requireNonNull(fn, "fn");
        // workerExecutor is looked up now, so chaining while not initialized throws
        // IllegalStateException right away.
        return new WeaveFuture<>(delegate.thenApplyAsync(fn, RagnaWeave.workerExecutor()), dispatcher);
    }

    /**
     * Konsumiert einen aufgetretenen Fehler auf dem Hauptthread und gibt
     * ihn anschliessend weiter.
     */
    public WeaveFuture<T> exceptionallyOnMain(Consumer<? super Throwable> handler) {
        Objects.requireNonNull(handler, "handler");
        CompletableFuture<T> next = new CompletableFuture<>();
        delegate.whenComplete((value, error) -> {
            // Success passes through unchanged, without using the main thread.
            if (error == null) {
                next.complete(value);
                return;
            }
            Throwable cause = unwrap(error);
            dispatcher.executeOnMain(() -> {
                try {
                    handler.accept(cause);
                } finally {
                    next.completeExceptionally(cause);
                }
            });
        });
        return new WeaveFuture<>(next, dispatcher);
    }

    /** Zugang zum zugrundeliegenden {@link CompletableFuture}. */
    public CompletableFuture<T> toCompletableFuture() {
        return delegate;
    }

    private static Throwable unwrap(Throwable t) {
        // Removes all nested CompletionException layers; the self-cause check keeps the loop from
        // spinning forever.
        while (t instanceof CompletionException && t.getCause() != null
                && t.getCause() != t) {
            t = t.getCause();
        }
        return t;
    }
}
