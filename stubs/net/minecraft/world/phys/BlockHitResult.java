// Stand-in for Minecraft 1.20.1 (net.minecraft.world.phys): plain replacement written from the mod's calls.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

public class BlockHitResult extends HitResult {
    private final BlockPos pos;
    private final boolean miss;

    public BlockHitResult(BlockPos pos, boolean miss) {
        this.pos = pos;
        this.miss = miss;
    }

    /** getBlockPos */
    public BlockPos m_82425_() { return pos; }

    @Override public Type m_6662_() { return miss ? Type.MISS : Type.BLOCK; }
}
