package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in for the Bukkit/Paper scheduler, not the real one: only the member the adapter calls. */
public interface BukkitScheduler {

    /** Queues the task for the server thread. */
    BukkitTask runTask(Plugin plugin, Runnable task);
}
