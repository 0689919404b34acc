// Stand-in for the warehouse mod (com.rpgwarehouse.storage): small working replacement written from the auction house mod's calls.
package com.rpgwarehouse.storage;

import com.rpgwarehouse.storage.api.IWarehouseAPI;
import com.rpgwarehouse.storage.config.ModConfig;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The in-memory warehouse: for each player and tab an array of stacks (columns x rows), and the
 * locked slots with their reasons. Only copies of stacks go in and out.
 */
public class WarehouseStorage implements IWarehouseAPI {
    /** Every player has this many tabs. */
    public static final int UNLOCKED_TABS = 6;

    private static final WarehouseStorage INSTANCE = new WarehouseStorage();

    private final Map<UUID, Map<Integer, ItemStack[]>> tabs = new HashMap<>();
    private final Map<UUID, Map<Long, String>> locks = new HashMap<>();

    public static WarehouseStorage get() {
        return INSTANCE;
    }

    public synchronized void clear() {
        tabs.clear();
        locks.clear();
    }

    public static int tabSize() {
        ModConfig config = ModConfig.get();
        return config.columns * config.rows;
    }

    public int getUnlockedTabs(UUID owner) {
        return UNLOCKED_TABS;
    }

    // ---- slots ----

    private static ItemStack copy(ItemStack stack) {
        return stack == null || stack.m_41619_() ? ItemStack.f_41583_ : stack.m_41777_();
    }

    private static ItemStack withCount(ItemStack stack, int count) {
        if (count <= 0) return ItemStack.f_41583_;
        ItemStack result = stack.m_41777_();
        result.m_41764_(count);
        return result;
    }

    /** The tab's array, made (or grown) to hold at least minSize slots. */
    private ItemStack[] tab(UUID owner, int tab, int minSize) {
        Map<Integer, ItemStack[]> playerTabs = tabs.computeIfAbsent(owner, k -> new HashMap<>());
        ItemStack[] slots = playerTabs.get(tab);
        int size = Math.max(minSize, tabSize());
        if (slots == null || slots.length < size) {
            ItemStack[] grown = new ItemStack[size];
            Arrays.fill(grown, ItemStack.f_41583_);
            if (slots != null) System.arraycopy(slots, 0, grown, 0, slots.length);
            playerTabs.put(tab, grown);
            slots = grown;
        }
        return slots;
    }

    private ItemStack peek(UUID owner, int tab, int slot) {
        Map<Integer, ItemStack[]> playerTabs = tabs.get(owner);
        ItemStack[] slots = playerTabs == null ? null : playerTabs.get(tab);
        return slots == null || slot < 0 || slot >= slots.length ? ItemStack.f_41583_ : slots[slot];
    }

    public synchronized NonNullList<ItemStack> getItems(UUID owner, int tab, int size) {
        NonNullList<ItemStack> list = NonNullList.m_122780_(size, ItemStack.f_41583_);
        for (int i = 0; i < size; i++) list.set(i, copy(peek(owner, tab, i)));
        return list;
    }

    public synchronized void saveItems(UUID owner, int tab, List<ItemStack> items) {
        ItemStack[] slots = tab(owner, tab, items.size());
        for (int i = 0; i < items.size(); i++) slots[i] = copy(items.get(i));
    }

    @Override
    public synchronized ItemStack getItemInSlot(UUID owner, int tab, int slot) {
        return copy(peek(owner, tab, slot));
    }

    @Override
    public synchronized void setItemInSlot(UUID owner, int tab, int slot, ItemStack stack) {
        if (tab < 0 || slot < 0) return;
        tab(owner, tab, slot + 1)[slot] = copy(stack);
    }

    // ---- locks ----

    private static long lockKey(int tab, int slot) {
        return ((long) tab << 32) | (slot & 0xFFFFFFFFL);
    }

    @Override
    public synchronized boolean isSlotLocked(UUID owner, int tab, int slot) {
        Map<Long, String> playerLocks = locks.get(owner);
        return playerLocks != null && playerLocks.containsKey(lockKey(tab, slot));
    }

    @Override
    public synchronized void lockSlot(UUID owner, int tab, int slot, String reason) {
        locks.computeIfAbsent(owner, k -> new HashMap<>()).put(lockKey(tab, slot), reason == null ? "" : reason);
    }

    @Override
    public synchronized void unlockSlot(UUID owner, int tab, int slot) {
        Map<Long, String> playerLocks = locks.get(owner);
        if (playerLocks != null) playerLocks.remove(lockKey(tab, slot));
    }

    // ---- putting stacks in ----

    /** How many items like proto the unlocked slots can still take. */
    private long capacity(UUID owner, ItemStack proto) {
        int max = proto.m_41741_();
        long room = 0;
        for (int t = 0; t < getUnlockedTabs(owner); t++) {
            ItemStack[] slots = tab(owner, t, 0);
            for (int s = 0; s < tabSize(); s++) {
                if (isSlotLocked(owner, t, s)) continue;
                if (slots[s].m_41619_()) room += max;
                else if (ItemStack.m_150942_(slots[s], proto)) room += Math.max(0, max - slots[s].m_41613_());
            }
        }
        return room;
    }

    /**
     * Puts up to count items like proto into matching stacks, then empty slots (unlocked slots of
     * unlocked tabs only). Returns how many went in; firstSlot[0] gets the first slot used.
     */
    private long insert(UUID owner, ItemStack proto, long count, int[] firstSlot) {
        int max = proto.m_41741_();
        long left = count;
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (int t = 0; t < getUnlockedTabs(owner) && left > 0; t++) {
                ItemStack[] slots = tab(owner, t, 0);
                for (int s = 0; s < tabSize() && left > 0; s++) {
                    if (isSlotLocked(owner, t, s)) continue;
                    ItemStack current = slots[s];
                    boolean fits = pass == 0
                            ? !current.m_41619_() && ItemStack.m_150942_(current, proto) && current.m_41613_() < max
                            : current.m_41619_();
                    if (!fits) continue;
                    int have = current.m_41613_();
                    int add = (int) Math.min(left, max - have);
                    slots[s] = withCount(pass == 0 ? current : proto, have + add);
                    left -= add;
                    if (firstSlot != null && firstSlot[0] < 0) firstSlot[0] = t * tabSize() + s;
                }
            }
        }
        return count - left;
    }

    @Override
    public synchronized int depositItemToWarehouse(ServerPlayer player, ItemStack stack) {
        if (stack == null || stack.m_41619_()) return 0;
        UUID owner = player.m_20148_();
        if (capacity(owner, stack) < stack.m_41613_()) return -1;
        int[] firstSlot = {-1};
        insert(owner, stack, stack.m_41613_(), firstSlot);
        return Math.max(firstSlot[0], 0);
    }

    // ---- currency ----

    private static List<ModConfig.Denomination> denominations(String group) {
        ModConfig.CurrencyGroup g = group == null ? null : ModConfig.get().currencyGroups.get(group);
        List<ModConfig.Denomination> list = new ArrayList<>();
        if (g != null && g.denominations != null) {
            for (ModConfig.Denomination d : g.denominations) if (d != null && d.item != null && d.value > 0) list.add(d);
        }
        return list;
    }

    private static String itemId(ItemStack stack) {
        return BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
    }

    /** The first denomination of the list whose item the stack holds, or null. */
    public static ModConfig.Denomination denominationOf(ItemStack stack, List<ModConfig.Denomination> denoms) {
        if (stack == null || stack.m_41619_()) return null;
        String id = itemId(stack);
        for (ModConfig.Denomination d : denoms) if (d.item.equals(id)) return d;
        return null;
    }

    /** Value of the group's items among the given stacks. */
    public static long valueOf(Iterable<ItemStack> stacks, String group) {
        List<ModConfig.Denomination> denoms = denominations(group);
        long total = 0;
        for (ItemStack stack : stacks) {
            ModConfig.Denomination d = denominationOf(stack, denoms);
            if (d != null) total += stack.m_41613_() * d.value;
        }
        return total;
    }

    @Override
    public synchronized long countCurrency(UUID owner, String group) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int t = 0; t < getUnlockedTabs(owner); t++) {
            for (int s = 0; s < tabSize(); s++) {
                if (!isSlotLocked(owner, t, s)) stacks.add(peek(owner, t, s));
            }
        }
        return valueOf(stacks, group);
    }

    @Override
    public synchronized boolean spendCurrency(UUID owner, String group, long amount) {
        if (amount <= 0) return true;
        if (countCurrency(owner, group) < amount) return false;
        Map<Integer, ItemStack[]> before = new HashMap<>();
        for (int t = 0; t < getUnlockedTabs(owner); t++) before.put(t, tab(owner, t, 0).clone());

        List<ModConfig.Denomination> denoms = denominations(group);
        List<ModConfig.Denomination> smallestFirst = new ArrayList<>(denoms);
        smallestFirst.sort(Comparator.comparingLong(d -> d.value));
        long remaining = amount;
        for (ModConfig.Denomination d : smallestFirst) {
            for (int t = 0; t < getUnlockedTabs(owner) && remaining > 0; t++) {
                ItemStack[] slots = tab(owner, t, 0);
                for (int s = 0; s < tabSize() && remaining > 0; s++) {
                    if (isSlotLocked(owner, t, s) || denominationOf(slots[s], denoms) != d) continue;
                    long needed = (remaining + d.value - 1) / d.value;
                    int take = (int) Math.min(slots[s].m_41613_(), needed);
                    slots[s] = withCount(slots[s], slots[s].m_41613_() - take);
                    remaining -= take * d.value;
                }
            }
        }
        // remaining <= 0 here; the overshoot is the change. If it cannot go back in, undo everything.
        if (remaining > 0 || !put(owner, group, -remaining)) {
            tabs.computeIfAbsent(owner, k -> new HashMap<>()).putAll(before);
            return false;
        }
        return true;
    }

    @Override
    public synchronized boolean giveCurrency(UUID owner, String group, long amount) {
        return amount <= 0 || put(owner, group, amount);
    }

    /** Puts the amount in as denomination items, largest first; true when all of it went in. */
    private boolean put(UUID owner, String group, long amount) {
        List<ModConfig.Denomination> largestFirst = denominations(group);
        largestFirst.sort(Comparator.comparingLong((ModConfig.Denomination d) -> d.value).reversed());
        long remaining = amount;
        for (ModConfig.Denomination d : largestFirst) {
            long count = remaining / d.value;
            if (count == 0) continue;
            Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(d.item));
            ItemStack proto = item == null ? ItemStack.f_41583_ : new ItemStack(item);
            if (proto.m_41619_()) continue;
            remaining -= insert(owner, proto, count, null) * d.value;
        }
        return remaining == 0;
    }
}
