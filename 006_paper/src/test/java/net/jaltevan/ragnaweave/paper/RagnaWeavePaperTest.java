/*
 * Checks that RagnaWeavePaper.enable, given a bare Plugin, routes onMain tasks to "Server thread",
 * where isMainThread is true, while the test thread reports false. disable then leaves RagnaWeave
 * uninitialized.
 */
package net.jaltevan.ragnaweave.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.jaltevan.ragnaweave.RagnaWeave;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

class RagnaWeavePaperTest {

    @Test
    void bindsTheMainThreadToTheServerThread() throws Exception {
        RagnaWeavePaper.enable(new Plugin() {});
        CompletableFuture<String> ran = new CompletableFuture<>();
        RagnaWeave.onMain(() -> ran.complete(Thread.currentThread().getName() + " " + RagnaWeave.isMainThread()));
        assertEquals("Server thread true", ran.get(5, TimeUnit.SECONDS));
        assertFalse(RagnaWeave.isMainThread());
        RagnaWeavePaper.disable();
        assertFalse(RagnaWeave.isInitialized());
    }
}
