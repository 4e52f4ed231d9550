/*
 * Holds the settings RagnaWeave reads when it builds its worker pool and timer thread and when it
 * reports errors and slow runs. A Builder starts from default values, rejects invalid input in
 * each setter, and build() copies its current values into a new config, so later builder calls
 * leave configs already built unchanged.
 */
package net.jaltevan.ragnaweave;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Unveraenderliche Konfiguration von {@link RagnaWeave}.
 *
 * <p>Erzeugung ueber {@link #builder()} oder {@link #defaults()}.
 */
public final class WeaveConfig {

    private final int workerThreads;
    private final String threadNamePrefix;
    private final Consumer<Throwable> uncaughtErrorHandler;
    private final Consumer<String> logger;

    /**
     * Fields are copied once here, so a built config never changes.
     */
    private WeaveConfig(Builder b) {
        this.workerThreads = b.workerThreads;
        this.threadNamePrefix = b.threadNamePrefix;
        this.uncaughtErrorHandler = b.uncaughtErrorHandler;
        this.logger = b.logger;
    }

    /** Anzahl der Worker-Threads. */
    public int workerThreads() {
        return workerThreads;
    }

    /** Namens-Praefix der Worker-Threads. */
    public String threadNamePrefix() {
        return threadNamePrefix;
    }

    /**
     * Handler, der nicht abgefangene Fehler aus Worker-Tasks bekommt.
     * Standard: gibt den Fehler auf {@code System.err} aus.
     */
    public Consumer<Throwable> uncaughtErrorHandler() {
        return uncaughtErrorHandler;
    }

    /** Logger fuer Hinweise wie Warnschwellen-Treffer. */
    public Consumer<String> logger() {
        return logger;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Konfiguration mit Standardwerten. */
    public static WeaveConfig defaults() {
        return builder().build();
    }

    public static final class Builder {
        /**
         * Default is half the available processors, but at least 2; for example, 8 processors give
         * 4 and 3 processors give max(2, 1) = 2.
         */
        private int workerThreads = Math.max(2, Runtime.getRuntime().availableProcessors() / 2);
        /**
         * RagnaWeave appends "-1", "-2" and so on to name its workers, and uses this prefix plus
         * "-timer" for the scheduler thread.
         */
        private String threadNamePrefix = "ragnaweave-worker";
        private Consumer<Throwable> uncaughtErrorHandler =
                t -> System.err.println("[RagnaWeave] Unbehandelter Fehler in Worker-Task: " + t);
        private Consumer<String> logger = System.out::println;

        /** @param workerThreads Anzahl der Worker-Threads (mind. 1) */
        public Builder workerThreads(int workerThreads) {
            // Zero or a negative count is rejected because RagnaWeave passes this value straight
            // to a fixed thread pool.
            if (workerThreads < 1) {
                throw new IllegalArgumentException("workerThreads muss >= 1 sein");
            }
            this.workerThreads = workerThreads;
            return this;
        }

        public Builder threadNamePrefix(String prefix) {
            // Null is refused here, so build() never carries a null prefix, handler or logger.
            this.threadNamePrefix = Objects.requireNonNull(prefix, "prefix");
            return this;
        }

        public Builder uncaughtErrorHandler(Consumer<Throwable> handler) {
            this.uncaughtErrorHandler = Objects.requireNonNull(handler, "handler");
            return this;
        }

        public Builder logger(Consumer<String> logger) {
            this.logger = Objects.requireNonNull(logger, "logger");
            return this;
        }

        public WeaveConfig build() {
            return new WeaveConfig(this);
        }
    }
}
