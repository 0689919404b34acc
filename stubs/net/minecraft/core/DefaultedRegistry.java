// Stand-in for Minecraft 1.20.1 (net.minecraft.core): plain replacement written from the mod's calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

/** A registry that answers unknown ids with its default entry (null when it has none). */
public class DefaultedRegistry<T> implements Registry<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new java.util.IdentityHashMap<>();
    private final ResourceLocation defaultId;

    public DefaultedRegistry(String defaultId) {
        this.defaultId = defaultId == null ? null : new ResourceLocation(defaultId);
    }

    @Override
    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        // Unlike the game, the registry is never frozen, so late registrations are still accepted.
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration: " + id);
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    @Override public ResourceLocation m_7981_(T value) {
        ResourceLocation id = byValue.get(value);
        return id != null ? id : defaultId;
    }

    @Override public T m_7745_(ResourceLocation id) {
        T value = id == null ? null : byId.get(id);
        return value != null || defaultId == null ? value : byId.get(defaultId);
    }

    @Override public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }

    @Override public Iterator<T> iterator() { return byId.values().iterator(); }
}
