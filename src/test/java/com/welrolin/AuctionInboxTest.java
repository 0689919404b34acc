/*
 * Tests auctions, bids, settlement and inbox claims end to end. Helpers put items into warehouse
 * tab 0, send CREATE_AUCTION and PLACE_BID packets, and read results back from the warehouse API,
 * AHDatabaseManager and raw SQL against the world's SQLite file. Settlement is forced by pushing
 * an auction's end_time into the past and then running 1200 ticks. Screen tests drive clicks by
 * coordinates and read text positions and item names from the last rendered frame.
 */
package com.welrolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.api.IWarehouseAPI;
import com.welrolin.db.AHDatabaseManager;
import com.welrolin.db.AHDatabaseManager.AuctionListing;
import com.welrolin.db.AHDatabaseManager.InboxMessage;
import com.welrolin.network.AHPackets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;
import java.util.UUID;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class AuctionInboxTest extends GameTest {
    private final IWarehouseAPI wh = RPGWarehouseMod.getAPI();

    private UUID id(String name) {
        return player(name).m_20148_();
    }

    /**
     * Balance in currency group c, the only group these tests fund.
     */
    private long balance(String name) {
        return wh.countCurrency(id(name), "c");
    }

    private void put(String name, int slot, Item item, int count) {
        wh.setItemInSlot(id(name), 0, slot, new ItemStack(item, count));
    }

    /**
     * Sends tab 0, the slot, the start price, currency group c, the duration in hours and two
     * false flags.
     */
    private void auction(String name, int slot, long price, int hours) {
        send(name, AHPackets.CREATE_AUCTION, b -> {
            b.writeInt(0); b.writeInt(slot); b.writeLong(price); b.m_130070_("c"); b.writeInt(hours);
            b.writeBoolean(false); b.writeBoolean(false);
        });
    }

    private String bid(String name, String auctionId, long amount) {
        // The chat size is recorded first, so only the replies to this bid are returned as text.
        int before = player(name).messages.size();
        send(name, AHPackets.PLACE_BID, b -> { b.m_130070_(auctionId); b.writeLong(amount); });
        return String.valueOf(player(name).messages.subList(before, player(name).messages.size()));
    }

    private List<AuctionListing> auctions() {
        // All active auctions, queried with an empty search and the All category.
        return AHDatabaseManager.getActiveAuctions("", "All", "", false);
    }

    private String sql(String query, Object... args) throws Exception {
        // Opens its own JDBC connection to the world's auction_db.db and binds args from index 1.
        // It returns the first column of the first row; updates and empty results give null.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + world.resolve("rpg_auction_house/auction_db.db"));
             PreparedStatement ps = c.prepareStatement(query)) {
            for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
            if (!ps.execute()) return null;
            try (ResultSet rs = ps.getResultSet()) { return rs.next() ? rs.getString(1) : null; }
        }
    }

    private void endAuction(String auctionId) throws Exception {
        // Setting end_time one second in the past lets the next minute tick settle the auction.
        sql("UPDATE auctions SET end_time = ? WHERE id = ?", new Timestamp(System.currentTimeMillis() - 1000), auctionId);
    }

    /** The first unclaimed inbox message holding the item, or null. */
    private InboxMessage inboxWith(String name, Item item) {
        // Claimed messages and currency-only messages are skipped, since they are either paid out
        // or hold no item.
        for (InboxMessage m : AHDatabaseManager.getInboxMessages(id(name)))
            if (!m.isClaimed && m.itemSnbt != null && AHDatabaseManager.snbtToItem(m.itemSnbt).m_41720_() == item) return m;
        return null;
    }

    private long inboxCurrency(String name) {
        long sum = 0;
        for (InboxMessage m : AHDatabaseManager.getInboxMessages(id(name))) if (!m.isClaimed) sum += m.currencyAmount;
        return sum;
    }

    /** The y at which the open screen last drew a text containing the string. */
    private int drawnY(String text) {
        // Render lines look like text x,y ..., so the second space-separated token is split on its
        // comma and the second part is the y. Missing text fails the test and prints the whole
        // drawn screen.
        for (String l : game.lastRender())
            if (l.startsWith("text ") && l.contains(text)) return Integer.parseInt(l.split(" ")[1].split(",")[1]);
        throw new AssertionError(text + " not drawn:\n" + drawn());
    }

    private String cards() {
        StringBuilder sb = new StringBuilder();
        // Keeps the text between the first colon and the last space of each item line, such as
        // diamond_sword. Lines containing gold_ are skipped, and each name is followed by a space.
        for (String l : game.lastRender()) if (l.startsWith("item ") && !l.contains("gold_")) sb.append(l, l.indexOf(':') + 1, l.lastIndexOf(' ')).append(' ');
        return sb.toString();
    }

    @Test
    void minuteTickSettlesExpiredListingAndEndedAuction() throws Exception {
        run("join Alice", "join Bob");
        put("Alice", 0, Items.DIAMOND, 3);
        put("Alice", 1, Items.STONE, 5);
        wh.giveCurrency(id("Alice"), "c", 1);
        wh.giveCurrency(id("Bob"), "c", 150);
        // A fixed listing of 3 diamonds at 50 with a duration of 0, so the minute tick finds it
        // expired.
        send("Alice", AHPackets.CREATE_LISTING, b -> {
            b.writeInt(0); b.writeInt(0); b.writeLong(50); b.m_130070_("c"); b.writeInt(0);
            b.writeBoolean(false); b.writeBoolean(false); b.writeBoolean(false);
        });
        String listingId = sql("SELECT id FROM listings");
        // Bob's bid of 100 is taken from his 150 c when placed.
        auction("Alice", 1, 100, 1);
        String auctionId = auctions().get(0).id;
        assertTrue(bid("Bob", auctionId, 100).contains("Placed a bid of 100"));
        endAuction(auctionId); // a 0-hour auction takes no bids (AUCTION_EXPIRED), so this one is ended after its bid

        // 1200 ticks run the minute tick that settles both the listing and the auction.
        run("tick 1200");
        // The expired listing returns its 3 diamonds by inbox and leaves slot 0 empty and
        // unlocked.
        assertEquals("EXPIRED", sql("SELECT status FROM listings WHERE id = ?", listingId));
        assertEquals(3, AHDatabaseManager.snbtToItem(inboxWith("Alice", Items.DIAMOND).itemSnbt).m_41613_());
        assertFalse(wh.isSlotLocked(id("Alice"), 0, 0));
        assertTrue(wh.getItemInSlot(id("Alice"), 0, 0).m_41619_());

        // The ended auction is sold: Bob gets the 5 stone, Alice gets 100 c in her inbox, and
        // Bob's balance stays at 150 − 100 = 50.
        assertEquals("SOLD", sql("SELECT status FROM auctions WHERE id = ?", auctionId));
        assertEquals(5, AHDatabaseManager.snbtToItem(inboxWith("Bob", Items.STONE).itemSnbt).m_41613_());
        assertEquals(100, inboxCurrency("Alice"));
        assertFalse(wh.isSlotLocked(id("Alice"), 0, 1));
        assertTrue(wh.getItemInSlot(id("Alice"), 0, 1).m_41619_());
        assertEquals(50, balance("Bob"));
    }

    @Test
    void auctionsTabFiltersBySearchCategoryAndSort() {
        // Weapons is created by assigning the diamond sword to it.
        run("join Alice op", "join Bob", "/rpg_auctionhouse admin category assign minecraft:diamond_sword Weapons");
        put("Bob", 0, Items.DIAMOND, 2);
        put("Bob", 1, Items.DIAMOND_SWORD, 1);
        put("Bob", 2, Items.STONE, 8);
        wh.giveCurrency(id("Bob"), "c", 30);
        auction("Bob", 0, 50, 24);
        auction("Bob", 1, 100, 24);
        auction("Bob", 2, 300, 24);
        run("/rpg_auctionhouse open", "click 260 0");
        // The default order is stone, diamond_sword, diamond. After the sort click the order
        // matches the start prices 50, 100 and 300.
        assertEquals("stone diamond_sword diamond ", cards(), drawn());
        run("click 380 30");
        assertTrue(drawn().contains("Price"), drawn());
        assertEquals("diamond diamond_sword stone ", cards(), drawn());
        // Searching for diam drops the stone, and then choosing the Weapons category leaves only
        // the sword.
        run("click 230 30", "type diam");
        assertEquals("diamond diamond_sword ", cards(), drawn());
        run("click 320 30", "click 320 58");
        assertTrue(drawn().contains("Weapons"), drawn());
        assertEquals("diamond_sword ", cards(), drawn());
    }

    @Test
    void auctionCreatedBidOutbidAndCancelledThroughTheScreen() {
        run("join Alice", "join Bob", "join Carol");
        put("Alice", 0, Items.DIAMOND, 3);
        put("Alice", 1, Items.STONE, 5);
        wh.giveCurrency(id("Alice"), "c", 16);
        wh.giveCurrency(id("Bob"), "c", 500);
        wh.giveCurrency(id("Carol"), "c", 500);
        // Alice creates the diamond auction at 100 through the screen. The fee takes her from 16 c
        // to 8 c, and slot 0 is locked.
        run("/rpg_auctionhouse open", "click 12 26 1", "click 160 163", "click 210 124", "type 100", "click 150 180", "click 150 155");
        List<AuctionListing> list = auctions();
        assertEquals(1, list.size());
        AuctionListing a = list.get(0);
        assertEquals(List.of(id("Alice"), 100L, 3), List.of(a.sellerUuid, a.startPrice, a.quantity));
        assertTrue(wh.isSlotLocked(id("Alice"), 0, 0));
        assertEquals(8, balance("Alice"));

        // Bob bids the start price of 100, then Carol bids 110 through the same clicks. Bob's 100
        // goes back to his inbox rather than his balance, so he holds 400 while Carol holds 500 −
        // 110 = 390.
        run("as Bob", "/rpg_auctionhouse open", "click 260 0", "click 240 60", "click 300 215", "click 150 157");
        run("as Carol", "/rpg_auctionhouse open", "click 260 0", "click 240 60", "click 300 215", "click 150 157");
        AuctionListing after = auctions().get(0);
        assertEquals(List.of(110L, id("Carol")), List.of(after.currentBid, after.currentBidderUuid));
        assertEquals(390, balance("Carol"));
        assertEquals(400, balance("Bob"));
        assertEquals(100, inboxCurrency("Bob"));
        assertTrue(player("Bob").messages.stream().anyMatch(m -> m.contains("You were outbid on auction " + a.id)), player("Bob").messages.toString());

        // A second auction of 5 stone, with no bids, is cancelled from the row drawn for Stone.
        // The stone returns by inbox and only slot 1 is unlocked; the diamond auction keeps slot 0
        // locked.
        auction("Alice", 1, 20, 24);
        run("as Alice", "/rpg_auctionhouse open", "click 320 0");
        run("click 390 " + (drawnY("Stone") + 8));
        assertEquals(List.of(a.id), auctions().stream().map(x -> x.id).toList());
        assertEquals(5, AHDatabaseManager.snbtToItem(inboxWith("Alice", Items.STONE).itemSnbt).m_41613_());
        assertFalse(wh.isSlotLocked(id("Alice"), 0, 1));
        assertTrue(wh.isSlotLocked(id("Alice"), 0, 0));
    }

    @Test
    void inboxClaimOneClaimAllAndFullWarehouse() {
        run("join Alice");
        UUID alice = id("Alice");
        // Two item messages and one 20 c message.
        AHDatabaseManager.addInboxMessage(alice, "Diamonds for you", new ItemStack(Items.DIAMOND, 2), 0, null);
        AHDatabaseManager.addInboxMessage(alice, "Coins for you", ItemStack.f_41583_, 20, "c");
        AHDatabaseManager.addInboxMessage(alice, "Stone for you", new ItemStack(Items.STONE, 5), 0, null);
        run("/rpg_auctionhouse open", "click 370 0");
        // Claiming one message moves its 2 diamonds into slot 0 and leaves the stone message
        // unclaimed.
        run("click 300 " + drawnY("Diamonds for you"), "click 240 215");
        assertNull(inboxWith("Alice", Items.DIAMOND));
        assertNotNull(inboxWith("Alice", Items.STONE));
        assertEquals(2, wh.getItemInSlot(alice, 0, 0).m_41613_());
        // Claim all pays out the 20 c and puts the stone into some slot of tab 0.
        run("click 350 215");
        assertTrue(AHDatabaseManager.getInboxMessages(alice).stream().allMatch(m -> m.isClaimed));
        assertEquals(20, balance("Alice"));
        assertTrue(java.util.stream.IntStream.range(0, 54).anyMatch(s -> wh.getItemInSlot(alice, 0, s).m_41720_() == Items.STONE));

        // Every slot of all 6 tabs holds a full iron stack. Claiming the new diamond message is
        // refused, and the message stays unclaimed.
        for (int t = 0; t < 6; t++) for (int s = 0; s < 54; s++) wh.setItemInSlot(alice, t, s, new ItemStack(Items.IRON_INGOT, 64));
        AHDatabaseManager.addInboxMessage(alice, "More diamonds", new ItemStack(Items.DIAMOND, 1), 0, null);
        run("click 260 0", "click 370 0");
        String out = run("click 300 " + drawnY("More diamonds"), "click 240 215");
        assertTrue(out.contains("[Alice] Your warehouse is full. Free up space to claim this message."), out);
        assertNotNull(inboxWith("Alice", Items.DIAMOND));
    }

    @Test
    void bidRulesAndCancelWithBids() {
        run("join Alice", "join Bob", "join Carol");
        put("Alice", 0, Items.DIAMOND, 1);
        wh.giveCurrency(id("Alice"), "c", 200);
        wh.giveCurrency(id("Bob"), "c", 150);
        wh.giveCurrency(id("Carol"), "c", 300);
        auction("Alice", 0, 100, 24);
        String a = auctions().get(0).id;
        // A seller cannot bid on their own auction, and the first bid must reach the start price
        // of 100.
        assertTrue(bid("Alice", a, 150).contains("Bid failed: CANNOT_BID_ON_OWN"));
        assertTrue(bid("Bob", a, 99).contains("Bid failed: BID_TOO_LOW"));
        assertTrue(bid("Bob", a, 100).contains("Placed a bid"));
        // The current top bidder cannot raise his own bid. The next bid must be at least 10 above
        // 100, so 109 fails and 110 succeeds.
        assertTrue(bid("Bob", a, 120).contains("Bid failed: ALREADY_HIGHEST_BIDDER"));
        assertTrue(bid("Carol", a, 109).contains("Bid failed: BID_TOO_LOW"));
        assertTrue(bid("Carol", a, 110).contains("Placed a bid"));
        // Bob's refunded 100 sits in his inbox, leaving 50 c in his balance, which cannot cover
        // 151.
        assertTrue(bid("Bob", a, 151).contains("Bid failed: INSUFFICIENT_FUNDS"));
        // Bob has 150 − 100 = 50, Carol has 300 − 110 = 190, and Bob's 100 refund is still
        // unclaimed.
        assertEquals(List.of(50L, 190L, 100L), List.of(balance("Bob"), balance("Carol"), inboxCurrency("Bob")));
        assertEquals(List.of(110L, id("Carol")), List.of(auctions().get(0).currentBid, auctions().get(0).currentBidderUuid));

        // An auction with bids cannot be cancelled, so it stays active and slot 0 stays locked.
        send("Alice", AHPackets.CANCEL_AUCTION, b -> b.m_130070_(a));
        assertTrue(player("Alice").messages.contains("Could not cancel the auction. Auctions that already have bids cannot be cancelled."), player("Alice").messages.toString());
        assertEquals(a, auctions().get(0).id);
        assertTrue(wh.isSlotLocked(id("Alice"), 0, 0));
    }

    @Test
    void equalTopBidsGoToTheBidderWithMostBids() throws Exception {
        run("join Alice", "join Bob", "join Carol");
        put("Alice", 0, Items.DIAMOND, 1);
        wh.giveCurrency(id("Alice"), "c", 1);
        wh.giveCurrency(id("Bob"), "c", 300);
        wh.giveCurrency(id("Carol"), "c", 300);
        auction("Alice", 0, 100, 1);
        String a = auctions().get(0).id;
        bid("Bob", a, 100);
        bid("Carol", a, 110);
        // Bob reaches the same top amount later but with more bids in total
        sql("INSERT INTO auction_bids (auction_id, bidder_uuid, bid_amount) VALUES (?, ?, 110)", a, id("Bob").toString());
        // At settlement the tie at 110 goes to Bob, who becomes current_bidder_uuid and receives
        // the diamond, while Carol gets none.
        endAuction(a);
        run("tick 1200");
        assertEquals("SOLD", sql("SELECT status FROM auctions WHERE id = ?", a));
        assertEquals(id("Bob").toString(), sql("SELECT current_bidder_uuid FROM auctions WHERE id = ?", a));
        assertNotNull(inboxWith("Bob", Items.DIAMOND));
        assertNull(inboxWith("Carol", Items.DIAMOND));
    }

    @Test
    void fullWarehouseKeepsMessageUntilSpaceIsFreed() {
        run("join Alice");
        UUID alice = id("Alice");
        // Every slot of all 6 tabs is full, so claim all is refused and the 30 c attached to the
        // message is held back as well.
        for (int t = 0; t < 6; t++) for (int s = 0; s < 54; s++) wh.setItemInSlot(alice, t, s, new ItemStack(Items.IRON_INGOT, 64));
        AHDatabaseManager.addInboxMessage(alice, "Sale", new ItemStack(Items.DIAMOND, 1), 30, "c");
        int msg = AHDatabaseManager.getInboxMessages(alice).get(0).id;
        send("Alice", AHPackets.CLAIM_ALL_INBOX, b -> {});
        assertTrue(player("Alice").messages.contains("Your warehouse is full."), player("Alice").messages.toString());
        assertFalse(AHDatabaseManager.getInboxMessages(alice).get(0).isClaimed);
        assertEquals(0, balance("Alice"));

        // Freeing slots 51 to 53 of tab 5 lets the single claim pay the 30 c and place the diamond
        // in slot 51, the first free one.
        for (int s = 51; s < 54; s++) wh.setItemInSlot(alice, 5, s, ItemStack.f_41583_);
        send("Alice", AHPackets.CLAIM_INBOX, b -> b.writeInt(msg));
        assertTrue(player("Alice").messages.contains("Inbox message claimed."), player("Alice").messages.toString());
        assertTrue(AHDatabaseManager.getInboxMessages(alice).get(0).isClaimed);
        assertEquals(30, balance("Alice"));
        assertEquals(Items.DIAMOND, wh.getItemInSlot(alice, 5, 51).m_41720_());
    }
}
