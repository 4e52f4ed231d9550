package net.jaltevan.ragnaweave.paper;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import net.jaltevan.ragnaweave.MainThreadDispatcher;

/**
 * MainThreadDispatcher that routes tasks through the Bukkit scheduler of a Paper server.
 */
public final class PaperServerDispatcher implements MainThreadDispatcher {

    private final Plugin plugin;

    public PaperServerDispatcher(Plugin plugin) {
        // The plugin owns every scheduled task; a null plugin fails here rather than on the first
        // dispatched task.
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    @Override
    public void executeOnMain(Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }

    @Override
    public boolean isMainThread() {
        return Bukkit.isPrimaryThread();
    }
}
