// Stand-in for Minecraft 1.20.1 (net.minecraft.resources): plain replacement written from the mod's calls.
package net.minecraft.resources;

/** Names a registry (or an entry in one). */
public class ResourceKey<T> {
    private final ResourceLocation location;

    public ResourceKey(ResourceLocation location) { this.location = location; }

    public ResourceLocation location() { return location; }

    /**
     * The game also prints the registry name before the location.
     */
    @Override public String toString() { return "ResourceKey[" + location + "]"; }
}
