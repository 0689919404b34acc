// Stand-in for Minecraft 1.20.1 (net.minecraft.world): plain replacement written from the mod's calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    /** getContainerSize */ int m_6643_();
    /** getItem */ ItemStack m_8020_(int slot);
    /** setItem */ void m_6836_(int slot, ItemStack stack);
    /** setChanged */ void m_6596_();

    /** getMaxStackSize */
    default int m_6893_() { return 64; }

    /** removeItem: splits up to count off the slot */
    default ItemStack m_7407_(int slot, int count) {
        ItemStack stack = m_8020_(slot);
        if (stack.m_41619_() || count <= 0) return ItemStack.f_41583_;
        ItemStack taken = stack.split(count);
        m_6836_(slot, stack.m_41619_() ? ItemStack.f_41583_ : stack);
        return taken;
    }
}
