/*
 * Checks what the mod sets up when the game starts. It looks for the auction house block, item,
 * block entity and menu in the registries, the block's translated name, and the packet pair that
 * fills the screen. It also checks that the world's SQLite file exists with every expected table,
 * that stopping the game closes the database and that a new start opens it again.
 */
package com.welrolin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welrolin.block.AuctionHouseBlock;
import com.welrolin.db.AHDatabaseManager;
import com.welrolin.registry.AHModRegistry;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

class LoadingTest extends GameTest {
    @Test
    void loadingRegistersBlockItemBlockEntityMenuAndPackets() {
        assertTrue(BuiltInRegistries.BLOCK.m_7745_(new ResourceLocation("welrolin:auction_house")) instanceof AuctionHouseBlock);
        assertEquals(new ResourceLocation("welrolin:auction_house"), BuiltInRegistries.f_257033_.m_7981_(AHModRegistry.AUCTION_HOUSE_ITEM.get()));
        assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(new ResourceLocation("welrolin:auction_house")));
        assertTrue(BuiltInRegistries.MENU.containsKey(new ResourceLocation("welrolin:auction_house_menu")));
        assertEquals("Auction House", Component.m_237115_("block.welrolin.auction_house").getString());
        // the packets are registered: opening the screen fills it through the browse request and reply
        String out = run("join Alice op", "give minecraft:diamond 3", "/rpg_auctionhouse open");
        assertFalse(out.contains("Only players"), out);
        assertTrue(drawn().contains("Browse"), drawn());
    }

    @Test
    void worldStartMakesTheDatabaseAndStopClosesIt() throws Exception {
        // The file sits under the per-test temporary world folder, so each test starts from a
        // newly made database.
        File db = world.resolve("rpg_auction_house/auction_db.db").toFile();
        assertTrue(db.exists());
        assertTrue(AHDatabaseManager.isReady());
        Set<String> tables = new HashSet<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db);
             ResultSet rs = c.createStatement().executeQuery("SELECT name FROM sqlite_master WHERE type='table'")) {
            while (rs.next()) tables.add(rs.getString(1));
        }
        // containsAll rather than equals, so extra tables do not fail the check, and the message
        // lists every table found.
        assertTrue(tables.containsAll(Set.of("listings", "buy_orders", "server_orders", "transactions", "auctions",
                "auction_bids", "inbox_messages", "categories", "category_assignments", "ah_audit_logs")), tables.toString());
        game.stop();
        assertFalse(AHDatabaseManager.isReady());
        // Reassigning game matters because the after-each hook stops whatever instance this field
        // holds, so this restarted game is the one shut down.
        game = new net.minecraft.client.main.Main(world, System.out);
        assertTrue(AHDatabaseManager.isReady());
    }
}
