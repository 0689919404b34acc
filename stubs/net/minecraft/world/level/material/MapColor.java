// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.material): plain replacement written from the mod's calls.
package net.minecraft.world.level.material;

public class MapColor {
    /** the colour AHModRegistry names (a dark colour; the exact vanilla entry is not known) */
    public static final MapColor f_283927_ = new MapColor(0x191919);

    public final int col;

    private MapColor(int col) { this.col = col; }
}
