// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.player): plain replacement written from the mod's calls.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** 36 main slots (0-8 the hotbar), 4 armour slots and the off hand: 41 in all, as in the game. */
public class Inventory implements Container {
    /** player */
    public final Player f_35978_;
    private final NonNullList<ItemStack> items = NonNullList.m_122780_(41, ItemStack.f_41583_);
    /** selected hotbar slot */
    public int f_35977_ = 0;

    public Inventory(Player player) { this.f_35978_ = player; }

    @Override public int m_6643_() { return items.size(); }
    @Override public ItemStack m_8020_(int slot) { return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_; }
    @Override public void m_6836_(int slot, ItemStack stack) { items.set(slot, stack); }
    @Override public void m_6596_() { }

    /** add: merges into matching stacks, then empty main slots; the stack keeps what did not fit. */
    public boolean m_36054_(ItemStack stack) {
        // The game tries the selected and off-hand slots first; here main slots 0-35 go in order.
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int i = 0; i < 36 && !stack.m_41619_(); i++) {
                ItemStack here = items.get(i);
                if (pass == 0 && !here.m_41619_() && ItemStack.m_150942_(here, stack)) {
                    int move = Math.min(stack.m_41613_(), here.m_41741_() - here.m_41613_());
                    if (move > 0) { here.m_41769_(move); stack.m_41774_(move); }
                } else if (pass == 1 && here.m_41619_()) {
                    int move = Math.min(stack.m_41613_(), stack.m_41741_());
                    items.set(i, stack.split(move));
                }
            }
        }
        return stack.m_41619_();
    }
}
