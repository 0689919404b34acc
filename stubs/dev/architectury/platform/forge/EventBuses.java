// Stand-in for Architectury API (dev.architectury.platform.forge): plain replacement written from the mod's calls.
package dev.architectury.platform.forge;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraftforge.eventbus.api.IEventBus;

public final class EventBuses {
    private static final Map<String, IEventBus> BUSES = new HashMap<>();

    public static void registerModEventBus(String modId, IEventBus bus) {
        if (BUSES.containsKey(modId)) {
            throw new IllegalStateException("Can't register event bus for mod '" + modId + "' because it was previously registered!");
        }
        BUSES.put(modId, bus);
    }

    public static Optional<IEventBus> getModEventBus(String modId) { return Optional.ofNullable(BUSES.get(modId)); }
}
