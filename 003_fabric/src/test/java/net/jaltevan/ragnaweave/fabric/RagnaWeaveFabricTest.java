/*
 * Checks that RagnaWeaveFabric.enable ties RagnaWeave's main thread to the server's "Server
 * thread": a task sent through onMain reports that name and isMainThread true, while the test
 * thread reports false. disable then leaves RagnaWeave uninitialized.
 */
package net.jaltevan.ragnaweave.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.jaltevan.ragnaweave.RagnaWeave;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;

class RagnaWeaveFabricTest {

    @Test
    void bindsTheMainThreadToTheServerThread() throws Exception {
        RagnaWeaveFabric.enable(new MinecraftServer());
        CompletableFuture<String> ran = new CompletableFuture<>();
        RagnaWeave.onMain(() -> ran.complete(Thread.currentThread().getName() + " " + RagnaWeave.isMainThread()));
        assertEquals("Server thread true", ran.get(5, TimeUnit.SECONDS));
        assertFalse(RagnaWeave.isMainThread());
        RagnaWeaveFabric.disable();
        assertFalse(RagnaWeave.isInitialized());
    }
}
