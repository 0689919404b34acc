// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.decoration): plain replacement written from the mod's calls.
package net.minecraft.world.entity.decoration;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    /** DATA_CLIENT_FLAGS: small, arms, no base plate, marker bits */
    public static final EntityDataAccessor<Byte> f_31524_ = new EntityDataAccessor<>(15);

    public ArmorStand(Level level, double x, double y, double z) {
        super(level);
        this.m_20088_().m_135372_(f_31524_, (byte) 0);
        this.m_6021_(x, y, z);
    }

    @Override public String describe() {
        return super.describe() + " flags=" + m_20088_().m_135370_(f_31524_);
    }
}
