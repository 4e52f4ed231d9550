/*
 * Starts RagnaWeave for one server by wrapping it in a NeoForgeServerDispatcher and passing that,
 * with a config, to RagnaWeave.init; disable calls RagnaWeave.shutdown.
 */
package net.jaltevan.ragnaweave.neoforge;

import net.minecraft.server.MinecraftServer;
import net.jaltevan.ragnaweave.RagnaWeave;
import net.jaltevan.ragnaweave.WeaveConfig;

/**
 * Static entry points for enabling and disabling RagnaWeave on a NeoForge server.
 */
public final class RagnaWeaveNeoForge {

    private RagnaWeaveNeoForge() {}

    public static void enable(MinecraftServer server) {
        // With no config given, WeaveConfig.defaults() is used.
        enable(server, WeaveConfig.defaults());
    }

    public static void enable(MinecraftServer server, WeaveConfig config) {
        RagnaWeave.init(new NeoForgeServerDispatcher(server), config);
    }

    public static void disable() {
        RagnaWeave.shutdown();
    }
}
