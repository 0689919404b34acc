// Stand-in for Minecraft Forge (net.minecraftforge.fml.loading): plain replacement written from the mod's calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/**
 * Forge detects dist at launch.
 */
public class FMLEnvironment {
    /** The stand-in is a client with its integrated server. */
    public static final Dist dist = Dist.CLIENT;
}
