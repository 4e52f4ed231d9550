/*
 * Adapts a MinecraftServer to MainThreadDispatcher by handing tasks to the server's execute queue
 * and asking the server whether the caller is on its thread.
 */
package net.jaltevan.ragnaweave.neoforge;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.jaltevan.ragnaweave.MainThreadDispatcher;

/**
 * MainThreadDispatcher that routes tasks through the Minecraft server's task queue.
 */
public final class NeoForgeServerDispatcher implements MainThreadDispatcher {

    private final MinecraftServer server;

    public NeoForgeServerDispatcher(MinecraftServer server) {
        // Null is rejected here, so both methods can call server without a check.
        this.server = Objects.requireNonNull(server, "server");
    }

    @Override
    public void executeOnMain(Runnable task) {
        server.execute(task);
    }

    @Override
    public boolean isMainThread() {
        return server.isSameThread();
    }
}
