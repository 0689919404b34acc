// Stand-in for Minecraft 1.20.1 (net.minecraft.core): plain replacement written from the mod's calls.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

/** Id-to-value table. */
public interface Registry<T> extends Iterable<T> {
    /** getKey */
    ResourceLocation m_7981_(T value);
    /** get */
    T m_7745_(ResourceLocation id);
    /** Adds an entry; a second entry under the same id is refused as in the game. */
    <V extends T> V register(ResourceLocation id, V value);
    boolean containsKey(ResourceLocation id);
}
