// Stand-in for Minecraft 1.20.1 (net.minecraft.network.syncher): plain replacement written from the mod's calls.
package net.minecraft.network.syncher;

/** The key of one synced entity value. */
public class EntityDataAccessor<T> {
    /**
     * Compared by identity here; the game compares accessors by id.
     */
    private final int id;

    public EntityDataAccessor(int id) { this.id = id; }

    public int getId() { return id; }
}
