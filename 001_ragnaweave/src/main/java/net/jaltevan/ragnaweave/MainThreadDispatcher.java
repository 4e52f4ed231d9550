package net.jaltevan.ragnaweave;

/**
 * Plattform-Adapter zum Hauptthread.
 *
 * <p>Die RagnaWeave-Kern-Bibliothek ist plattformneutral — der Zugriff auf den
 * Hauptthread erfolgt ausschliesslich ueber diese Schnittstelle, die im
 * jeweiligen Plattform-Adapter implementiert wird.
 */
public interface MainThreadDispatcher {

    /**
     * Fuehrt den angegebenen Task auf dem Hauptthread aus.
     *
     * @param task der auszufuehrende Task
     */
    void executeOnMain(Runnable task);

    /**
     * Prueft, ob der aktuelle Thread der Hauptthread ist.
     *
     * @return {@code true}, wenn der aktuelle Thread der Hauptthread ist
     */
    boolean isMainThread();
}
