// Stand-in for Architectury API (dev.architectury.event): plain replacement written from the mod's calls.
package dev.architectury.event;

import java.util.ArrayList;
import java.util.List;

/** A list of listeners; the host (here the stand-in server and launcher) calls them. */
public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();

    public void register(T listener) { listeners.add(listener); }

    public List<T> listeners() { return new ArrayList<>(listeners); }
}
