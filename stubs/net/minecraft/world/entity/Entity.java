// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity): plain replacement written from the mod's calls.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public class Entity {
    protected UUID uuid = UUID.randomUUID();
    private Level level;
    private double x, y, z;
    private float yRot, xRot;
    private Component customName;
    private boolean customNameVisible, invisible, noGravity, removed;
    private final SynchedEntityData entityData = new SynchedEntityData();

    public Entity(Level level) { this.level = level; }

    /** getUUID */ public UUID m_20148_() { return uuid; }
    /** level */ public Level m_9236_() { return level; }
    /** isAlive */ public boolean m_6084_() { return !removed; }
    /** discard */
    public void m_146870_() {
        removed = true;
        if (level instanceof ServerLevel serverLevel) serverLevel.removeEntity(this);
    }
    /** setCustomName */ public void m_6593_(Component name) { this.customName = name; }
    /** getCustomName */ public Component m_7770_() { return customName; }
    /** setCustomNameVisible */ public void m_20340_(boolean visible) { this.customNameVisible = visible; }
    /** setInvisible */ public void m_6842_(boolean invisible) { this.invisible = invisible; }
    /** setNoGravity */ public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }
    public boolean isInvisible() { return invisible; }
    public boolean isNoGravity() { return noGravity; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    /** getEntityData */ public SynchedEntityData m_20088_() { return entityData; }
    /** getScoreboardName */ public String m_6302_() { return uuid.toString(); }
    /** hasPermissions */ public boolean m_20310_(int level) { return false; }
    /** sendSystemMessage */ public void m_213846_(Component message) { }

    /** getServer */
    public MinecraftServer m_20194_() { return level instanceof ServerLevel s ? s.getServer() : null; }

    /** teleportTo */
    public void m_6021_(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    /** setYRot */ public void m_146922_(float yaw) { this.yRot = yaw; }
    /** setXRot */ public void m_146926_(float pitch) { this.xRot = pitch; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    /**
     * Plain entities look from their feet here, while the game takes eye height from each entity
     * type's dimensions.
     */
    protected double eyeHeight() { return 0; }

    /** blockPosition */
    public BlockPos m_20183_() { return BlockPos.containing(x, y, z); }

    /** getDirection: the horizontal way the entity faces */
    public Direction m_6350_() { return Direction.fromYRot(yRot); }

    /** pick: walks the look ray from the eyes and returns the first block within reach (fluids are not modelled). */
    public HitResult m_19907_(double distance, float partialTicks, boolean fluids) {
        double yaw = Math.toRadians(yRot), pitch = Math.toRadians(xRot);
        double dx = -Math.sin(yaw) * Math.cos(pitch), dy = -Math.sin(pitch), dz = Math.cos(yaw) * Math.cos(pitch);
        double ex = x, ey = y + eyeHeight(), ez = z;
        // The ray is sampled every 0.01 blocks and any non-air block counts as a full cube,
        // whereas the game clips against each block's outline shape, so a slab or fence can be hit
        // here where the game's ray would pass by.
        for (double t = 0; t <= distance; t += 0.01) {
            BlockPos pos = BlockPos.containing(ex + dx * t, ey + dy * t, ez + dz * t);
            if (level.m_8055_(pos).m_60734_() != Blocks.f_50016_) return new BlockHitResult(pos, false);
        }
        return new BlockHitResult(BlockPos.containing(ex + dx * distance, ey + dy * distance, ez + dz * distance), true);
    }

    /** A short description for the world log. */
    public String describe() {
        String kind = getClass().getSimpleName();
        String name = customName != null ? " \"" + customName.getString() + "\"" : "";
        return kind + name + String.format(" at %.1f %.1f %.1f", x, y, z);
    }
}
