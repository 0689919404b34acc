// Stand-in for Minecraft 1.20.1 (net.minecraft.world.inventory): plain replacement written from the mod's calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** One slot of a menu, showing one slot of a container. */
public class Slot {
    public final Container container;
    private final int slot;
    /** index within the menu */ public int f_40219_;
    /** x */ public final int f_40220_;
    /** y */ public final int f_40221_;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.f_40220_ = x;
        this.f_40221_ = y;
    }

    /** getItem */ public ItemStack m_7993_() { return container.m_8020_(slot); }
    /** hasItem */ public boolean m_6657_() { return !m_7993_().m_41619_(); }
    /** getContainerSlot */ public int m_150661_() { return slot; }
    /** mayPlace */ public boolean m_5857_(ItemStack stack) { return true; }
    /** mayPickup */ public boolean m_8010_(Player player) { return true; }
    /** set */ public void m_5852_(ItemStack stack) { container.m_6836_(slot, stack); m_6654_(); }
    /** setByPlayer */ public void m_269060_(ItemStack stack) { m_5852_(stack); }
    /** setChanged */ public void m_6654_() { container.m_6596_(); }
    /** onTake */ public void m_142406_(Player player, ItemStack stack) { m_6654_(); }
    /** getMaxStackSize for a stack */ public int m_5866_(ItemStack stack) { return Math.min(container.m_6893_(), stack.m_41741_()); }
    /** remove */ public ItemStack m_6201_(int amount) { return container.m_7407_(slot, amount); }
}
