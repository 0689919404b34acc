// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity): plain replacement written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(Level level) { super(level); }

    /** getMainHandItem */
    public ItemStack m_21205_() { return ItemStack.f_41583_; }
}
