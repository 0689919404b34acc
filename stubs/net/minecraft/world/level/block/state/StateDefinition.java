// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.state): plain replacement written from the mod's calls.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.state.properties.Property;

/** The properties a block has; any() is the state with each property at its first value. */
public class StateDefinition<O, S> {
    private final List<Property<?>> properties;
    private final BlockState any;

    private StateDefinition(Object owner, List<Property<?>> properties) {
        this.properties = properties;
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : properties) values.put(p, p.getPossibleValues().iterator().next());
        this.any = new BlockState((net.minecraft.world.level.block.Block) owner, values);
    }

    /** any */
    @SuppressWarnings("unchecked")
    public S m_61090_() { return (S) any; }

    public List<Property<?>> getProperties() { return properties; }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) { this.owner = owner; }

        /** add */
        public Builder<O, S> m_61104_(Property<?>... props) {
            for (Property<?> p : props) {
                // Matches by object here, whereas the game rejects a repeated name, a badly formed
                // name and a property with fewer than two values.
                if (properties.contains(p)) throw new IllegalArgumentException("Duplicate property " + p);
                properties.add(p);
            }
            return this;
        }

        public StateDefinition<O, S> create() { return new StateDefinition<>(owner, properties); }
    }
}
