/*
 * A server-authoritative auction-house warehouse menu: a grid of columns × rows slots backed by
 * one container that holds the items of one tab of targetUuid's storage, followed by the 36
 * player-inventory slots. On the server, construction sends config and theme packets and loads the
 * tab count, the tab names and the active tab's items from DatabaseManager. Any change to the
 * container, closing the menu or switching tab writes the active tab back. Each broadcast sends
 * warehouse data when the tab set changes and balances when their hash changes. Locked grid slots
 * are refused in slot checks, in clicks and in shift-click moves.
 */
package com.welrolin.inventory;

import com.welrolin.network.AHPackets;
import com.welrolin.registry.AHModRegistry;
import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.config.ModConfig;
import com.rpgwarehouse.storage.db.DatabaseManager;
import com.rpgwarehouse.storage.network.ModPackets;

import dev.architectury.registry.menu.ExtendedMenuProvider;
import dev.architectury.registry.menu.MenuRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class AuctionHouseMenu extends AbstractContainerMenu {

    /** The owner of the server economy's view, opened by /rpg_auctionhouse admin server-auction edit. */
    public static final UUID SERVER_ECONOMY_UUID = UUID.fromString("00000000-0000-0000-0000-000000000001");

    public final Inventory playerInventory;
    /**
     * Owner of the storage shown: tabs, items and locks are read and written under this id, which
     * the four-argument constructor lets differ from the viewing player's.
     */
    public final UUID targetUuid;
    public final String targetName;
    
    public final int columns;
    public final int rows;
    /**
     * Number of grid slots, e.g. 9 columns × 6 rows = 54; it is also the index where the player
     * slots start in the menu's slot list.
     */
    public final int totalWarehouseSlots;

    public final SimpleContainer warehouseContainer;
    /**
     * Tab whose items currently sit in warehouseContainer; saves and lock checks use it, so it
     * must change only together with the container contents.
     */
    public int activeTab = 0;
    /**
     * Upper bound checked by changeTabOnServer; it is loaded from the database only on the server.
     */
    public int unlockedTabs = 1;
    /**
     * Fixed at 64 entries; the loading loop and the sync loops assume that size.
     */
    public final String[] tabNames = new String[64];
    public final Map<String, String> clientLockedSlots = new HashMap<>();
    public final NonNullList<ItemStack> clientWarehouseItems;

    public String searchText = "";
    public String category = "All";
    public String sortBy = "start_time";
    public boolean sortAscending = false;

    /**
     * Client-side constructor: it reads UUID, name, columns and rows in exactly the order
     * saveExtraData in open writes them, and any mismatch would misread the buffer.
     */
    public AuctionHouseMenu(int containerId, Inventory playerInventory, FriendlyByteBuf extraData) {
        this(containerId, playerInventory,
                extraData.m_130259_(),
                extraData.m_130277_(),
                extraData.readInt(),
                extraData.readInt());
    }

    /**
     * Takes the grid size from the current config.
     */
    public AuctionHouseMenu(int containerId, Inventory playerInventory, UUID targetUuid, String targetName) {
        this(containerId, playerInventory, targetUuid, targetName,
                ModConfig.get().columns,
                ModConfig.get().rows);
    }

    public AuctionHouseMenu(int containerId, Inventory playerInventory, UUID targetUuid, String targetName, int cols, int rowsCount) {
        super(AHModRegistry.AUCTION_HOUSE_MENU.get(), containerId);
        this.playerInventory = playerInventory;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.columns = cols;
        this.rows = rowsCount;
        this.totalWarehouseSlots = columns * rows;

        // After the normal change handling, the server saves the whole active tab, so each item
        // change in the grid writes through to the database.
        this.warehouseContainer = new SimpleContainer(totalWarehouseSlots) {
            @Override
            public void m_6596_() {
                super.m_6596_();
                if (!playerInventory.f_35978_.m_9236_().f_46443_) {
                    saveActiveTabToDatabase();
                }
            }
        };

        this.clientWarehouseItems = NonNullList.m_122780_(totalWarehouseSlots, ItemStack.f_41583_);

        // SERVER SIDE ONLY: Sync config and theme, load tabs and warehouse items
        if (!playerInventory.f_35978_.m_9236_().f_46443_) {
            // Config and theme go to the viewing player, and the theme is looked up by the
            // viewer's id rather than by targetUuid.
            ModPackets.sendConfigSync((ServerPlayer) playerInventory.f_35978_);

            String currentTheme = DatabaseManager.getPlayerTheme(playerInventory.f_35978_.m_20148_());
            ModPackets.sendSyncTheme((ServerPlayer) playerInventory.f_35978_, currentTheme);

            this.unlockedTabs = DatabaseManager.getUnlockedTabs(targetUuid);
            // Missing names fall back to a 1-based label, so index 0 becomes "Tab 1".
            for (int i = 0; i < 64; i++) {
                String name = DatabaseManager.getTabName(targetUuid, i);
                this.tabNames[i] = name != null ? name : "Tab " + (i + 1);
            }

            // getItems must return at least totalWarehouseSlots entries, because the loop reads
            // every index up to that count.
            NonNullList<ItemStack> items = DatabaseManager.getItems(targetUuid, activeTab, totalWarehouseSlots);
            for (int i = 0; i < totalWarehouseSlots; i++) {
                this.warehouseContainer.m_6836_(i, items.get(i));
            }
        }

        // Slots are added after loading, grid first, so menu indices 0..totalWarehouseSlots-1 map
        // to container slots and the next 36 map to the player.
        setupSlots();
    }

    private void setupSlots() {
        // Warehouse slots
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                // Container indices run row by row; with 9 columns, row 1 column 2 is index 11,
                // drawn at x 44, y 36.
                this.m_38897_(new AHWarehouseSlot(this, warehouseContainer, c + r * columns, 8 + c * 18, 18 + r * 18));
            }
        }

        // Standard Player Inventory
        int invYOffset = 18 + (rows * 18) + 14;
        // Main inventory rows take player indices 9..35 and sit 14 pixels below the grid; for 6
        // rows the offset is 18 + 108 + 14 = 140.
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                this.m_38897_(new Slot(playerInventory, c + r * 9 + 9, 8 + c * 18, invYOffset + r * 18));
            }
        }
        // Hotbar indices 0..8 come last, 58 pixels below the top of the main rows.
        for (int c = 0; c < 9; c++) {
            this.m_38897_(new Slot(playerInventory, c, 8 + c * 18, invYOffset + 58));
        }
    }

    /**
     * Grid slot that refuses both placing and taking while the database marks its index locked in
     * the menu's active tab; with a null targetUuid it defers to the normal checks.
     */
    public static class AHWarehouseSlot extends Slot {
        private final AuctionHouseMenu menu;
        private final int slotIndex;

        public AHWarehouseSlot(AuctionHouseMenu menu, Container container, int slot, int x, int y) {
            super(container, slot, x, y);
            this.menu = menu;
            this.slotIndex = slot;
        }

        @Override
        public boolean m_5857_(@NotNull ItemStack stack) {
            if (menu.targetUuid != null && DatabaseManager.isSlotLocked(menu.targetUuid, menu.activeTab, slotIndex)) return false;
            return super.m_5857_(stack);
        }

        @Override
        public boolean m_8010_(net.minecraft.world.entity.player.Player player) {
            if (menu.targetUuid != null && DatabaseManager.isSlotLocked(menu.targetUuid, menu.activeTab, slotIndex)) return false;
            return super.m_8010_(player);
        }
    }

    /**
     * Slot that refuses both placing and taking for every stack and every player.
     */
    public static class ReadOnlySlot extends Slot {
        public ReadOnlySlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }
        @Override public boolean m_5857_(@NotNull ItemStack stack) { return false; }
        @Override public boolean m_8010_(net.minecraft.world.entity.player.Player player) { return false; }
    }

    /**
     * Opens the menu on the viewing player's own storage. The extra data written here is what the
     * client constructor reads, while the server builds its copy through m_7208_ with the config's
     * grid size.
     */
    public static void open(ServerPlayer player) {
        MenuRegistry.openExtendedMenu(player, new ExtendedMenuProvider() {
            @Override
            public void saveExtraData(FriendlyByteBuf buf) {
                buf.m_130077_(player.m_20148_());
                buf.m_130070_(player.m_6302_());
                ModConfig config = ModConfig.get();
                buf.writeInt(config.columns);
                buf.writeInt(config.rows);
            }

            @Override
            public net.minecraft.network.chat.Component m_5446_() {
                return net.minecraft.network.chat.Component.m_237113_("RPG Auction House");
            }

            @Override
            public AbstractContainerMenu m_7208_(int containerId, Inventory playerInv, net.minecraft.world.entity.player.Player p) {
                return new AuctionHouseMenu(containerId, playerInv, p.m_20148_(), p.m_6302_());
            }
        });
    }

    @Override public boolean m_6875_(net.minecraft.world.entity.player.Player player) { return true; }

    private boolean firstSync = true;
    private int lastSyncedUnlockedTabs = -1;
    private int lastSyncedActiveTab = -1;
    private final String[] lastSyncedTabNames = new String[64];
    private long lastBalancesHash = -1;

    /**
     * Runs the normal broadcast, then on the server sends extra packets only when the data they
     * carry has changed since the last send.
     */
    @Override
    public void m_38946_() {
        super.m_38946_();

        if (this.playerInventory.f_35978_ instanceof ServerPlayer serverPlayer) {
            // firstSync and the -1 starting values force the first broadcast to send the warehouse
            // data.
            boolean tabTopologyChanged = firstSync ||
                    lastSyncedUnlockedTabs != unlockedTabs ||
                    lastSyncedActiveTab != activeTab;
            // Names are compared by value, nulls included, and only when the tab count and active
            // tab already match.
            if (!tabTopologyChanged) {
                for (int i = 0; i < 64; i++) {
                    if (!Objects.equals(lastSyncedTabNames[i], tabNames[i])) {
                        tabTopologyChanged = true;
                        break;
                    }
                }
            }

            if (tabTopologyChanged) {
                AHPackets.sendUpdateAHWarehouse(serverPlayer, this);
                if (firstSync) ModPackets.sendAveragePrices(serverPlayer); // Price data only sent on the first sync
                firstSync = false;
                lastSyncedUnlockedTabs = unlockedTabs;
                lastSyncedActiveTab = activeTab;
                // Copies the names so that later edits to tabNames show up as changes.
                System.arraycopy(tabNames, 0, lastSyncedTabNames, 0, 64);
            }

            // Balances are recomputed on every broadcast, but a packet goes out only when the
            // combined value differs from the last one sent.
            long currentBalancesHash = calculateBalancesHash(serverPlayer);
            if (currentBalancesHash != lastBalancesHash) {
                ModPackets.sendCurrencyBalances(serverPlayer);
                lastBalancesHash = currentBalancesHash;
            }
        }
    }
    
    /**
     * For each currency group in config key order, adds the warehouse count to the value of
     * matching inventory stacks and folds the total in as hash * 31 + total; totals 5 then 7 give
     * 5 * 31 + 7 = 162.
     */
    private long calculateBalancesHash(ServerPlayer player) {
        long hash = 0;
        for (String groupName : ModConfig.get().currencyGroups.keySet()) {
            long wh = RPGWarehouseMod.getAPI().countCurrency(player.m_20148_(), groupName);
            long inv = 0;
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (!stack.m_41619_()) {
                    String itemId = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
                    // Each stack counts under the first denomination whose item id matches; a
                    // stack of 3 of a denomination worth 10 adds 30.
                    for (var denom : ModConfig.get().currencyGroups.get(groupName).denominations) {
                        if (denom.item.equals(itemId)) {
                            inv += stack.m_41613_() * denom.value;
                            break;
                        }
                    }
                }
            }
            long total = wh + inv;
            hash = hash * 31 + total;
        }
        return hash;
    }

    @Override
    public void m_150399_(int slotId, int button, ClickType clickType, net.minecraft.world.entity.player.Player player) {
        // Only indices inside the grid are checked; negative ids and player slots go straight to
        // the normal handling.
        if (slotId >= 0 && slotId < totalWarehouseSlots) {
            if (DatabaseManager.isSlotLocked(targetUuid, activeTab, slotId)) return;
        }
        super.m_150399_(slotId, button, clickType, player);
    }

    @Override
    public @NotNull ItemStack m_7648_(net.minecraft.world.entity.player.Player player, int index) {
        // Returns a copy of the stack as it was before the move, or empty when nothing moved.
        ItemStack itemStack = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);
        if (slot != null && slot.m_6657_()) {
            ItemStack stackInSlot = slot.m_7993_();
            itemStack = stackInSlot.m_41777_();
            // Shift-click from the warehouse goes to the player slots, filling from the end of the
            // range; inventory items go into the warehouse, joining matching stacks first and then
            // empty slots, one slot that may take it at a time, since the joining step of m_38903_
            // does not ask the slot (m_5857_, which refuses locked slots). Any other index falls
            // through without a move.
            if (index < totalWarehouseSlots) {
                // The true argument makes the move fill from the last player slot backwards.
                if (!this.m_38903_(stackInSlot, totalWarehouseSlots, totalWarehouseSlots + 36, true)) return ItemStack.f_41583_;
            } else if (index >= totalWarehouseSlots && index < totalWarehouseSlots + 36) {
                boolean moved = false;
                for (int pass = 0; pass < 2; pass++) {
                    for (int i = 0; i < totalWarehouseSlots; i++) {
                        if (this.f_38839_.get(i).m_6657_() == (pass == 0) && this.f_38839_.get(i).m_5857_(stackInSlot)) moved |= this.m_38903_(stackInSlot, i, i + 1, false);
                    }
                }
                // moved is set if any single-slot merge took items; if none did, the stack stays
                // where it is.
                if (!moved) return ItemStack.f_41583_;
            }
            // An emptied slot is set to the empty stack, while a partly moved one keeps its
            // reduced stack.
            if (stackInSlot.m_41619_()) {
                slot.m_269060_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }
            // Equal counts mean nothing was transferred, so empty is returned.
            if (stackInSlot.m_41613_() == itemStack.m_41613_()) return ItemStack.f_41583_;
            slot.m_142406_(player, stackInSlot);
        }
        return itemStack;
    }

    /**
     * Writes every grid slot, empty ones included, under the current activeTab, so callers must
     * not change activeTab before calling it or the items land in the wrong tab; it does nothing
     * on the client.
     */
    public void saveActiveTabToDatabase() {
        if (this.playerInventory.f_35978_.m_9236_().f_46443_) return;
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < totalWarehouseSlots; i++) {
            items.add(warehouseContainer.m_8020_(i));
        }
        DatabaseManager.saveItems(targetUuid, activeTab, items);
    }

    /**
     * Closing saves the active tab on the server so that edits made while the menu was open
     * persist.
     */
    @Override
    public void m_6877_(net.minecraft.world.entity.player.Player player) {
        super.m_6877_(player);
        if (!player.m_9236_().f_46443_) {
            saveActiveTabToDatabase();
        }
    }

    /**
     * Order matters: the old tab is saved while activeTab still names it, then the index moves and
     * the new tab's items replace the grid contents. Client calls and indices outside
     * 0..unlockedTabs-1 are ignored.
     */
    public void changeTabOnServer(int tabIndex) {
        if (this.playerInventory.f_35978_.m_9236_().f_46443_) return;
        if (tabIndex < 0 || tabIndex >= unlockedTabs) return;
        saveActiveTabToDatabase();
        this.activeTab = tabIndex;
        NonNullList<ItemStack> newItems = DatabaseManager.getItems(targetUuid, tabIndex, totalWarehouseSlots);
        for (int i = 0; i < totalWarehouseSlots; i++) {
            this.warehouseContainer.m_6836_(i, newItems.get(i));
        }
    }
}
