/*
 * Drives the warehouse grid on the auction screen and the data it shares with the warehouse mod's
 * client caches. It moves items between warehouse tab slots and the player inventory by click and
 * shift-click, with locked slots refused. It also switches and scrolls tabs, reads the currency
 * sidebar total, and checks the average price that trades and bids feed back to the warehouse mod,
 * also after a restart. State is set directly through the warehouse API and the database, then
 * checked against slot contents, the screen's menu and the drawn lines.
 */
package com.welrolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.api.IWarehouseAPI;
import com.rpgwarehouse.storage.client.ClientAveragePriceCache;
import com.rpgwarehouse.storage.client.ClientCurrencyCache;
import com.welrolin.db.AHDatabaseManager;
import com.welrolin.network.AHPackets;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.main.Main;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class WarehouseGridTest extends GameTest {
    private final IWarehouseAPI wh = RPGWarehouseMod.getAPI();

    private UUID id(String name) {
        return player(name).m_20148_();
    }

    private String slot(UUID owner, int tab, int slot) {
        ItemStack s = wh.getItemInSlot(owner, tab, slot);
        return s.m_41619_() ? "empty" : BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()) + " x" + s.m_41613_();
    }

    /**
     * Sums the stack counts of that item over the 36 main inventory slots.
     */
    private int carried(String name, Item item) {
        int n = 0;
        for (int i = 0; i < 36; i++) if (player(name).m_150109_().m_8020_(i).m_41720_() == item) n += player(name).m_150109_().m_8020_(i).m_41613_();
        return n;
    }

    /**
     * Auctions use the listing layout without the trailing auto-refill flag, and every call asks
     * for 1 hour.
     */
    private void list(String name, int slot, long price, boolean auction) {
        send(name, auction ? AHPackets.CREATE_AUCTION : AHPackets.CREATE_LISTING, b -> {
            b.writeInt(0); b.writeInt(slot); b.writeLong(price); b.m_130070_("c"); b.writeInt(1); b.writeBoolean(false); b.writeBoolean(false);
            if (!auction) b.writeBoolean(false);
        });
    }

    private void buyOrder(String name, String item, int qty, long price) {
        send(name, AHPackets.CREATE_BUY_ORDER, b -> { b.m_130070_(item); b.writeInt(qty); b.writeLong(price); b.m_130070_("c"); });
    }

    @Test
    void warehouseGridSwitchesTabsMovesItemsRefusesLockedSlotsAndKeepsClaimedItems() {
        run("join Alice op", "give minecraft:diamond 5", "give minecraft:iron_ingot 4", "give minecraft:stone 3");
        UUID a = id("Alice");
        // Slot 0 holds stone and is locked and slot 1 is locked and empty, so both the pickup
        // refusal and the placement refusal are exercised.
        wh.setItemInSlot(a, 0, 0, new ItemStack(Items.STONE, 2));
        wh.lockSlot(a, 0, 0, "test");
        wh.lockSlot(a, 0, 1, "test");
        wh.setItemInSlot(a, 1, 0, new ItemStack(Items.f_42616_, 3));
        run("/rpg_auctionhouse open");
        // locked slots: no pickup of the stone, no placement of the carried diamonds
        run("click 13 27", "click 13 207", "click 31 27");
        assertEquals("minecraft:stone x2", slot(a, 0, 0));
        assertEquals("empty", slot(a, 0, 1));
        // The diamonds taken from the hotbar stay on the cursor after the refused placement.
        assertEquals(5, screen().m_6262_().m_142621_().m_41613_());
        run("click 49 27");
        assertEquals("minecraft:diamond x5", slot(a, 0, 2));
        assertEquals(0, carried("Alice", Items.DIAMOND));
        // shift-click both ways; the quick move into the warehouse skips the locked empty slot
        run("click 31 207 shift", "click 49 27 shift");
        assertEquals("empty", slot(a, 0, 1));
        // The iron lands in slot 3, the first slot both unlocked and empty once the diamonds sit
        // in slot 2.
        assertEquals("minecraft:iron_ingot x4", slot(a, 0, 3));
        assertEquals("empty", slot(a, 0, 2));
        assertEquals(5, carried("Alice", Items.DIAMOND));
        // an inbox item claimed while the screen is open shows and survives the next move into the warehouse
        AHDatabaseManager.addInboxMessage(a, "gift", new ItemStack(Items.WHEAT, 7), 0, null);
        int msg = AHDatabaseManager.getInboxMessages(a).get(0).id;
        send("Alice", AHPackets.CLAIM_INBOX, b -> b.writeInt(msg));
        // The claim put the wheat into warehouse slot 2, freed when the diamonds moved back, and
        // the open screen draws it there.
        assertTrue(drawn().contains("item 48,26 minecraft:wheat x7"), drawn());
        run("click 156 207 shift");
        assertEquals("minecraft:wheat x7", slot(a, 0, 2));
        // The diamonds shift-clicked from 156,207 skip the wheat's slot and go to slot 4.
        assertEquals("minecraft:diamond x5", slot(a, 0, 4));
        // nor does it join the stone in the locked slot
        run("click 49 207 shift");
        assertEquals("minecraft:stone x2", slot(a, 0, 0));
        // The three stone go to free slot 5 instead of joining the two in locked slot 0.
        assertEquals("minecraft:stone x3", slot(a, 0, 5));
        // the second warehouse tab at the top of the panel
        run("click 70 0");
        assertEquals(1, screen().m_6262_().activeTab);
        // Tab 1 draws only its emeralds, while tab 0's contents stay unchanged in storage.
        assertTrue(drawn().contains("item 12,26 minecraft:emerald x3") && !drawn().contains("minecraft:wheat"), drawn());
        assertEquals("minecraft:iron_ingot x4", slot(a, 0, 3));
        // six tabs, four shown: the > arrow scrolls the strip to reach the sixth, < scrolls back
        run("click 167 0", "click 167 0", "click 167 0", "click 134 0");
        // Three presses stop at an offset of 2 (six tabs less four shown), so the fourth visible
        // tab, at 134, is tab 5; one step back makes the first visible tab, at 26, tab 1.
        assertEquals(5, screen().m_6262_().activeTab);
        run("click 13 0", "click 26 0");
        assertEquals(1, screen().m_6262_().activeTab);
    }

    @Test
    void currencySidebarShowsBalanceAndTradeFeedsAveragePriceTooltip() {
        run("join Alice op", "join Bob", "give minecraft:gold_ingot 2", "give minecraft:diamond 1");
        UUID a = id("Alice"), b = id("Bob");
        wh.giveCurrency(a, "c", 100);
        run("/rpg_auctionhouse open");
        ClientCurrencyCache.Entry bal = ClientCurrencyCache.getBalances().get("c");
        assertEquals(100, bal.warehouse);
        // Two gold ingots carried in the inventory count as 18 c next to the 100 c in the
        // warehouse.
        assertEquals(18, bal.inventory);
        // The sidebar draws the sum, 100 + 18 = 118.
        assertTrue(drawn().contains("text -47,41 118"), drawn());
        wh.giveCurrency(a, "c", 9);
        run("tick 1");
        // One tick is enough for the sidebar to show the 9 c given outside the screen: 118 + 9 =
        // 127.
        assertTrue(drawn().contains("text -47,41 127"), drawn());
        wh.setItemInSlot(b, 0, 0, new ItemStack(Items.DIAMOND, 2));
        wh.giveCurrency(b, "c", 5);
        list("Bob", 0, 40, false);
        buyOrder("Alice", "minecraft:diamond", 2, 40);
        // Bob's listing at 40 and Alice's order at 40 trade at 40, and that average reaches the
        // client cache.
        assertEquals(40.0, ClientAveragePriceCache.getAveragePrice("minecraft:diamond", "c"));
        run("click 31 207 2");
        // The diamond given to Alice sits in hotbar slot 1 at 31,207, and its tooltip shows the
        // cached average.
        assertTrue(drawn().contains("tooltip 31,207 Avg price: 40 c"), drawn());
    }

    @Test
    void averagePricesWeighTradesByQuantityAndSpreadBidsOverAuctionQuantity() {
        run("join Alice", "join Bob");
        UUID b = id("Bob");
        wh.giveCurrency(id("Alice"), "c", 300);
        wh.setItemInSlot(b, 0, 0, new ItemStack(Items.DIAMOND, 1));
        wh.setItemInSlot(b, 0, 1, new ItemStack(Items.DIAMOND, 3));
        wh.setItemInSlot(b, 0, 2, new ItemStack(Items.DIAMOND, 2));
        wh.setItemInSlot(b, 0, 3, new ItemStack(Items.f_42616_, 4));
        // Bob's 10 c pays the four 1-hour fees below.
        wh.giveCurrency(b, "c", 10);
        list("Bob", 0, 10, false);
        list("Bob", 1, 30, false);
        buyOrder("Alice", "minecraft:diamond", 1, 10);
        buyOrder("Alice", "minecraft:diamond", 3, 30);
        Map<String, Map<String, Double>> avg = RPGWarehouseMod.averagePriceProvider.get();
        // Trades are weighted by quantity: (1 × 10 + 3 × 30) / 4 = 25, each pair trading at its
        // shared price.
        assertEquals(25.0, avg.get("minecraft:diamond").get("c"), 1e-9);
        list("Bob", 2, 50, true);
        list("Bob", 3, 5, true);
        String auction = AHDatabaseManager.getPlayerAuctions(b).stream().filter(x -> x.quantity == 2).findFirst().orElseThrow().id;
        send("Alice", AHPackets.PLACE_BID, buf -> { buf.m_130070_(auction); buf.writeLong(100); });
        avg = RPGWarehouseMod.averagePriceProvider.get();
        // The 100 bid on the auction of 2 diamonds counts as 100 over 2 items, so the average
        // becomes (10 + 90 + 100) / (1 + 3 + 2) = 200 / 6.
        assertEquals(200.0 / 6, avg.get("minecraft:diamond").get("c"), 1e-9);
        // The emerald auction has no bids, so emeralds get no average.
        assertTrue(avg.getOrDefault("minecraft:emerald", Map.of()).isEmpty(), avg.toString());
        // world start hands the database's averages to the warehouse mod again
        RPGWarehouseMod.averagePriceProvider = null;
        game.stop();
        game = new Main(world, System.out);
        assertNotNull(RPGWarehouseMod.averagePriceProvider);
        // The averages come from the database, so the restarted game hands over the same 200 / 6.
        assertEquals(200.0 / 6, RPGWarehouseMod.averagePriceProvider.get().get("minecraft:diamond").get("c"), 1e-9);
        assertFalse(RPGWarehouseMod.averagePriceProvider.get().containsKey("minecraft:emerald"));
    }
}
