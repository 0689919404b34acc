// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.state.properties): plain replacement written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;

/** A named block state property with its allowed values. */
public abstract class Property<T extends Comparable<T>> {
    /**
     * Without equals, properties match only by object here, unlike the game, which compares them
     * by name.
     */
    private final String name;

    protected Property(String name) { this.name = name; }

    public String getName() { return name; }

    public abstract Collection<T> getPossibleValues();

    @Override public String toString() { return name; }
}
