/*
 * Exercises the auction house's admin and open commands end to end through the GameTest harness.
 * run feeds chat commands and scripted input, and send delivers raw AHPackets as a named player.
 * Results are read back from chat output, drawn screen text, AHDatabaseManager queries, the
 * warehouse API and the world itself. The helpers list diamonds through a CREATE_LISTING packet,
 * look up active listings, read the block at 0, 64, 0, count living armor stands and find
 * per-player backup files written since a given time. Each test joins its own players, using an op
 * for admin commands and the server prefix for console runs.
 */
package com.welrolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.api.IWarehouseAPI;
import com.welrolin.db.AHDatabaseManager;
import com.welrolin.inventory.AuctionHouseMenu;
import com.welrolin.network.AHPackets;
import dev.architectury.networking.NetworkManager;
import java.io.File;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class AdminCommandsTest extends GameTest {
    /**
     * Admin command prefix, including its trailing space. Console runs drop the leading slash and
     * go through the server prefix instead.
     */
    private static final String A = "/rpg_auctionhouse admin ";
    /**
     * Relative folder the backup commands write into. Tests pick files out of it by name and
     * modification time, then mark them for deletion on exit.
     */
    private static final File BACKUPS = new File("RPG Auction House Backups");

    private UUID uuid(String name) {
        return player(name).m_20148_();
    }

    /** Puts count diamonds in the player's warehouse tab 0 slot, pays for the fee and lists them at price as the screen would. */
    private String list(String name, int slot, int count, long price) {
        IWarehouseAPI api = RPGWarehouseMod.getAPI();
        api.setItemInSlot(uuid(name), 0, slot, new ItemStack(BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation("minecraft:diamond")), count));
        api.giveCurrency(uuid(name), "c", 8);
        // Active ids are snapshotted before sending, so the new listing is found by difference and
        // earlier listings by the same seller are ignored. orElseThrow fails the test if nothing
        // was created.
        List<String> before = AHDatabaseManager.getPlayerActiveListings(uuid(name)).stream().map(l -> l.id).toList();
        send(name, AHPackets.CREATE_LISTING, b -> {
            b.writeInt(0); b.writeInt(slot); b.writeLong(price); b.m_130070_("c"); b.writeInt(24);
            b.writeBoolean(false); b.writeBoolean(false); b.writeBoolean(false);
        });
        return AHDatabaseManager.getPlayerActiveListings(uuid(name)).stream().map(l -> l.id)
                .filter(id -> !before.contains(id)).findFirst().orElseThrow();
    }

    /**
     * Returns null once the listing is no longer active, which is how the tests confirm that a
     * cancel or complete took effect.
     */
    private AHDatabaseManager.Listing active(String name, String id) {
        return AHDatabaseManager.getPlayerActiveListings(uuid(name)).stream().filter(l -> l.id.equals(id)).findFirst().orElse(null);
    }

    /**
     * Registry id of whatever block sits at 0, 64, 0 in the level from m_129783_; after removal
     * this reads as minecraft:air.
     */
    private String block() {
        return BuiltInRegistries.BLOCK.m_7981_(game.server().m_129783_().m_8055_(new BlockPos(0, 64, 0)).m_60734_()).toString();
    }

    /**
     * Only armor stands passing m_6084_ are counted, so a stand that was just killed drops out of
     * the list.
     */
    private List<Entity> stands() {
        return game.server().m_129783_().getAllEntities().stream().filter(e -> e instanceof ArmorStand && e.m_6084_()).toList();
    }

    @Test
    void openCommandOpensTheScreenForAPlayerAndRefusesTheConsole() {
        run("join Alice", "/rpg_auctionhouse open");
        assertTrue(drawn().contains("Browse"), drawn());
        assertTrue(player("Alice").f_36096_ instanceof AuctionHouseMenu);
        // The console goes through the server prefix and must be refused, because opening the
        // screen needs a player.
        assertTrue(run("server rpg_auctionhouse open").contains("[Server] Only players can use this command."));
    }

    @Test
    void createAndRemoveAuctionHouseWithItsHologram() {
        // The op is teleported to 0, 64, 0, which is where the created block and its message are
        // expected.
        String out = run("join Alice op", "tp 0 64 0 0 90", A + "create-auction-house");
        assertTrue(out.contains("[Alice] Created an auction house at 0, 64, 0"), out);
        assertEquals("welrolin:auction_house", block());
        assertEquals(1, stands().size());
        Entity stand = stands().get(0);
        assertEquals("Auction House", stand.m_7770_().getString());
        // Killing the hologram and ticking twice lets the block's ticker call spawnHologram.
        // Exactly one stand afterwards shows that it respawned without duplicating.
        stand.m_146870_();
        run("tick 2");
        assertEquals(1, stands().size(), "the ticker puts a dead hologram back, once");
        // Removal must take the block and its hologram stand away together.
        out = run(A + "remove-auction-house");
        assertTrue(out.contains("[Alice] Removed the auction house at 0, 64, 0."), out);
        assertEquals("minecraft:air", block());
        assertEquals(0, stands().size());
        // With the block gone, a second removal has nothing to target and reports the 6-block look
        // requirement.
        assertTrue(run(A + "remove-auction-house").contains("[Alice] Look at an auction house block within 6 blocks to remove it."));
    }

    @Test
    void usingTheBlockOpensTheAuctionHouse() {
        run("join Alice op", "tp 0 64 0 0 90", A + "create-auction-house");
        // No screen is open before the block is used, so the screen drawn afterwards must come
        // from the use.
        assertNull(Minecraft.m_91087_().f_91080_);
        run("use");
        assertTrue(drawn().contains("Auction House") && drawn().contains("Browse"), drawn());
    }

    @Test
    void auditLogPagesGlobalAndPerPlayerEntries() {
        run("join Alice op", "join Bodo");
        // One second of slack, so backup files written straight away still pass the
        // modification-time filter in backup.
        long start = System.currentTimeMillis() - 1000;
        // Eleven category creations plus one player backup give 12 audit entries by Alice. Page 1
        // holds 10, page 2 holds the remaining 2 and page 3 is empty.
        for (int i = 1; i <= 11; i++) run(A + "category create cat" + i);
        run(A + "backup player Bodo");
        backup("Bodo", start);
        String page1 = run(A + "audit-log");
        assertTrue(page1.contains("[Alice] Audit log (page 1):"), page1);
        assertEquals(10, page1.split("Admin Alice: ").length - 1, page1);
        String page2 = run(A + "audit-log 2");
        assertEquals(2, page2.split("Admin Alice: ").length - 1, page2);
        assertTrue((page1 + page2).contains("Created Category 'cat11'") && (page1 + page2).contains("Backup Player AH data: Bodo"));
        assertTrue(run(A + "audit-log 3").contains("No audit log entries on page 3."));
        // Filtered by Bodo, only the backup entry matches, so exactly one Admin prefix appears.
        String bob = run(A + "audit-log Bodo");
        assertTrue(bob.contains("Audit log for Bodo (page 1):"), bob);
        assertEquals(1, bob.split("Admin ").length - 1, bob);
        assertTrue(bob.contains("Backup Player AH data: Bodo"), bob);
        // Alice's own log still has entries on page 2, while Bodo's single entry leaves his page 2
        // empty.
        assertTrue(run(A + "audit-log Alice 2").contains("Admin Alice: "));
        assertTrue(run(A + "audit-log Bodo 2").contains("No audit log entries for Bodo on page 2."));
    }

    @Test
    void modifyListingCancelCompletePriceAndView() {
        run("join Alice op", "join Bob");
        // Bob lists 4 diamonds at 5 each. After the price change to 7, completion pays 4 × 7 = 28
        // c into his inbox as the first message.
        String id = list("Bob", 0, 4, 5);
        String out = run(A + "modify-listing " + id + " view");
        assertTrue(out.contains("Listing " + id + " was posted by seller " + uuid("Bob")), out);
        run(A + "modify-listing " + id + " price 7");
        assertEquals(7, active("Bob", id).priceEach);
        out = run(A + "modify-listing " + id + " complete");
        assertTrue(out.contains("Force-completed listing " + id), out);
        assertNull(active("Bob", id));
        AHDatabaseManager.InboxMessage paid = AHDatabaseManager.getInboxMessages(uuid("Bob")).get(0);
        assertEquals(28, paid.currencyAmount);
        assertEquals("c", paid.currencyGroup);
        // A completed listing leaves the warehouse slot empty and unlocked, and a later cancel of
        // the same id fails.
        assertTrue(RPGWarehouseMod.getAPI().getItemInSlot(uuid("Bob"), 0, 0).m_41619_());
        assertFalse(RPGWarehouseMod.getAPI().isSlotLocked(uuid("Bob"), 0, 0));
        assertTrue(run(A + "modify-listing " + id + " cancel").contains("Failed to cancel listing " + id));

        // A cancelled listing of 3 diamonds comes back as an inbox item message holding all 3, and
        // its slot is unlocked.
        String second = list("Bob", 1, 3, 5);
        out = run(A + "modify-listing " + second + " cancel");
        assertTrue(out.contains("Force-cancelled listing " + second), out);
        assertNull(active("Bob", second));
        AHDatabaseManager.InboxMessage returned = AHDatabaseManager.getInboxMessages(uuid("Bob")).stream()
                .filter(m -> m.itemSnbt != null).findFirst().orElseThrow();
        assertEquals(3, AHDatabaseManager.snbtToItem(returned.itemSnbt).m_41613_());
        assertFalse(RPGWarehouseMod.getAPI().isSlotLocked(uuid("Bob"), 0, 1));

        // An unknown id makes every action fail, each with its own message; view reports that the
        // listing was not found.
        out = run(A + "modify-listing PSNONE00 cancel", A + "modify-listing PSNONE00 complete",
                A + "modify-listing PSNONE00 price 3", A + "modify-listing PSNONE00 view");
        assertTrue(out.contains("Failed to cancel listing PSNONE00") && out.contains("Failed to complete listing PSNONE00")
                && out.contains("Failed to change the price.") && out.contains("Listing not found."), out);
    }

    @Test
    void adminCancelAndCompleteRefreshTheSellersOpenGrid() {
        run("join Alice op", "join Bob");
        // The console completes the 10 diamonds and cancels the 7 while Bob has the screen open.
        // After the key input both source slots must still be empty, so the open grid must not put
        // listed items back.
        String sold = list("Bob", 0, 10, 5), returned = list("Bob", 1, 7, 5);
        run("as Bob", "/rpg_auctionhouse open", "server rpg_auctionhouse admin modify-listing " + sold + " complete",
                "server rpg_auctionhouse admin modify-listing " + returned + " cancel", "key 256");
        assertTrue(RPGWarehouseMod.getAPI().getItemInSlot(uuid("Bob"), 0, 0).m_41619_());
        assertTrue(RPGWarehouseMod.getAPI().getItemInSlot(uuid("Bob"), 0, 1).m_41619_());
    }

    @Test
    void categoryCreateDeleteAssignList() {
        run("join Alice op");
        assertTrue(run(A + "category create Gems").contains("Created category Gems."));
        // A second create with the same name is refused.
        assertTrue(run(A + "category create Gems").contains("Could not create category Gems."));
        // Assigning to a category that does not exist yet creates it: Ores appears in the list
        // without any create command.
        assertTrue(run(A + "category assign minecraft:diamond Ores").contains("Assigned minecraft:diamond to category Ores."));
        String out = run(A + "category list");
        assertTrue(out.contains("Auction house categories:") && out.contains("- Gems") && out.contains("- Ores"), out);
        assertTrue(run(A + "category delete Gems").contains("Deleted category Gems."));
        // Deleting an already deleted category is refused.
        assertTrue(run(A + "category delete Gems").contains("Could not delete category Gems."));
        out = run(A + "category list");
        assertFalse(out.contains("- Gems"), out);
    }

    @Test
    void serverAuctionOrdersFromCommandsAndHand() {
        run("join Alice op");
        assertTrue(run(A + "server-auction list").contains("There are no active server orders."));
        // Command-made orders take the item, the price and then the currency group. Hand-made
        // orders take the currency group before the price.
        String out = run(A + "server-auction buy infinite minecraft:diamond 20 c", A + "server-auction sell infinite minecraft:emerald 30 c");
        assertTrue(out.contains("Created a server buy order for minecraft:diamond at 20 c each.")
                && out.contains("Created a server sell order for minecraft:emerald at 30 c each."), out);
        // Hand orders fail while the main hand is empty. After the iron ingots are given, both a
        // buy and a sell order are made from the held item.
        assertTrue(run(A + "server-auction buy hand c 5").contains("You must hold an item in your main hand."));
        out = run("give minecraft:iron_ingot 3", A + "server-auction buy hand c 5", A + "server-auction sell hand c 6");
        assertTrue(out.contains("Created a server buy order for minecraft:iron_ingot at 5 c each.")
                && out.contains("Created a server sell order for minecraft:iron_ingot at 6 c each."), out);
        out = run(A + "server-auction list");
        // Two command orders and two hand orders give four rows tagged with Alice as admin.
        assertEquals(4, out.split("\\| Admin: Alice").length - 1, out);
        assertTrue(out.contains("Item: minecraft:iron_ingot | Type: SELL | Price: 6 c"), out);
        // Removing the iron sell order keeps the iron buy order at 5 c.
        assertTrue(run(A + "server-auction remove minecraft:iron_ingot sell").contains("Removed the server SELL order for minecraft:iron_ingot."));
        out = run(A + "server-auction list");
        assertTrue(out.contains("Type: BUY | Price: 5 c") && !out.contains("Type: SELL | Price: 6 c"), out);
    }

    @Test
    void serverEconomyViewMakesListsAndRemovesServerOrdersThatPlayersFindInBrowse() {
        // Alice opens the server economy edit view while holding diamonds and emeralds. The server
        // menu and the client screen's menu must both target SERVER_ECONOMY_UUID.
        run("join Alice op", "join Bob", "give minecraft:diamond 2", "give minecraft:emerald 3", A + "server-auction edit");
        AuctionHouseMenu server = (AuctionHouseMenu) player("Alice").f_36096_;
        assertEquals(AuctionHouseMenu.SERVER_ECONOMY_UUID, server.targetUuid);
        assertEquals(server.targetUuid, screen().m_6262_().targetUuid);
        // The scripted clicks make a fixed-price sell order for the diamonds at 30 and a buy order
        // for the emeralds at 5, both as server orders.
        run("click 20 214 1");
        click("Auction");
        assertTrue(drawn().contains("Choose an order type:"), "no auction form in this view\n" + drawn());
        click("Fixed Price");
        run("click 200 122", "type 30");
        click("Next");
        click("Confirm");
        run("click 38 214 1");
        click("Buy Order");
        run("click 240 118", "type 5");
        click("Next");
        click("Place Order");
        // Server orders are kept apart from Alice's own listings and buy orders, and the two
        // diamonds stay in her inventory slot 0.
        assertTrue(AHDatabaseManager.getPlayerActiveListings(uuid("Alice")).isEmpty() && AHDatabaseManager.getPlayerActiveBuyOrders(uuid("Alice")).isEmpty());
        assertEquals(2, player("Alice").m_150109_().m_8020_(0).m_41613_());
        run("click 320 0");
        assertTrue(drawn().contains("Diamond (Selling)") && drawn().contains("Emerald (Buying)") && drawn().contains("Price: 30 c"), drawn());
        // This click removes the diamond sell order in the browse view, leaving only the emerald
        // buy order in the server order list.
        run("click 390 58");
        assertTrue(drawn().contains("Emerald (Buying)") && !drawn().contains("Diamond"), drawn());
        List<String> orders = AHDatabaseManager.getServerOrdersList();
        assertTrue(orders.size() == 1 && orders.get(0).contains("Item: minecraft:emerald | Type: BUY | Price: 5 c | Admin: Alice"), orders.toString());

        // SENT is cleared, so only packets sent in reply to Bob's requests are checked.
        NetworkManager.SENT.clear();
        // Bob is not an op, so his create, remove and request packets must change no orders, send
        // no server-order sync and give him no chat message.
        send("Bob", AHPackets.ADMIN_CREATE_SERVER_ORDER, b -> { b.m_130070_("minecraft:stone"); b.m_130070_("sell"); b.writeLong(1); b.m_130070_("c"); });
        send("Bob", AHPackets.ADMIN_REMOVE_SERVER_ORDER, b -> { b.m_130070_("minecraft:emerald"); b.m_130070_("buy"); });
        send("Bob", AHPackets.ADMIN_REQUEST_SERVER_ORDERS, b -> { });
        assertEquals(orders, AHDatabaseManager.getServerOrdersList());
        assertTrue(NetworkManager.SENT.stream().noneMatch(s -> s.id().equals(AHPackets.SYNC_SERVER_ORDERS)));
        assertTrue(player("Bob").messages.isEmpty(), player("Bob").messages.toString());
        // Browsing as Bob then shows the remaining emerald buy order and no diamond entry.
        run("key 256", "as Bob", "/rpg_auctionhouse open");
        assertTrue(drawn().contains("Emerald") && drawn().contains("Wanted: 9999") && !drawn().contains("Diamond"), drawn());
    }

    @Test
    void backupCompleteBackupPlayerImportAndForceImport() {
        run("join Alice op", "join Bram", "join Cleo");
        long start = System.currentTimeMillis() - 1000;
        // The complete backup must leave at least one .db file written since the start time.
        assertTrue(run(A + "backup complete").contains("Auction house database backed up"));
        File[] dbs = BACKUPS.listFiles(f -> f.getName().endsWith(".db") && f.lastModified() >= start);
        assertTrue(dbs != null && dbs.length > 0);
        for (File f : dbs) f.deleteOnExit();

        // Bram lists 4 diamonds at 5, then funds and cancels a buy order for 2 emeralds at 3 each.
        // The cancel refunds 2 × 3 = 6 c as an inbox message.
        String id = list("Bram", 0, 4, 5);
        RPGWarehouseMod.getAPI().giveCurrency(uuid("Bram"), "c", 6);
        send("Bram", AHPackets.CREATE_BUY_ORDER, b -> { b.m_130070_("minecraft:emerald"); b.writeInt(2); b.writeLong(3); b.m_130070_("c"); });
        String order = AHDatabaseManager.getPlayerActiveBuyOrders(uuid("Bram")).get(0).id;
        send("Bram", AHPackets.CANCEL_BUY_ORDER, b -> b.m_130070_(order));
        // The player backup is taken while that refund is unclaimed and the listing price is still
        // 5.
        assertTrue(run(A + "backup player Bram").contains("Backed up the auction house data of Bram."));
        File bramFile = backup("Bram", start);
        // Claiming the refund and raising the price to 9 after the backup gives the import
        // something to restore.
        int msg = AHDatabaseManager.getInboxMessages(uuid("Bram")).get(0).id;
        send("Bram", AHPackets.CLAIM_INBOX, b -> b.writeInt(msg));
        run(A + "modify-listing " + id + " price 9");

        // The import brings back price 5 and a single unclaimed currency message of 6 c with no
        // item.
        String out = run(A + "import Bram " + bramFile.getName());
        assertTrue(out.contains("Imported the auction house data of Bram."), out);
        assertEquals(5, active("Bram", id).priceEach);
        List<AHDatabaseManager.InboxMessage> inbox = AHDatabaseManager.getInboxMessages(uuid("Bram"));
        assertEquals(1, inbox.size());
        assertNull(inbox.get(0).itemSnbt);
        assertEquals(6, inbox.get(0).currencyAmount);
        assertFalse(inbox.get(0).isClaimed);

        // Cleo's 7 c message is backed up and then imported into Alice. The plain import refuses a
        // backup made for another player and writes nothing, while force-import puts the 7 c
        // message into Alice's inbox.
        AHDatabaseManager.addInboxMessage(uuid("Cleo"), "refund", net.minecraft.world.item.ItemStack.f_41583_, 7, "c");
        run(A + "backup player Cleo");
        File cleoFile = backup("Cleo", start);
        out = run(A + "import Alice " + cleoFile.getName());
        assertTrue(out.contains("This backup belongs to a different player. Use force-import"), out);
        assertTrue(AHDatabaseManager.getInboxMessages(uuid("Alice")).isEmpty());
        out = run(A + "force-import Alice " + cleoFile.getName());
        assertTrue(out.contains("Imported the auction house data of Alice."), out);
        assertEquals(7, AHDatabaseManager.getInboxMessages(uuid("Alice")).get(0).currencyAmount);
    }

    @Test
    void broadcastMaintenanceReachesEveryoneAndIsAudited() {
        // Both players receive the warning, and the broadcast is written to the audit log.
        String out = run("join Alice op", "join Bob", A + "broadcast-maintenance 5");
        String msg = "] [Auction House] WARNING: The Auction House will undergo maintenance in 5 minute(s). Listings will be paused.";
        assertTrue(out.contains("[Alice" + msg) && out.contains("[Bob" + msg), out);
        assertTrue(run(A + "audit-log").contains("Admin Alice: Broadcasted maintenance warning: 5 minutes."));
        // Zero is rejected by the argument's lower bound of 1 before any warning is sent.
        out = run(A + "broadcast-maintenance 0");
        assertTrue(out.contains("Integer must not be less than 1, found 0") && !out.contains("WARNING"), out);
    }

    @Test
    void adminCommandsNeedOpAndPlayerOnlyOnesRefuseTheConsole() {
        // Bob is not an op, so the admin subcommands are unknown to him. No category is created,
        // nothing is broadcast and every message he gets starts with Unknown command.
        String out = run("join Bob", A + "category create Gems", A + "broadcast-maintenance 5");
        assertFalse(out.contains("Created category") || out.contains("WARNING"), out);
        assertTrue(AHDatabaseManager.getCategories().isEmpty());
        assertFalse(player("Bob").messages.isEmpty());
        assertTrue(player("Bob").messages.stream().allMatch(m -> m.startsWith("Unknown command")), player("Bob").messages.toString());
        // From the console both player-only admin commands are refused, and none of the refused
        // commands adds an audit entry.
        out = run("server rpg_auctionhouse admin create-auction-house", "server rpg_auctionhouse admin server-auction edit");
        assertEquals(2, out.split("\\[Server\\] Only players can use this command.").length - 1, out);
        assertTrue(AHDatabaseManager.getAuditLogs(1, 10).isEmpty());
    }

    /**
     * Backup files start with the player's name, a dash and the UUID. Exactly one written since
     * the given time must exist, and it is marked for deletion on exit.
     */
    private File backup(String name, long since) {
        File[] files = BACKUPS.listFiles(f -> f.getName().startsWith(name + "-" + uuid(name)) && f.lastModified() >= since);
        assertTrue(files != null && files.length == 1);
        files[0].deleteOnExit();
        return files[0];
    }
}
