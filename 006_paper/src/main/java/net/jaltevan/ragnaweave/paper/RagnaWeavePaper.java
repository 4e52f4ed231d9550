package net.jaltevan.ragnaweave.paper;

import org.bukkit.plugin.Plugin;
import net.jaltevan.ragnaweave.RagnaWeave;
import net.jaltevan.ragnaweave.WeaveConfig;

/**
 * Paper wiring helper: a plugin calls {@code enable(this)} in {@code onEnable} and
 * {@code disable()} in {@code onDisable}.
 */
public final class RagnaWeavePaper {

    private RagnaWeavePaper() {}

    /** Initialize with default config. */
    public static void enable(Plugin plugin) {
        enable(plugin, WeaveConfig.defaults());
    }

    public static void enable(Plugin plugin, WeaveConfig config) {
        // A null plugin throws before init runs.
        RagnaWeave.init(new PaperServerDispatcher(plugin), config);
    }

    /** Shut down. */
    public static void disable() {
        RagnaWeave.shutdown();
    }
}
