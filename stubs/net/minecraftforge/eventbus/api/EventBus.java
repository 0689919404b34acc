// Stand-in for Minecraft Forge (net.minecraftforge.eventbus): plain replacement written from the mod's calls.
package net.minecraftforge.eventbus.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A mod event bus. Forge works out each listener's event type from its generic signature; the stand-in
 * offers each event to every listener and skips the ones whose parameter type does not accept it.
 */
public class EventBus implements IEventBus {
    private final List<Consumer<Event>> listeners = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) { listeners.add((Consumer<Event>) listener); }

    @Override
    public void post(Event event) {
        for (Consumer<Event> l : listeners) {
            try {
                l.accept(event);
            } catch (ClassCastException e) {
                if (!e.getStackTrace()[0].getClassName().equals(l.getClass().getName())) throw e;
            }
        }
    }
}
