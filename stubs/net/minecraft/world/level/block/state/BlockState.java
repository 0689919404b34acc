// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.state): plain replacement written from the mod's calls.
package net.minecraft.world.level.block.state;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** A block with a value for each of its properties. */
public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(values);
    }

    /** getBlock */
    public Block m_60734_() { return block; }

    /** is */
    public boolean m_60713_(Block other) { return block == other; }

    /** setValue: refused for a property the block does not declare, as in the game. */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        // A new state is built on each call and compared by value below, whereas the game returns
        // one shared state per combination and compares by identity.
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        return new BlockState(block, copy);
    }

    /** getValue */
    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("No property " + property + " in " + block);
        return (T) values.get(property);
    }

    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }
    @Override public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }

    /**
     * Prints the block, then " name=value" pairs, unlike the game's Block{id}[name=value,...]
     * form.
     */
    @Override public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(block));
        values.forEach((p, v) -> sb.append(' ').append(p).append('=').append(String.valueOf(v).toLowerCase()));
        return sb.toString();
    }
}
