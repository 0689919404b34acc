// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level.block.entity): plain replacement written from the mod's calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockEntityType<?> type;
    /** level */ protected Level f_58857_;
    /** worldPosition */ protected final BlockPos f_58858_;
    private BlockState blockState;
    private boolean changed;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        if (!type.m_155262_(state)) throw new IllegalStateException("Invalid block entity state for " + state);
        this.type = type;
        this.f_58858_ = pos;
        this.blockState = state;
    }

    public BlockEntityType<?> getType() { return type; }

    /** setLevel */
    public void m_142339_(Level level) { this.f_58857_ = level; }

    /** getBlockPos */
    public BlockPos m_58899_() { return f_58858_; }

    /** setChanged */
    public void m_6596_() { this.changed = true; }

    /**
     * The stub keeps this flag, whereas the game's setChanged marks the chunk for saving and keeps
     * no flag to read back.
     */
    public boolean isChanged() { return changed; }

    /** load */
    public void m_142466_(CompoundTag tag) {
    }

    /** saveAdditional */
    protected void m_183515_(CompoundTag tag) {
    }

    /** saveWithoutMetadata: what the chunk stores for this block entity. */
    public CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }
}
