// Stand-in for the warehouse mod (com.rpgwarehouse.storage): small working replacement written from the auction house mod's calls.
package com.rpgwarehouse.storage.api;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import java.util.UUID;

/** What other mods may do with a player's warehouse: slots by (tab, slot), slot locks and currency. */
public interface IWarehouseAPI {
    /** A copy of the stack in that slot; never null, EMPTY for an empty or unknown slot. */
    ItemStack getItemInSlot(UUID owner, int tab, int slot);

    /** Stores a copy of the stack (EMPTY or null clears the slot). Locks are not checked. */
    void setItemInSlot(UUID owner, int tab, int slot, ItemStack stack);

    boolean isSlotLocked(UUID owner, int tab, int slot);

    void lockSlot(UUID owner, int tab, int slot, String reason);

    void unlockSlot(UUID owner, int tab, int slot);

    /** Value of the group's denomination items in the unlocked slots of all unlocked tabs. */
    long countCurrency(UUID owner, String group);

    /** Takes items worth the amount (change goes back in); false, taking nothing, when short. */
    boolean spendCurrency(UUID owner, String group, long amount);

    /** Puts the amount in as denomination items; false when not all of it fitted. */
    boolean giveCurrency(UUID owner, String group, long amount);

    /** Puts the stack into the player's warehouse; the first slot used (tab * size + slot), or -1 when it does not fit. */
    int depositItemToWarehouse(ServerPlayer player, ItemStack stack);
}
