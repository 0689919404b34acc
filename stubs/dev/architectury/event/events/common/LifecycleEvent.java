// Stand-in for Architectury API (dev.architectury.event.events.common): plain replacement written from the mod's calls.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import net.minecraft.server.MinecraftServer;

public interface LifecycleEvent {
    Event<ServerState> SERVER_STARTING = new Event<>();
    Event<ServerState> SERVER_STOPPING = new Event<>();

    @FunctionalInterface
    interface ServerState {
        void stateChanged(MinecraftServer server);
    }
}
