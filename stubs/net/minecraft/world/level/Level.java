// Stand-in for Minecraft 1.20.1 (net.minecraft.world.level): plain replacement written from the mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;

/** A block world: block states by position, the block entities of entity blocks and their tickers. */
public abstract class Level {
    /** isClientSide */
    public final boolean f_46443_;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockEntityTicker<BlockEntity>> tickers = new LinkedHashMap<>();
    /** Where the world reports block and entity changes (the launcher prints them). */
    public Consumer<String> log = s -> { };

    protected Level(boolean clientSide) { this.f_46443_ = clientSide; }

    /** getBlockState; unset positions hold air */
    public BlockState m_8055_(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.f_50016_.m_49966_()); }

    /** getBlockEntity */
    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }

    /** setBlock: the old block's onRemove, the new one's onPlace, then the block entity of an entity block. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        BlockState old = m_8055_(pos);
        if (old.equals(state)) return false;
        if (state.m_60734_() == Blocks.f_50016_) blocks.remove(pos); else blocks.put(pos, state);
        if (!f_46443_) {
            old.m_60734_().m_6810_(old, this, pos, state, false);
            state.m_60734_().m_6807_(state, this, pos, old, false);
        }
        // The ticker is looked up only when the block entity is made, unlike the game, which looks
        // it up again on each state change.
        if (state.m_60734_() instanceof EntityBlock entityBlock && !blockEntities.containsKey(pos)) {
            BlockEntity be = entityBlock.m_142194_(pos, state);
            if (be != null) {
                be.m_142339_(this);
                blockEntities.put(pos, be);
                BlockEntityTicker ticker = entityBlock.m_142354_(this, state, (net.minecraft.world.level.block.entity.BlockEntityType) be.getType());
                if (ticker != null) tickers.put(pos, ticker);
            }
        }
        log.accept("block " + pos + " is now " + BuiltInRegistries.BLOCK.m_7981_(state.m_60734_()) + describe(state));
        return true;
    }

    private static String describe(BlockState state) {
        String s = state.toString();
        int space = s.indexOf(' ');
        return space < 0 ? "" : " [" + s.substring(space + 1) + "]";
    }

    /** destroyBlock: replaces the block with air; the stand-in drops no items. */
    public boolean m_46961_(BlockPos pos, boolean dropBlock) {
        if (m_8055_(pos).m_60734_() == Blocks.f_50016_) return false;
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    public void removeBlockEntity(BlockPos pos) {
        blockEntities.remove(pos);
        tickers.remove(pos);
    }

    /** Runs every block entity ticker once. */
    public void tickBlockEntities() {
        for (Map.Entry<BlockPos, BlockEntityTicker<BlockEntity>> e : new ArrayList<>(tickers.entrySet())) {
            BlockEntity be = blockEntities.get(e.getKey());
            if (be != null) e.getValue().m_155252_(this, e.getKey(), m_8055_(e.getKey()), be);
        }
    }
}
