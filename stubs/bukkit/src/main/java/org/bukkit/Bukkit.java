package org.bukkit;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Stand-in for the Bukkit/Paper server API, not the real one: only the members the RagnaWeave
 * Paper adapter calls. One daemon thread named "Server thread" plays the server's primary thread
 * and runs the scheduled tasks in order.
 */
public final class Bukkit {

    private static volatile Thread primaryThread;

    private static final ExecutorService SERVER = Executors.newSingleThreadExecutor(runnable -> {
        Thread t = new Thread(runnable, "Server thread");
        t.setDaemon(true);
        primaryThread = t;
        return t;
    });

    private static final BukkitScheduler SCHEDULER = (plugin, task) -> {
        SERVER.execute(task);
        return new BukkitTask() {};
    };

    private Bukkit() {}

    public static BukkitScheduler getScheduler() {
        return SCHEDULER;
    }

    /** True on the server thread alone. */
    public static boolean isPrimaryThread() {
        return Thread.currentThread() == primaryThread;
    }
}
