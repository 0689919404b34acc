/*
 * Keeps one armor-stand hologram above an auction house block and tracks it by UUID. spawnHologram
 * creates the stand only on the server side, and only when the tracked entity is gone.
 * removeHologram discards the stand. The UUID is saved and loaded under "HologramUUID" in the
 * block's tag, so the link survives a save.
 */
package com.welrolin.block.entity;

import com.welrolin.registry.AHModRegistry;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class AuctionHouseBlockEntity extends BlockEntity {
    private UUID hologramUuid;

    public AuctionHouseBlockEntity(BlockPos pos, BlockState state) {
        super(AHModRegistry.AUCTION_HOUSE_ENTITY.get(), pos, state);
    }

    public void spawnHologram() {
        if (this.f_58857_ == null || this.f_58857_.f_46443_) return; // server-side only
        ServerLevel serverLevel = (ServerLevel) this.f_58857_;

        // The call ends early if the stored UUID still resolves to an entity that passes m_6084_,
        // so repeated calls do not stack stands. A missing entity, or one that fails the check,
        // falls through and a new stand replaces the link.
        if (hologramUuid != null) {
            Entity existing = serverLevel.m_8791_(hologramUuid);
            if (existing != null && existing.m_6084_()) return; // Already exists
        }

        // Adding 0.5 centres the stand on the block column, so block (10, 64, -3) gives (10.5,
        // 64.9, -2.5).
        double x = this.f_58858_.m_123341_() + 0.5;
        // Slightly below the top of the block
        double y = this.f_58858_.m_123342_() + 0.9;
        double z = this.f_58858_.m_123343_() + 0.5;

        ArmorStand armorStand = new ArmorStand(serverLevel, x, y, z);
        armorStand.m_6593_(Component.m_237115_("welrolin.hologram.auction_house"));
        armorStand.m_20340_(true);
        armorStand.m_6842_(true);
        armorStand.m_20242_(true); // No gravity
        setArmorStandFlag(armorStand, 4, true); // ShowArms
        setArmorStandFlag(armorStand, 16, true); // Marker

        // hologramUuid changes only when m_7967_ returns true, so a rejected spawn keeps the old
        // value and the next call tries again.
        if (serverLevel.m_7967_(armorStand)) {
            this.hologramUuid = armorStand.m_20148_();
            this.m_6596_();
        }
    }

    /**
     * Reads the whole byte under f_31524_, sets or clears one bit and writes the byte back, so the
     * other bits survive: starting from 0, flag 4 and then flag 16 give 4 and then 20.
     */
    private void setArmorStandFlag(ArmorStand stand, int flag, boolean val) {
        byte b = stand.m_20088_().m_135370_(ArmorStand.f_31524_);
        if (val) b |= flag;
        else b &= ~flag;
        stand.m_20088_().m_135381_(ArmorStand.f_31524_, b);
    }

    public void removeHologram() {
        if (this.f_58857_ == null || this.f_58857_.f_46443_) return;
        if (hologramUuid == null) return;
        ServerLevel serverLevel = (ServerLevel) this.f_58857_;
        Entity entity = serverLevel.m_8791_(hologramUuid);
        if (entity != null) {
            entity.m_146870_();
        }
        // Cleared even when no entity was found, so a stale UUID never blocks a later
        // spawnHologram.
        hologramUuid = null;
        this.m_6596_();
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128403_("HologramUUID")) {
            hologramUuid = tag.m_128342_("HologramUUID");
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (hologramUuid != null) {
            tag.m_128362_("HologramUUID", hologramUuid);
        }
    }
}
