package org.bukkit.plugin;

/** Stand-in for the Bukkit/Paper plugin type, not the real one: the owner of scheduled tasks. */
public interface Plugin {
}
