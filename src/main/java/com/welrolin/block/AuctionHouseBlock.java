/*
 * Defines the placeable auction-house block. It keeps a horizontal FACING property that starts at
 * NORTH and creates an AuctionHouseBlockEntity for its position. On the server side it ticks that
 * entity so spawnHologram runs every tick. Using the block opens AuctionHouseMenu for a server
 * player, and replacing it with a different block calls removeHologram on the entity before the
 * parent's removal logic runs.
 */
package com.welrolin.block;

import com.welrolin.block.entity.AuctionHouseBlockEntity;
import com.welrolin.inventory.AuctionHouseMenu;
import com.welrolin.registry.AHModRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The block admins place with create-auction-house: it carries the hologram's block entity and opens
 * the auction house for whoever uses it.
 */
public class AuctionHouseBlock extends Block implements EntityBlock {
    /**
     * Built on the horizontal plane, so the block can face only the four horizontal directions.
     */
    public static final DirectionProperty FACING = DirectionProperty.m_61546_("facing", Direction.Plane.HORIZONTAL);

    public AuctionHouseBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new AuctionHouseBlockEntity(pos, state);
    }

    /**
     * The hologram is kept by a server-side ticker; spawnHologram returns at once while its stand is
     * alive.
     */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker is returned when level.f_46443_ is set or when the type is not the registered
        // auction-house entity type. The type check is what makes the cast inside the lambda hold.
        if (level.f_46443_ || type != AHModRegistry.AUCTION_HOUSE_ENTITY.get()) return null;
        return (lvl, pos, blockState, blockEntity) -> ((AuctionHouseBlockEntity) blockEntity).spawnHologram();
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Only a ServerPlayer, on a level where f_46443_ is false, gets the menu. The result
        // handed back depends on level.f_46443_ alone.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            AuctionHouseMenu.open(serverPlayer);
        }
        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // The hologram is dropped only when newState's block fails the check against state and the
        // entity at pos is still an AuctionHouseBlockEntity. super runs afterwards in every case,
        // so the entity is read before the parent's removal.
        if (!state.m_60713_(newState.m_60734_()) && level.m_7702_(pos) instanceof AuctionHouseBlockEntity blockEntity) {
            blockEntity.removeHologram();
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }
}
