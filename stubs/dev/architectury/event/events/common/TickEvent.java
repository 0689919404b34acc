// Stand-in for Architectury API (dev.architectury.event.events.common): plain replacement written from the mod's calls.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import net.minecraft.server.MinecraftServer;

public interface TickEvent {
    Event<Server> SERVER_POST = new Event<>();

    @FunctionalInterface
    interface Server {
        void tick(MinecraftServer server);
    }
}
