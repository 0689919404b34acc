// Stand-in for Minecraft Forge (net.minecraftforge.fml.event.lifecycle): plain replacement written from the mod's calls.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import net.minecraftforge.eventbus.api.Event;

public class FMLClientSetupEvent extends Event {
    /** Work for the main thread; the stand-in loader is single-threaded, so it runs at once. */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        // Forge defers this work until later.
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
