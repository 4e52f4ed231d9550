package org.bukkit.scheduler;

/** Stand-in for the Bukkit/Paper handle of a scheduled task, not the real one. */
public interface BukkitTask {
}
