// Stand-in for Minecraft 1.20.1 (net.minecraft.world.inventory): plain replacement written from the mod's calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A menu: its slots, the carried stack, the game's clicks and the server-to-client slot sync. */
public abstract class AbstractContainerMenu {
    private final MenuType<?> menuType;
    /** containerId */ public final int f_38840_;
    /** slots */ public final NonNullList<Slot> f_38839_ = NonNullList.m_122779_();
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.f_41583_;
    private ItemStack lastCarried = ItemStack.f_41583_;
    private ServerPlayer remote;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    /** getType */
    public MenuType<?> m_6772_() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    /** addSlot */
    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        lastSlots.add(ItemStack.f_41583_);
        return slot;
    }

    /** getCarried */ public ItemStack m_142621_() { return carried; }
    /** setCarried */ public void m_142503_(ItemStack stack) { this.carried = stack; }

    public abstract boolean m_6875_(Player player);
    public abstract ItemStack m_7648_(Player player, int index);

    /** The server player whose client shows this menu (set when the menu is opened). */
    public void setRemote(ServerPlayer player) {
        this.remote = player;
        for (int i = 0; i < lastSlots.size(); i++) lastSlots.set(i, ItemStack.f_41583_);
        lastCarried = ItemStack.f_41583_;
        syncSlots();
    }

    /** broadcastChanges: sends the slots and the carried stack that changed since the last call. */
    public void m_38946_() { syncSlots(); }

    private void syncSlots() {
        if (remote == null) return;
        for (int i = 0; i < f_38839_.size() && i < lastSlots.size(); i++) {
            ItemStack now = f_38839_.get(i).m_7993_();
            if (!ItemStack.m_41728_(lastSlots.get(i), now)) {
                lastSlots.set(i, now.m_41777_());
                remote.sendSlotToClient(f_38840_, i, now.m_41777_());
            }
        }
        if (!ItemStack.m_41728_(lastCarried, carried)) {
            lastCarried = carried.m_41777_();
            remote.sendCarriedToClient(f_38840_, carried.m_41777_());
        }
    }

    /** clicked */
    public void m_150399_(int slotId, int button, ClickType clickType, Player player) {
        // Only QUICK_MOVE and PICKUP are handled; SWAP, CLONE, THROW, QUICK_CRAFT and PICKUP_ALL
        // do nothing here, though the game acts on each of them.
        if (clickType == ClickType.QUICK_MOVE) {
            if (slotId < 0 || slotId >= f_38839_.size()) return;
            Slot slot = f_38839_.get(slotId);
            if (!slot.m_8010_(player)) return;
            for (ItemStack moved = m_7648_(player, slotId); !moved.m_41619_() && ItemStack.m_150942_(slot.m_7993_(), moved); moved = m_7648_(player, slotId)) {
            }
        } else if (clickType == ClickType.PICKUP) {
            // A click outside the window (-999) only clears the carried stack here, whereas the
            // game drops it into the world at the player (a single item on a right click).
            if (slotId == -999) { carried = ItemStack.f_41583_; return; }
            if (slotId < 0 || slotId >= f_38839_.size()) return;
            pickup(f_38839_.get(slotId), button == 0, player);
        }
    }

    private void pickup(Slot slot, boolean all, Player player) {
        ItemStack inSlot = slot.m_7993_();
        if (inSlot.m_41619_()) {
            if (!carried.m_41619_() && slot.m_5857_(carried)) {
                int n = Math.min(all ? carried.m_41613_() : 1, slot.m_5866_(carried));
                slot.m_269060_(carried.split(n));
            }
        } else if (slot.m_8010_(player)) {
            if (carried.m_41619_()) {
                int n = all ? inSlot.m_41613_() : (inSlot.m_41613_() + 1) / 2;
                carried = slot.m_6201_(n);
                if (slot.m_7993_().m_41619_()) slot.m_5852_(ItemStack.f_41583_);
                slot.m_142406_(player, carried);
            } else if (slot.m_5857_(carried)) {
                if (ItemStack.m_150942_(inSlot, carried)) {
                    int n = Math.min(all ? carried.m_41613_() : 1, slot.m_5866_(carried) - inSlot.m_41613_());
                    if (n > 0) {
                        ItemStack grown = inSlot.m_41777_();
                        grown.m_41769_(n);
                        carried.m_41774_(n);
                        slot.m_269060_(grown);
                    }
                } else if (carried.m_41613_() <= slot.m_5866_(carried)) {
                    ItemStack taken = inSlot.m_41777_();
                    slot.m_269060_(carried);
                    carried = taken;
                }
            } else if (ItemStack.m_150942_(inSlot, carried)) {
                int n = Math.min(inSlot.m_41613_(), carried.m_41741_() - carried.m_41613_());
                if (n > 0) {
                    carried.m_41769_(n);
                    slot.m_6201_(n);
                    slot.m_142406_(player, carried);
                }
            }
        }
        if (carried.m_41619_()) carried = ItemStack.f_41583_;
        slot.m_6654_();
    }

    /** moveItemStackTo: merges into matching stacks in the range first, then fills empty slots. */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.m_41619_(); pass++) {
            for (int k = 0; k < end - start && !stack.m_41619_(); k++) {
                Slot slot = f_38839_.get(reverse ? end - 1 - k : start + k);
                ItemStack here = slot.m_7993_();
                if (pass == 0 && !here.m_41619_() && ItemStack.m_150942_(here, stack)) {
                    int n = Math.min(stack.m_41613_(), slot.m_5866_(here) - here.m_41613_());
                    if (n > 0) {
                        ItemStack grown = here.m_41777_();
                        grown.m_41769_(n);
                        stack.m_41774_(n);
                        slot.m_5852_(grown);
                        moved = true;
                    }
                } else if (pass == 1 && here.m_41619_() && slot.m_5857_(stack)) {
                    // Empty slots keep being filled until the stack is used up, whereas the game
                    // fills at most one empty slot per call.
                    slot.m_5852_(stack.split(Math.min(stack.m_41613_(), slot.m_5866_(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** removed: a carried stack goes back into the player's inventory. */
    public void m_6877_(Player player) {
        if (!carried.m_41619_()) {
            // Only add is tried, so anything that does not fit is cleared along with the carried
            // stack instead of being dropped at the player as the game does.
            player.m_150109_().m_36054_(carried);
            carried = ItemStack.f_41583_;
        }
    }
}
