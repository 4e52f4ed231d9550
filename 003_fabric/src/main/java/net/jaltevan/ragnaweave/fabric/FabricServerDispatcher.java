/*
 * Adapts a MinecraftServer to MainThreadDispatcher by forwarding tasks to the server's execute
 * method and thread checks to the server.
 */
package net.jaltevan.ragnaweave.fabric;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.jaltevan.ragnaweave.MainThreadDispatcher;

public final class FabricServerDispatcher implements MainThreadDispatcher {

    private final MinecraftServer server;

    public FabricServerDispatcher(MinecraftServer server) {
        // A null server fails here, at construction, instead of on the first task.
        this.server = Objects.requireNonNull(server, "server");
    }

    @Override
    public void executeOnMain(Runnable task) {
        server.execute(task);
    }

    @Override
    public boolean isMainThread() {
        return server.method_18854();
    }
}
