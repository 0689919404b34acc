// Stand-in for Minecraft Forge (net.minecraftforge.eventbus.api): plain replacement written from the mod's calls.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> listener);

    /** Hands the event to every listener that takes its type. */
    void post(Event event);
}
