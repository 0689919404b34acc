/*
 * Drives the market through the same packets and screen clicks a client would use, with items and
 * gold-nugget money written straight into the warehouse mod's storage. Results are read back from
 * warehouse slots and locks, the inbox, player messages and direct SQL on the world's database.
 * Money from a sale arrives as an inbox message, not in the seller's balance, so balances here
 * fall only by fees and buy-order escrow. Each send runs one tick first, so every assertion sees
 * the server's handling of the packet before it.
 */
package com.welrolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.api.IWarehouseAPI;
import com.rpgwarehouse.storage.config.ModConfig;
import com.welrolin.db.AHDatabaseManager;
import com.welrolin.db.AHDatabaseManager.Listing;
import com.welrolin.network.AHPackets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

// Clicks at 427x240: warehouse slot (c,r) 20+18c,34+18r; hotbar 0 at 20,214; price field 200,122; Buy Now 300,217;
// search 240,32, category 320,32, sort 380,32; My Listings tab 320,0 and its row i cancel button 390,58+30i.
class MarketTest extends GameTest {
    /**
     * One API instance serves every helper, which reads and writes storage keyed by the player's
     * UUID.
     */
    private final IWarehouseAPI wh = RPGWarehouseMod.getAPI();

    /**
     * The count goes into a byte tag in the SNBT text, so callers keep n small.
     */
    static ItemStack item(String id, int n) { return AHDatabaseManager.snbtToItem("{id:\"" + id + "\",Count:" + n + "b}"); }

    UUID id(String name) { return player(name).m_20148_(); }

    /**
     * Always warehouse tab 0, the tab the listing packets in these tests point at.
     */
    void put(String who, int slot, String itemId, int n) { wh.setItemInSlot(id(who), 0, slot, item(itemId, n)); }

    /** Gold nuggets on warehouse tab 2, so spending never leaves change in tab 0. */
    void money(String who, int amount) {
        // Fills consecutive slots with stacks of at most 64, e.g. 100 gives 64 in slot 0 and 36 in
        // slot 1; an amount of zero or less writes nothing.
        for (int s = 0; amount > 0; s++, amount -= 64) wh.setItemInSlot(id(who), 2, s, item("minecraft:gold_nugget", Math.min(64, amount)));
    }

    /**
     * One nugget counts as 1 c here: after money 100 and five 1-item orders at 2, the balance
     * reads 90.
     */
    long balance(String who) { return wh.countCurrency(id(who), "c"); }

    String slotItem(String who, int slot) {
        ItemStack s = wh.getItemInSlot(id(who), 0, slot);
        return s.m_41619_() ? "empty" : BuiltInRegistries.f_257033_.m_7981_(s.m_41720_()) + " x" + s.m_41613_();
    }

    /**
     * Layout is tab, slot, price per item, currency, hours, two flags and then the auto-refill
     * flag; the first flag is left false by every caller of this helper.
     */
    void list(String who, int slot, long price, int hours, boolean refill) {
        send(who, AHPackets.CREATE_LISTING, b -> { b.writeInt(0); b.writeInt(slot); b.writeLong(price); b.m_130070_("c"); b.writeInt(hours);
            b.writeBoolean(false); b.writeBoolean(false); b.writeBoolean(refill); });
    }

    /**
     * Layout is item id, quantity, price per item and currency; the server holds quantity × price
     * as escrow, e.g. five orders of 1 at 2 take 10 c.
     */
    void buy(String who, String itemId, int qty, long price) {
        send(who, AHPackets.CREATE_BUY_ORDER, b -> { b.m_130070_(itemId); b.writeInt(qty); b.writeLong(price); b.m_130070_("c"); });
    }

    List<Listing> listings(String who) { return AHDatabaseManager.getPlayerActiveListings(id(who)); }

    List<String> inbox(String who) {
        List<String> out = new ArrayList<>();
        for (AHDatabaseManager.InboxMessage m : AHDatabaseManager.getInboxMessages(id(who))) out.add(m.messageText);
        return out;
    }

    /**
     * Opens its own JDBC connection on each call to the same file the mod writes, so it sees the
     * rows the mod has stored.
     */
    String sql(String query) {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + world.resolve("rpg_auction_house/auction_db.db"));
             Statement st = c.createStatement()) {
            List<String> rows = new ArrayList<>();
            // execute returns false for UPDATE and other statements without a result set, and
            // those calls return an empty string.
            if (!st.execute(query)) return "";
            // Only the first column of each row is kept and joined with commas, so queries build
            // everything they need into one column.
            for (ResultSet rs = st.getResultSet(); rs.next(); ) rows.add(rs.getString(1));
            return String.join(",", rows);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /** Names on the Browse cards, in the order shown. */
    List<String> cards() {
        List<String> names = new ArrayList<>();
        // Cards sit in two columns (x 218 and 330) and four rows, so at most eight names are read,
        // in the order the screen drew them.
        Matcher m = Pattern.compile("(?m)^text (218|330),(48|86|124|162) (.+)$").matcher(drawn());
        while (m.find()) names.add(m.group(3));
        return names;
    }

    /**
     * The leading space matches the gap after the coordinates in a drawn "text x,y ..." line, so
     * the title must follow a space.
     */
    boolean overlay(String title) { return drawn().contains(" " + title); }

    @Test
    void browseShowsAllOrderKindsAndSearchCategoryAndSortChangeIt() {
        run("join Alice op", "join Bob");
        put("Bob", 0, "minecraft:diamond", 4);
        wh.setItemInSlot(id("Bob"), 0, 1, AHDatabaseManager.snbtToItem(
                "{id:\"minecraft:diamond_sword\",Count:1b,tag:{Enchantments:[{id:\"minecraft:sharpness\",lvl:5s}]}}"));
        money("Bob", 100);
        list("Bob", 0, 50, 24, false);
        list("Bob", 1, 500, 24, false);
        buy("Bob", "minecraft:iron_ingot", 2, 3);
        run("server rpg_auctionhouse admin server-auction sell infinite minecraft:emerald 7 c",
                "server rpg_auctionhouse admin server-auction buy infinite minecraft:stone 2 c",
                "/rpg_auctionhouse admin category assign minecraft:diamond_sword Weapons",
                "/rpg_auctionhouse admin category assign minecraft:emerald Weapons", "/rpg_auctionhouse open");
        // Sorted because the default order is not under test; the five cards are two listings, one
        // player buy order and two server orders.
        assertEquals(List.of("Diamond", "Diamond Sw.", "Emerald", "Iron Ingot", "Stone"), cards().stream().sorted().toList());
        // "Wanted: 2" is the iron buy order's quantity, "Stock: ∞" an infinite server order and
        // "Stock: 4" the diamond listing.
        assertTrue(drawn().contains("Wanted: 2") && drawn().contains("Stock: ∞") && drawn().contains("Stock: 4"), drawn());

        run("click 240 32", "type sword");
        assertEquals(List.of("Diamond Sw."), cards());
        // The wheat order is placed while the search is active, so it stays hidden until the
        // search text is removed.
        buy("Bob", "minecraft:wheat", 1, 1);
        assertEquals(List.of("Diamond Sw."), cards(), "a refresh keeps the search");
        // Five presses of key 259 undo the five letters of "sword", bringing back all six cards
        // including the new wheat order.
        run("key 259", "key 259", "key 259", "key 259", "key 259");
        assertEquals(6, cards().size());

        run("click 380 32");
        // The sort button orders cards by price ascending: wheat 1, stone 2, iron 3, emerald 7,
        // diamond 50, sword 500.
        assertEquals(List.of("Wheat", "Stone", "Iron Ingot", "Emerald", "Diamond", "Diamond Sw."), cards());

        run("click 320 32");
        // Both the sword listing and the emerald server sell order were assigned to Weapons; click
        // picks the last place that name was drawn, which is the open dropdown.
        click("Weapons");
        assertEquals(List.of("Diamond Sw.", "Emerald"), cards().stream().sorted().toList(), "server orders are filtered by category too");
    }

    @Test
    void fixedPriceListingsFromWarehouseAndInventoryMatchABuyOrder() {
        run("join Alice", "join Bob", "give minecraft:emerald 6");
        put("Alice", 0, "minecraft:diamond", 5);
        money("Alice", 200);
        money("Bob", 100);
        buy("Bob", "minecraft:diamond", 3, 12);
        run("/rpg_auctionhouse open", "click 20 34 1");
        click("Fixed Price");
        run("click 200 122", "type 10");
        // Clicking the Public toggle makes the listing anonymous, as the next assertions check.
        click("Public");
        click("Next");
        assertTrue(overlay("Confirm Listing"), drawn());
        click("Confirm");
        // Only the 8 c fee leaves the balance, 200 − 8 = 192; the 33 c from the sale goes to the
        // inbox.
        assertEquals(192, balance("Alice"));
        Listing l = listings("Alice").get(0);
        // The listing of 5 at 10 met Bob's order for 3 at 12 at once, and each unit traded at the
        // midpoint (10 + 12) / 2 = 11, so 3 × 11 = 33 c.
        assertTrue(l.anonymous && !l.autoRefill && l.slotIndex == 0 && l.soldQuantity == 3 && l.quantity == 5);
        assertTrue(wh.isSlotLocked(id("Alice"), 0, 0));
        // The two unsold diamonds stay in slot 0, which stays locked while the listing is active.
        assertEquals("minecraft:diamond x2", slotItem("Alice", 0));
        assertTrue(inbox("Bob").toString().contains("Received Diamond x3"), inbox("Bob").toString());
        assertTrue(inbox("Alice").toString().contains("Sold Diamond x3 to player for 33 c"), inbox("Alice").toString());

        // This listing starts from hotbar slot 0, where the six given emeralds sit.
        run("click 20 214 1");
        click("Fixed Price");
        run("click 200 122", "type 8");
        click("24 hours");
        click("Auto-Refill: OFF");
        click("Next");
        click("Confirm");
        // This listing's fee is 22 c, taken from the warehouse balance like the first.
        assertEquals(192 - 22, balance("Alice"));
        Listing e = listings("Alice").stream().filter(x -> x.itemSnbt.contains("emerald")).findFirst().orElseThrow();
        // Not anonymous because the toggle was left alone; the emeralds moved into warehouse slot
        // 1, the slot after the locked diamonds, and that slot is now locked.
        assertTrue(!e.anonymous && e.autoRefill && e.slotIndex == 1 && e.quantity == 6, e.itemSnbt);
        assertEquals("minecraft:emerald x6", slotItem("Alice", 1));
        assertTrue(wh.isSlotLocked(id("Alice"), 0, 1));
        assertTrue(player("Alice").m_150109_().m_8020_(0).m_41619_());
    }

    @Test
    void buyNowAndAGuiBuyOrderFillFromAListingAndAServerSellOrder() {
        run("join Alice", "join Bob", "give minecraft:emerald 1");
        put("Bob", 0, "minecraft:diamond", 4);
        money("Bob", 50);
        money("Alice", 100);
        list("Bob", 0, 10, 24, false);
        // Two emerald sell orders in different currencies; only the one priced in c can fill a buy
        // order priced in c.
        run("server rpg_auctionhouse admin server-auction sell infinite minecraft:emerald 7 c",
                "server rpg_auctionhouse admin server-auction sell infinite minecraft:emerald 1 gems", "/rpg_auctionhouse open");
        click("Diamond");
        // Buy Now on the selected Diamond card opens the purchase confirmation.
        run("click 300 217");
        assertTrue(overlay("Confirm Purchase"), drawn());
        // Clicks the quantity field, clears it and types 2.
        run("click 212 120", "key 259", "type 2");
        click("Buy Now");
        // 2 × 10 = 20 c leaves Alice's balance: buying a listing outright pays the listed price,
        // with no midpoint.
        assertEquals(80, balance("Alice"));
        assertEquals(2, listings("Bob").get(0).soldQuantity);
        assertTrue(inbox("Alice").toString().contains("Received Diamond x2"), inbox("Alice").toString());
        assertTrue(inbox("Bob").toString().contains("for 20 c"), inbox("Bob").toString());

        run("click 20 214 1");
        click("Buy Order");
        // The quantity field at 145,118 is set to 3 and the price field at 240,118 to 9.
        run("click 145 118", "key 259", "type 3", "click 240 118", "type 9");
        click("Next");
        click("Place Order");
        // The full escrow of 3 × 9 = 27 c leaves the balance; the order fills from the server at 7
        // c, and the 3 × (9 − 7) = 6 c difference comes back through the inbox.
        assertEquals(80 - 27, balance("Alice"));
        String in = inbox("Alice").toString();
        assertTrue(in.contains("Bought Emerald x3 from Server Sell Order") && in.contains("Refunded 6 c"), in);
    }

    @Test
    void fulfillingAPlayerAndAServerBuyOrderFromBrowse() {
        run("join Alice", "join Bob", "give minecraft:stone 10");
        put("Alice", 0, "minecraft:diamond", 3);
        money("Bob", 100);
        // Bob's order for 5 at 12 can take only Alice's 3 diamonds, so it stays ACTIVE with 3
        // filled.
        buy("Bob", "minecraft:diamond", 5, 12);
        // The server order buys stone at 3 c, to be fulfilled from the 10 stones in Alice's
        // inventory.
        run("server rpg_auctionhouse admin server-auction buy infinite minecraft:stone 3 c", "/rpg_auctionhouse open");
        click("Diamond");
        run("click 300 217");
        assertTrue(overlay("Fulfill Buy Order"), drawn());
        click("Fulfill");
        assertEquals("empty", slotItem("Alice", 0));
        assertTrue(inbox("Bob").toString().contains("Received Diamond x3"), inbox("Bob").toString());
        assertEquals("3", sql("SELECT filled_quantity FROM buy_orders WHERE status='ACTIVE'"));
        click("Stone");
        run("click 300 217");
        click("Fulfill");
        assertTrue(player("Alice").m_150109_().m_8020_(0).m_41619_());
        String in = inbox("Alice").toString();
        // A fulfilled buy order pays its own price: 3 × 12 = 36 c and 10 × 3 = 30 c.
        assertTrue(in.contains("Sold Diamond x3 for 36 c") && in.contains("Sold Stone x10 for 30 c"), in);
    }

    @Test
    void myListingsShowsAllFourKindsAndCancelsAListingAndABuyOrder() {
        run("join Alice", "join Bob");
        put("Alice", 0, "minecraft:diamond", 3);
        put("Alice", 1, "minecraft:emerald", 2);
        put("Bob", 0, "minecraft:wheat", 5);
        money("Alice", 200);
        money("Bob", 50);
        list("Alice", 0, 10, 24, false);
        buy("Alice", "minecraft:iron_ingot", 2, 5);
        // An auction packet is the listing layout without the auto-refill flag: tab, slot,
        // starting price, currency, hours and two flags.
        send("Alice", AHPackets.CREATE_AUCTION, b -> { b.writeInt(0); b.writeInt(1); b.writeLong(20); b.m_130070_("c"); b.writeInt(24); b.writeBoolean(false); b.writeBoolean(false); });
        send("Bob", AHPackets.CREATE_AUCTION, b -> { b.writeInt(0); b.writeInt(0); b.writeLong(15); b.m_130070_("c"); b.writeInt(24); b.writeBoolean(false); b.writeBoolean(false); });
        String bobAuction = AHDatabaseManager.getPlayerAuctions(id("Bob")).get(0).id;
        // Alice's bid of 15 makes her the highest bidder on Bob's wheat, so that auction appears
        // on her tab.
        send("Alice", AHPackets.PLACE_BID, b -> { b.m_130070_(bobAuction); b.writeLong(15); });
        run("/rpg_auctionhouse open", "click 320 0");
        String d = drawn();
        // Rows are labelled by kind: her listing, her buy order, her auction and an auction she
        // leads.
        assertTrue(d.contains("Diamond (Selling)") && d.contains("Iron Ingot (Buying)") && d.contains("Emerald (Auction)")
                && d.contains("Wheat (Highest)"), d);
        // Row 0's cancel removes the diamond listing; the items go back by inbox, and the slot is
        // emptied and unlocked.
        run("click 390 58");
        assertTrue(listings("Alice").isEmpty());
        assertFalse(wh.isSlotLocked(id("Alice"), 0, 0));
        assertEquals("empty", slotItem("Alice", 0));
        assertTrue(inbox("Alice").toString().contains("Returned Diamond x3"), inbox("Alice").toString());
        assertFalse(drawn().contains("Diamond (Selling)"), drawn());
        // The rows moved up, so the same button now cancels the iron buy order and refunds its 2 ×
        // 5 = 10 c escrow.
        run("click 390 58");
        assertTrue(AHDatabaseManager.getPlayerActiveBuyOrders(id("Alice")).isEmpty());
        assertTrue(inbox("Alice").toString().contains("Refunded 10 c"), inbox("Alice").toString());
    }

    @Test
    void sellerSeesAListingSoldToast() {
        run("join Alice", "join Bob");
        put("Alice", 0, "minecraft:diamond", 2);
        money("Alice", 20);
        money("Bob", 50);
        list("Alice", 0, 10, 24, false);
        // Discards earlier output so that only what the buy prints is checked.
        newOutput();
        buy("Bob", "minecraft:diamond", 1, 10);
        // The order at 10 meets the listing at 10, so the midpoint is 10; the seller gets the
        // toast although the buyer made the trade.
        assertTrue(newOutput().contains("[Alice] toast: Listing Sold / Sold Diamond x1 for 10 c"));
    }

    @Test
    void listingFeeIsRoundedUpAndTenListingsAndAuctionsAreTheCap() {
        run("join Alice", "join Poor");
        for (int s = 0; s < 12; s++) put("Alice", s, "minecraft:stone", 1);
        put("Poor", 0, "minecraft:stone", 1);
        money("Alice", 100);
        list("Alice", 0, 5, 1, false);
        // Fees as checked here: 1 hour costs 1 c and 4 hours 2 c; the seven 0-hour listings leave
        // 97, and a 1-hour auction costs 1 c.
        assertEquals(99, balance("Alice"));
        list("Alice", 1, 5, 4, false);
        assertEquals(97, balance("Alice"));
        for (int s = 2; s < 9; s++) list("Alice", s, 5, 0, false);
        send("Alice", AHPackets.CREATE_AUCTION, b -> { b.writeInt(0); b.writeInt(9); b.writeLong(5); b.m_130070_("c"); b.writeInt(1); b.writeBoolean(false); b.writeBoolean(false); });
        assertEquals(96, balance("Alice"));
        list("Alice", 10, 5, 1, false);
        // Nine listings and one auction fill the cap of ten, so the eleventh is refused, no fee is
        // taken and its slot stays unlocked.
        assertTrue(player("Alice").messages.toString().contains("maximum number of active listings and auctions"));
        assertEquals(96, balance("Alice"));
        assertFalse(wh.isSlotLocked(id("Alice"), 0, 10));
        // Only the listings table is counted; the auction is stored in its own table.
        assertEquals("9", sql("SELECT COUNT(*) FROM listings"));
        run("give minecraft:diamond_sword 1");
        // The second flag set true lists from the inventory; slot 12, the first free one after the
        // stones in slots 0 to 11, staying empty shows the sword never moved.
        send("Alice", AHPackets.CREATE_LISTING, b -> { b.writeInt(0); b.writeInt(0); b.writeLong(5); b.m_130070_("c"); b.writeInt(1);
            b.writeBoolean(false); b.writeBoolean(true); b.writeBoolean(false); });
        assertEquals("empty", slotItem("Alice", 12));
        assertFalse(player("Alice").m_150109_().m_8020_(0).m_41619_(), "a refused listing leaves the item in the inventory");

        list("Poor", 0, 5, 24, false);
        // Poor has no money, so the 8 c fee for 24 hours refuses the listing.
        assertTrue(player("Poor").messages.toString().contains("listing fee of 8 c"), player("Poor").messages.toString());
        assertFalse(wh.isSlotLocked(id("Poor"), 0, 0));
        assertEquals("9", sql("SELECT COUNT(*) FROM listings"));
        player("Poor").m_150109_().m_6836_(0, item("minecraft:diamond", 3));
        // An auction from the inventory is refused the same way: the 3 diamonds stay, and
        // warehouse slot 1 after Poor's stone stays empty.
        send("Poor", AHPackets.CREATE_AUCTION, b -> { b.writeInt(0); b.writeInt(0); b.writeLong(5); b.m_130070_("c"); b.writeInt(24); b.writeBoolean(false); b.writeBoolean(true); });
        assertEquals(3, player("Poor").m_150109_().m_8020_(0).m_41613_(), "a refused auction leaves the item in the inventory");
        assertEquals("empty", slotItem("Poor", 1));
    }

    @Test
    void atMostFiveActiveBuyOrders() {
        run("join Alice", "join Bob");
        money("Alice", 100);
        put("Bob", 0, "minecraft:wheat", 1);
        money("Bob", 10);
        for (int i = 0; i < 5; i++) buy("Alice", "minecraft:wheat", 1, 2);
        // Five orders of 1 at 2 hold 10 c of escrow.
        assertEquals(90, balance("Alice"));
        buy("Alice", "minecraft:stone", 1, 2);
        assertTrue(player("Alice").messages.toString().contains("maximum number of active buy orders"));
        assertEquals(90, balance("Alice"));
        // Bob's wheat at 2 fills one of Alice's orders as it is listed, so four stay active and
        // the stone order fits under the cap of five.
        list("Bob", 0, 2, 1, false);
        buy("Alice", "minecraft:stone", 1, 2);
        assertEquals(88, balance("Alice"));
        assertEquals(5, AHDatabaseManager.getPlayerActiveBuyOrders(id("Alice")).size());
    }

    @Test
    void matchingTakesBestPriceThenOldestSplitsThePriceAndRefundsTheSpread() {
        run("join Alice", "join Bob", "join Carol", "join Dave");
        for (String p : List.of("Alice", "Bob", "Carol", "Dave")) money(p, 100);
        buy("Bob", "minecraft:diamond", 2, 12);
        buy("Carol", "minecraft:diamond", 2, 14);
        buy("Dave", "minecraft:diamond", 2, 14);
        // Dave's order is backdated one hour so that it is older than Carol's, which has the same
        // price of 14.
        sql("UPDATE buy_orders SET created_at = datetime(created_at, '-1 hour') WHERE buyer_uuid = '" + id("Dave") + "'");
        put("Alice", 0, "minecraft:diamond", 5);
        put("Alice", 1, "minecraft:diamond", 3);
        list("Alice", 0, 10, 1, false);
        // Best price first, then oldest: Dave and Carol (14) take 2 each at (10 + 14) / 2 = 12,
        // then Bob (12) takes the fifth at (10 + 12) / 2 = 11.
        assertEquals("12,12,11", sql("SELECT price FROM transactions ORDER BY id"));
        assertEquals(String.join(",", id("Dave").toString(), id("Carol").toString(), id("Bob").toString()),
                sql("SELECT buyer_uuid FROM transactions ORDER BY id"));
        // Each buyer gets back what the escrow exceeded the trade price: Dave 2 × (14 − 12) = 4
        // and Bob 1 × (12 − 11) = 1.
        assertTrue(inbox("Dave").toString().contains("Refunded 4 c") && inbox("Bob").toString().contains("Refunded 1 c"));
        assertEquals("1,ACTIVE", sql("SELECT filled_quantity || ',' || status FROM buy_orders WHERE buyer_uuid='" + id("Bob") + "'"));
        assertEquals("SOLD", sql("SELECT status FROM listings"));
        // The listing sold out, so its slot unlocks; the diamonds in slot 1 were never listed and
        // stay.
        assertFalse(wh.isSlotLocked(id("Alice"), 0, 0));
        assertEquals("minecraft:diamond x3", slotItem("Alice", 1));

        put("Bob", 0, "minecraft:wheat", 2);
        put("Carol", 0, "minecraft:wheat", 2);
        list("Bob", 0, 8, 1, false);
        list("Carol", 0, 6, 1, false);
        // The order takes the cheapest listing first: Carol's 2 at 6 trade at 9, then one of Bob's
        // at 8 trades at 10; Dave's refunds are 2 × 3 = 6 and 1 × 2 = 2.
        buy("Dave", "minecraft:wheat", 3, 12);
        assertEquals("12,12,11,9,10", sql("SELECT price FROM transactions ORDER BY id"));
        assertEquals(1, listings("Bob").get(0).soldQuantity);
        assertTrue(listings("Carol").isEmpty());
        assertTrue(inbox("Dave").toString().contains("Refunded 6 c") && inbox("Dave").toString().contains("Refunded 2 c"), inbox("Dave").toString());
    }

    @Test
    void autoRefillPullsFromOtherUnlockedSlotsOnly() {
        run("join Alice", "join Bob");
        put("Alice", 0, "minecraft:diamond", 4);
        put("Alice", 1, "minecraft:diamond", 5);
        put("Alice", 2, "minecraft:diamond", 2);
        money("Alice", 20);
        money("Bob", 100);
        list("Alice", 1, 50, 1, false);
        // Slot 1 is listed first so it is locked, which leaves slot 2 as the only source the
        // refill on slot 0 may draw from.
        list("Alice", 0, 10, 1, true);
        // Bob's order for 4 at 10 buys all four diamonds in slot 0; the refill then moves slot 2's
        // two in and leaves the locked five in slot 1.
        buy("Bob", "minecraft:diamond", 4, 10);
        Listing l = listings("Alice").stream().filter(x -> x.slotIndex == 0).findFirst().orElseThrow();
        assertEquals(2, l.soldQuantity);
        assertEquals("minecraft:diamond x2", slotItem("Alice", 0));
        assertEquals("empty", slotItem("Alice", 2));
        assertEquals("minecraft:diamond x5", slotItem("Alice", 1));
        assertTrue(wh.isSlotLocked(id("Alice"), 0, 0));
        // an admin's complete pays the 2 left, the refill takes 3 more, and the listing's slot stays locked
        put("Alice", 3, "minecraft:diamond", 3);
        run("server rpg_auctionhouse admin modify-listing " + l.id + " complete");
        assertEquals(1, listings("Alice").stream().filter(x -> x.slotIndex == 0).findFirst().orElseThrow().soldQuantity);
        assertEquals("minecraft:diamond x3", slotItem("Alice", 0));
        assertEquals("empty", slotItem("Alice", 3));
        assertTrue(wh.isSlotLocked(id("Alice"), 0, 0));
        // a server buy order takes a listing only in its own currency; the refill keeps that listing locked too
        run("server rpg_auctionhouse admin server-auction buy infinite minecraft:emerald 50 gems",
                "server rpg_auctionhouse admin server-auction buy infinite minecraft:emerald 12 c");
        put("Alice", 4, "minecraft:emerald", 2);
        put("Alice", 5, "minecraft:emerald", 2);
        // The listing at 10 sells at once to the c order at 12, not to the gems order priced at 50
        // in another currency; 2 × 12 = 24 c shows a server buy order pays its own price, and the
        // refill then takes slot 5's two.
        list("Alice", 4, 10, 1, true);
        assertTrue(inbox("Alice").stream().anyMatch(m -> m.startsWith("Sold Emerald x2 to Server Buy Order") && m.endsWith(" for 24 c.")), inbox("Alice").toString());
        assertEquals("minecraft:emerald x2", slotItem("Alice", 4));
        assertEquals("empty", slotItem("Alice", 5));
        assertTrue(wh.isSlotLocked(id("Alice"), 0, 4));
    }

    @Test
    void idsAreDistinctEightCharactersWithPlayerAndServerPrefixes() {
        run("join Alice", "join Bob");
        for (int s = 0; s < 10; s++) put("Alice", s, "minecraft:stone", 1);
        money("Alice", 20);
        money("Bob", 100);
        // Ten 1-hour listings cost 10 of Alice's 20 c and reach the cap of ten exactly.
        for (int s = 0; s < 10; s++) list("Alice", s, 5, 1, false);
        for (int i = 0; i < 5; i++) buy("Bob", "minecraft:wheat", 1, 2);
        run("server rpg_auctionhouse admin server-auction sell infinite minecraft:emerald 7 c",
                "server rpg_auctionhouse admin server-auction buy infinite minecraft:stone 2 c");
        List<String> ids = List.of(sql("SELECT id FROM listings UNION ALL SELECT id FROM buy_orders").split(","));
        assertEquals(15, ids.stream().distinct().count());
        // Player-made ids are "PS" and then six characters from a set that leaves out I, L, O, 0
        // and 1.
        assertTrue(ids.stream().allMatch(i -> i.matches("PS[A-HJKMNP-Z2-9]{6}")), ids.toString());
        List<String> server = List.of(sql("SELECT id FROM server_orders").split(","));
        // Server orders use the "AS" prefix with the same character set.
        assertTrue(server.size() == 2 && !server.get(0).equals(server.get(1)) && server.stream().allMatch(i -> i.matches("AS[A-HJKMNP-Z2-9]{6}")), server.toString());
    }

    @Test
    void setupOverlayKeepsBadPricesAndRefusesOnesOutsideTheAverageBand() {
        run("join Alice", "join Bob", "join Carol");
        put("Bob", 0, "minecraft:diamond", 1);
        money("Bob", 10);
        money("Carol", 20);
        list("Bob", 0, 10, 1, false);
        // One trade at 10 makes the diamond average 10, which sets the allowed band of 5 to 15
        // checked below.
        buy("Carol", "minecraft:diamond", 1, 10);
        put("Alice", 0, "minecraft:diamond", 3);
        money("Alice", 20);
        run("/rpg_auctionhouse open", "click 20 34 1");
        click("Fixed Price");
        click("Next");
        // An empty price, then "abc" and then "0" are each refused by Next without closing the
        // overlay.
        run("click 200 122", "type abc");
        click("Next");
        run("click 200 122", "type 0");
        click("Next");
        assertTrue(overlay("List Item for Sale"), drawn());
        run("click 200 122", "key 259", "type 4");
        // 4 is below half the average of 10 and 16 is above one and a half times it, so both get
        // the range message and create nothing.
        assertTrue(click("Next").contains("Price must be between 5 and 15"));
        run("click 200 122", "key 259", "type 16");
        assertTrue(click("Next").contains("Price must be between 5 and 15"));
        assertTrue(overlay("List Item for Sale") && listings("Alice").isEmpty(), drawn());
        // Two deletions clear "16" before typing 15, the top of the band.
        run("click 200 122", "key 259", "key 259", "type 15");
        click("Next");
        // a resize while the confirmation is open keeps the price
        screen().m_6574_(Minecraft.m_91087_(), Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT);
        click("Confirm");
        // The confirmed price is the one typed before the resize.
        assertEquals(15, listings("Alice").get(0).priceEach);
    }
}
