// Stand-in for Minecraft 1.20.1 (net.minecraft.core): plain replacement written from the mod's calls.
package net.minecraft.core;

/** Integer block coordinates. */
public class BlockPos {
    private final int x, y, z;

    public BlockPos(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** getX */ public int m_123341_() { return x; }
    /** getY */ public int m_123342_() { return y; }
    /** getZ */ public int m_123343_() { return z; }

    @Override public boolean equals(Object o) { return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z; }
    @Override public int hashCode() { return (x * 31 + y) * 31 + z; }
    /**
     * The game prints BlockPos{x=1, y=2, z=3}, not 1,2,3.
     */
    @Override public String toString() { return x + "," + y + "," + z; }
}
