package net.minecraft.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Minecraft's server, not the real one: only the members the RagnaWeave adapters
 * call, with the signatures they compile against. One daemon thread named "Server thread" runs
 * the executed tasks in order, as the server's main thread would.
 */
public class MinecraftServer {

    private volatile Thread serverThread;

    private final ExecutorService queue = Executors.newSingleThreadExecutor(runnable -> {
        Thread t = new Thread(runnable, "Server thread");
        t.setDaemon(true);
        serverThread = t;
        return t;
    });

    /** Queues the task for the server thread. */
    public void execute(Runnable task) {
        queue.execute(task);
    }

    /** True on the server thread alone (the name NeoForge's mappings use). */
    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** The same check under the name Fabric's intermediary mappings give it. */
    public boolean method_18854() {
        return isSameThread();
    }
}
