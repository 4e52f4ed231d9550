/*
 * Static entry points that start RagnaWeave on a Fabric server by wrapping it in a
 * FabricServerDispatcher, and stop it again through RagnaWeave.shutdown.
 */
package net.jaltevan.ragnaweave.fabric;

import net.minecraft.server.MinecraftServer;
import net.jaltevan.ragnaweave.RagnaWeave;
import net.jaltevan.ragnaweave.WeaveConfig;

/**
 * Fabric wiring helper.
 */
public final class RagnaWeaveFabric {
    private RagnaWeaveFabric() {}

    /** Initialize with default config. */
    public static void enable(MinecraftServer server) {
        // Delegates to the two-argument overload with WeaveConfig.defaults(), so both paths share
        // one initialization.
        enable(server, WeaveConfig.defaults());
    }

    public static void enable(MinecraftServer server, WeaveConfig config) {
        RagnaWeave.init(new FabricServerDispatcher(server), config);
    }

    /** Shut down. */
    public static void disable() {
        RagnaWeave.shutdown();
    }
}
