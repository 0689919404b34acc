// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.state.properties): plain replacement written from the mod's calls.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.Direction;

public class DirectionProperty extends Property<Direction> {
    private final List<Direction> values = new ArrayList<>();

    protected DirectionProperty(String name, Predicate<Direction> filter) {
        super(name);
        for (Direction d : Direction.values()) if (filter.test(d)) values.add(d);
    }

    /** create */
    public static DirectionProperty m_61546_(String name, Predicate<Direction> filter) {
        return new DirectionProperty(name, filter);
    }

    /**
     * Returns the live list, whereas the game's values are an immutable set.
     */
    @Override public Collection<Direction> getPossibleValues() { return values; }
}
